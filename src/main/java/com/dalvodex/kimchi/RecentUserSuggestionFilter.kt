/*
 * Keeps only messages whose role is "user" and whose steps begin with a fixed prefix.
 */
package com.dalvodex.kimchi

object RecentUserSuggestionFilter : (Msg) -> Boolean {
    override fun invoke(it: Msg): Boolean {
        return it.role == "user" && it.steps.startsWith("\uae40\uce58\ub2f7\uc758 \uc81c\uc548 \u00b7 ")
    }
}
