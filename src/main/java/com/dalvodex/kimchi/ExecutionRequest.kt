/*
 * Classifies user text as an action request and tool names as read-only lookups; matches combines
 * the action, noun and ending patterns, while isLookup checks a fixed set plus name prefixes and
 * suffixes.
 */
package com.dalvodex.kimchi

/** Decides whether user text asks for an action and which tools only look things up. */
object ExecutionRequest {
    private val action = Regex("")
    private val actionNoun = Regex("")
    private val generalEnding = Regex("(?:해\\s*줘|해주세요)$")

    private val readOnly = setOf(
        "browser_open", "browser_read", "browser_back", "browser_scroll", "browser_products",
        "web_read", "compare_sellers", "where_am_i", "map_places", "data_lookup", "shop_profile",
        "delivery_orders", "phone_more", "taste_get", "medical_find", "site_status", "notion_read",
        "kskill", "more_tools",
    )

    fun matches(text: String): Boolean {
        val input = text.trim().trimEnd(*charArrayOf())
        val match = action.find(input) ?: return false
        // A match that is only a general request ending counts just when an action noun appears
        // earlier in the text.
        if (!generalEnding.matches(match.value)) return true
        val before = input.substring(0, match.range.first)
        return actionNoun.containsMatchIn(before)
    }

    /**
     * For example, notion_list passes by its suffix, while show_draft is excluded from the show_
     * prefix rule.
     */
    fun isLookup(name: String): Boolean =
        name in readOnly || name.startsWith("search_") || name.endsWith("_search") ||
            name.endsWith("_read") || name.endsWith("_list") || (name.startsWith("show_") && name != "show_draft")
}
