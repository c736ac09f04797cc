/*
 * Adds movie cards to the tool environment's card list and flattens one movie JSON item into a
 * single text line. Fields are read with opt getters, so missing keys give empty text that is
 * dropped rather than raising.
 */
package com.dalvodex.kimchi.tools.movie

import com.dalvodex.kimchi.tools.ToolEnv
import org.json.JSONArray
import org.json.JSONObject

/** Shared rendering for movie card items. */
object MovieCards {

    fun put(env: ToolEnv, title: String, items: List<JSONObject>, source: String) {
        // An empty item list adds no card at all.
        if (items.isEmpty()) return
        env.cards.put(
            JSONObject().put("type", "movies").put("title", title).put("source", source)
                .put("items", JSONArray(items)),
        )
    }

    /** Hint that the card already shows the details, so the reply stays short. */
    const val CARD_SAID =
        "카드에 포스터·볼 수 있는 곳·버튼이 이미 있으니 답은 1~2줄로 짧게(목록을 다시 늘어놓지 않는다)"

    fun line(o: JSONObject): String {
        // Each provider renders as name(kind). A missing array gives an empty list, which the line
        // reports as no Korean OTT.
        val providers = o.optJSONArray("providers")?.let { arr ->
            (0 until arr.length()).map { i ->
                arr.getJSONObject(i).let { "${it.optString("name")}(${it.optString("kind")})" }
            }
        }.orEmpty()
        // listOfNotNull drops null parts, so blank optional fields leave no empty segment between
        // the " | " separators. A missing trailer becomes a search hint using the original title,
        // or the title when that is blank.
        return listOfNotNull(
            o.optString("title").let {
                // optInt returns 0 when rank is absent, so unranked items get no prefix, while
                // rank 3 puts "3위 " before the title.
                val rank = o.optInt("rank")
                (if (rank > 0) "${o.optInt("rank")}위 " else "") + it +
                    o.optString("original").takeIf(String::isNotBlank)?.let { " ($it)" }.orEmpty()
            },
            o.optString("meta").takeIf(String::isNotBlank),
            MovieParse.scoreLine(o).takeIf(String::isNotBlank),
            o.optString("people").takeIf(String::isNotBlank),
            if (providers.isEmpty()) "볼 수 있는 곳: 한국 OTT 없음" else "볼 수 있는 곳: " + providers.joinToString(", "),
            if (o.optBoolean("theater")) "극장 상영 중" else null,
            o.optString("trailer").takeIf(String::isNotBlank)?.let { "예고편 $it" }
                ?: "예고편 주소 없음(사용자가 예고편·trailer·预告片을 보여 달라고 했으면 youtube_videos 로 '${o.optString("original").ifBlank { o.optString("title") }} 예고편'을 찾아 영상 카드로 보여 주기)",
            o.optString("overview").takeIf(String::isNotBlank)?.let {
                "줄거리: " + it.take(120)
            },
        ).joinToString(" | ")
    }

}
