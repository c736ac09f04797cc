/*
 * Runs the gifticon wallet tool for an agent, picking one of four paths from the action argument.
 * The add path takes explicit arguments first and falls back to parsing the raw text through
 * Gifticons. It then stores the entry and may append an info card to env.cards. The use and delete
 * paths read the whole stored list, rebuild it and save it back. Any other action lists the
 * entries that match the query, sorted by expiry.
 */
package com.dalvodex.kimchi.tools.gifticon

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

/**
 * 기프티콘 지갑 툴.
 *
 * action=add 는 사진에서 읽은 글자(text)에서 브랜드·상품·만료일·바코드를 뽑아 저장하고,
 * action=list 는 브랜드·줄임말(query)로 찾아 만료일 순으로 보여 준다.
 * action=use 는 썼음으로 표시하고, action=delete 는 지운다.
 */
class GifticonTool : AgentTool {
    override val name = "gifticon"

    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "🎁 기프티콘 지갑(폰에만 보관). action=add: 기프티콘 사진을 photo_look 으로 보고 읽은 글자 전부를 " +
            "text 에(브랜드·상품·만료일·바코드를 앱이 뽑음, 읽은 값이 있으면 brand·item·expires 도), " +
            "만료 3일·1일 전 알림이 자동으로 걸림. action=list: query(브랜드·줄임말 '스벅' 등)로 찾기, " +
            "남은 날 순. action=use|delete: id. 결과는 show_info 카드로",
        JSONObject()
            .put("action", JSONObject().put("type", "string")
                .put("enum", JSONArray(listOf("add", "list", "use", "delete"))))
            .put("text", ToolKit.s("사진에서 읽은 글자 전부(add)"))
            .put("brand", ToolKit.s("브랜드"))
            .put("item", ToolKit.s("상품 이름"))
            .put("expires", ToolKit.s("만료일 yyyy-MM-dd"))
            .put("code", ToolKit.s("바코드 번호"))
            .put("photo", ToolKit.s("사진 주소 content://(있으면)"))
            .put("query", ToolKit.s("찾을 브랜드·상품(list)"))
            .put("id", ToolKit.s("기프티콘 id(use·delete)"))
            .put("include_used", JSONObject().put("type", "boolean")),
        listOf("action"),
    )

    override fun label(a: JSONObject): String {
        val head = ToolText.t(R.string.t_lb_025)
        // Any action other than add, use or delete, including list or a missing action, gets the
        // search label with the query appended.
        val act = when (a.optString("action")) {
            "add" -> ToolText.t(R.string.t_lb_026)
            "use" -> ToolText.t(R.string.t_lb_027)
            "delete" -> ToolText.t(R.string.t_lb_028)
            else -> ToolText.t(R.string.t_lb_029) + " " + a.optString("query")
        }
        return "🎁 $head · $act"
    }

    override fun run(env: ToolEnv, a: JSONObject): String {
        val ctx = env.ctx
        // An unknown or empty action falls through to the listing branch at the end.
        return when (a.optString("action")) {
            "add" -> {
                val src = a.optString("text")
                // A brand given as an argument is replaced by parseBrand's result when that
                // returns one, and kept as typed otherwise. It is parsed from the text only when
                // the argument is blank; expires follows the same pattern.
                val brand = a.optString("brand").takeIf { it.isNotBlank() }
                    ?.let { Gifticons.parseBrand(it) ?: it }
                    ?: Gifticons.parseBrand(src)
                val expires = a.optString("expires").takeIf { it.isNotBlank() }
                    ?.let { Gifticons.parseExpiry(it) ?: it }
                    ?: Gifticons.parseExpiry(src)
                val item = a.optString("item").takeIf { it.isNotBlank() }
                    ?: Gifticons.parseItem(src, brand)
                // Only the digits of the given code are kept, so "1234-5678" becomes "12345678".
                // If no digits remain, the code is parsed from the text instead.
                val code = a.optString("code").filter { it.isDigit() }.takeIf { it.isNotBlank() }
                    ?: Gifticons.parseCode(src)
                // An expiry or code alone is not enough; nothing is stored unless a brand or an
                // item was found.
                if (brand == null && item == null) {
                    return "기프티콘 글자를 못 읽었음(브랜드·상품 없음). 사진을 다시 보거나 사용자에게 물어볼 것"
                }
                val g = Gifticons.add(ctx, JSONObject()
                    .put("brand", brand ?: "").put("item", item ?: "")
                    .put("expires", expires ?: "").put("code", code ?: "")
                    .put("photo", a.optString("photo")))
                // A daysLeft result of 9999 is handled the same as a missing expiry, so left stays
                // null and no D-day is shown.
                val left = expires?.let { Gifticons.daysLeft(it) }?.takeIf { it != 9999 }
                // At most three cards are kept in env.cards; past that the card is skipped, but
                // the text reply is still returned.
                if (env.cards.length() < 3) {
                    env.cards.put(JSONObject().put("type", "info").put("icon", "🎁")
                        .put("title", listOfNotNull(brand, item).joinToString(" ")
                            .ifBlank { "기프티콘" })
                        .put("rows", JSONArray()
                            .put(JSONObject().put("label", "만료")
                                .put("value", (expires ?: "모름") + when {
                                    left == null -> ""
                                    left < 0 -> " (지남)"
                                    else -> " (D-$left)"
                                }))
                            .put(JSONObject().put("label", "바코드").put("value", code ?: "없음"))))
                }
                val id = g.optString("id")
                val alarm = when {
                    left == null -> ""
                    left < 0 -> " (이미 지남)"
                    else -> " (D-$left, 3일·1일 전 알림)"
                }
                "넣었음: $id ${brand ?: ""} ${item ?: ""} · 만료 ${expires ?: "모름(사용자에게 확인)"}" +
                    alarm
            }
            "use", "delete" -> {
                val id = a.optString("id")
                val all = Gifticons.all(ctx)
                val out = JSONArray()
                var hit: JSONObject? = null
                // One pass copies every other entry unchanged. Each entry whose id matches is
                // either re-added with used set to true (use) or left out (delete).
                for (i in 0 until all.length()) {
                    val g = all.getJSONObject(i)
                    if (g.optString("id") == id) {
                        hit = g
                        if (a.optString("action") == "use") out.put(g.put("used", true))
                    } else out.put(g)
                }
                // When nothing matches, the stored list is left untouched.
                if (hit == null) return "그 id 의 기프티콘이 없음. list 로 먼저 확인"
                // The saved array replaces the whole stored list.
                Gifticons.save(ctx, out)
                if (a.optString("action") == "use") "썼음으로 표시: ${hit.optString("brand")} ${hit.optString("item")}"
                else "지웠음"
            }
            else -> {
                val q = a.optString("query")
                val all = Gifticons.all(ctx)
                val matched = ArrayList<JSONObject>()
                for (i in 0 until all.length()) {
                    val g = all.getJSONObject(i)
                    // Used entries are skipped unless include_used is true.
                    if (g.optBoolean("used") && !a.optBoolean("include_used")) continue
                    if (Gifticons.matches(g, q)) matched.add(g)
                }
                // An empty wallet gets a different reply than a query that matched nothing.
                if (matched.isEmpty()) return if (all.length() == 0)
                    "(지갑이 비어 있음 — 기프티콘 사진을 보여 주면 넣어 둘게요)"
                else "(‘$q’ 기프티콘 없음, 전체 ${all.length()}개)"
                // The yyyy-MM-dd strings compare in date order. A missing expiry becomes "9999",
                // so those entries sort after every dated one.
                matched.sortedBy { it.optString("expires").ifEmpty { "9999" } }
                    .joinToString("\n") { g ->
                        val left = Gifticons.daysLeft(g.optString("expires"))
                        "${g.optString("id")} · ${g.optString("brand")} ${g.optString("item")} · " +
                            "만료 ${g.optString("expires").ifEmpty { "모름" }}" +
                            (if (left == 9999) "" else if (left < 0) " (지남)" else " (D-$left)") +
                            (if (g.optBoolean("used")) " · 씀" else "") +
                            (if (g.optString("photo").length > 0)
                                " · 사진 " + g.optString("photo") else "")
                    }
            }
        }
    }
}
