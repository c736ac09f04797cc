/*
 * Shows search or news results as a links card in env.cards. run builds the card from the items
 * array and, through sameLinks, replaces an earlier links card that shares any URL instead of
 * adding a near duplicate. URLs are compared after key normalises them.
 */
package com.dalvodex.kimchi.tools.cards

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

/**
 * 검색·뉴스 결과 링크 카드. 같은 주소를 담은 기존 링크 카드가 있으면 그 자리의 카드를 바꾼다.
 */
class ShowLinksTool : AgentTool {
    override val name = "show_links"
    override fun schema() = ToolKit.fn(name,
        "검색·뉴스 결과를 예쁜 카드 목록으로 보여 주기(3~6개). browser_read 의 →주소를 그대로 쓴다",
        JSONObject()
            .put("title", ToolKit.s("카드 제목(예: 오늘 주요 뉴스)"))
            .put("items", JSONObject().put("type", "array").put("items",
                JSONObject().put("type", "object").put("properties",
                    JSONObject().put("title", ToolKit.s("제목"))
                        .put("source", ToolKit.s("언론사·사이트"))
                        .put("time", ToolKit.s("시간(예: 1시간 전)"))
                        .put("summary", ToolKit.s("한두 줄 요약"))
                        .put("url", ToolKit.s("주소"))))),
        listOf("items"))

    override fun label(params: JSONObject) =
        "📰 ${ToolText.t(R.string.t_lb_045)} · ${ToolText.t(R.string.t_n_items, params.optJSONArray("items")?.length() ?: 0)}"

    override fun run(env: ToolEnv, params: JSONObject): String {
        val items = params.optJSONArray("items") ?: JSONArray()
        // An empty or missing items array adds no card.
        if (items.length() == 0) return "결과가 없음"
        val card = JSONObject().put("type", "links").put("title", params.optString("title"))
            .put("items", items)
        val i = sameLinks(env.cards, items)
        // Replacing by index keeps the earlier card's place in the list.
        if (i >= 0) env.cards.put(i, card) else env.cards.put(card)
        return "결과 카드를 보여 줌"
    }

    companion object {
        private fun key(u: String): String =
            u.substringBefore("#").trimEnd('/').removePrefix("https://").removePrefix("http://")
                .removePrefix("www.").removePrefix("m.").removePrefix("n.")

        /** items 의 주소와 하나라도 같은 주소를 가진 기존 links 카드의 위치(없으면 -1). */
        fun sameLinks(cards: JSONArray, items: JSONArray): Int {
            // Only non-blank URLs from the new items are collected, and with none the search is
            // skipped.
            val urls = HashSet<String>()
            for (i in 0 until items.length()) items.optJSONObject(i)?.optString("url")
                ?.takeIf { it.isNotBlank() }?.let { urls.add(key(it)) }
            if (urls.isEmpty()) return -1
            // The lowest-index links card with an overlapping URL wins; entries that are not
            // objects, not of type links, or have no items array are skipped.
            for (i in 0 until cards.length()) {
                val o = cards.optJSONObject(i) ?: continue
                if (o.optString("type") != "links") continue
                val arr = o.optJSONArray("items") ?: continue
                for (j in 0 until arr.length())
                    if (key(arr.optJSONObject(j)?.optString("url") ?: "") in urls) return i
            }
            return -1
        }
    }
}
