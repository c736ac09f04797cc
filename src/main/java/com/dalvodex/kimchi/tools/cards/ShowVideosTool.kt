/*
 * Shows video cards in env.cards and folds repeated results into one card. run collects the
 * non-blank urls of the new items. Any earlier videos card that shares one of those urls has its
 * remaining url-bearing items appended to the new items, and that card is then removed. The merged
 * card is appended last, while earlier videos cards with no shared url are left as they are.
 */
package com.dalvodex.kimchi.tools.cards

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

/** show_videos — video cards built from youtube_videos result items. */
class ShowVideosTool : AgentTool {
    override val name = "show_videos"

    override fun schema(): JSONObject {
        val props = JSONObject()
            .put("title", ToolKit.s("카드 제목"))
            .put("items", JSONObject().put("type", "array").put(
                "items",
                JSONObject().put("type", "object").put(
                    "properties",
                    JSONObject()
                        .put("title", ToolKit.s("영상 제목"))
                        .put("channel", ToolKit.s("채널"))
                        .put("meta", ToolKit.s("조회수·올린 때"))
                        .put("duration", ToolKit.s("길이"))
                        .put("url", ToolKit.s("영상 주소"))
                        .put("image", ToolKit.s("썸네일"))
                        .put("note", ToolKit.s("한 줄 추천 이유")),
                ),
            ))
        return ToolKit.fn(
            name,
            "영상 카드 보여 주기(3~6개). youtube_videos 결과 값을 그대로 옮긴다",
            props, listOf("items"),
        )
    }

    override fun run(env: ToolEnv, a: JSONObject): String {
        val items = a.optJSONArray("items") ?: JSONArray()
        if (items.length() == 0) return "영상이 없음"
        // Earlier videos cards that share a url with this one are merged into it (new items
        // first, duplicates skipped) and removed; cards without a shared url stay.
        val urls = (0 until items.length()).mapNotNull { items.optJSONObject(it)?.optString("url") }
            .filter(String::isNotBlank).toSet()
        // Iterating backwards keeps the indexes of unvisited cards valid when remove shifts later
        // entries left.
        for (i in env.cards.length() - 1 downTo 0) {
            val old = env.cards.optJSONObject(i) ?: continue
            if (old.optString("type") != "videos") continue
            val oldItems = old.optJSONArray("items") ?: continue
            // Old items without a url cannot match here, because blank urls were filtered out of
            // urls.
            val overlaps = (0 until oldItems.length()).any {
                oldItems.optJSONObject(it)?.optString("url") in urls
            }
            if (overlaps) {
                // merged starts from the new urls, so an old item repeating a new one is skipped,
                // and a url repeated inside this old card is added only once. Example: new urls
                // {a,b} and old items a,c,c,d give items a,b,c,d.
                val merged = urls.toMutableSet()
                for (j in 0 until oldItems.length()) {
                    val item = oldItems.optJSONObject(j) ?: continue
                    // Old items with a blank url are dropped rather than carried into the merged
                    // card.
                    if (item.optString("url").isNotBlank() && merged.add(item.optString("url"))) items.put(item)
                }
                env.cards.remove(i)
            }
        }
        // The new or merged card always goes to the end of env.cards, after any cards that were
        // kept.
        env.cards.put(
            JSONObject().put("type", "videos").put("title", a.optString("title")).put("items", items),
        )
        return "영상 카드를 보여 줌"
    }

    override fun label(a: JSONObject) = "🎬 ${ToolText.t(R.string.t_lb_044)} · ${ToolText.t(R.string.t_n_items, a.optJSONArray("items")?.length() ?: 0)}"
}
