/*
 * Groups a JSON message log into per-conversation Room summaries: group filters entries, buckets
 * them by conv in first-seen order, then summarizes each bucket and sorts rooms by latest at,
 * newest first.
 */
package com.dalvodex.kimchi.tools.kakao

import org.json.JSONArray
import org.json.JSONObject

/** 방 묶음: {at,conv,from,text} 로그를 방별로 모은다. */
object KakaoRooms {

    data class Room(val name: String, val count: Int, val lastAt: Long, val people: List<String>, val recent: List<JSONObject>)

    fun group(log: JSONArray, since: Long, query: String, perRoom: Int = 15): List<Room> {
        val byConv = LinkedHashMap<String, MutableList<JSONObject>>()
        for (i in 0 until log.length()) {
            val o = log.optJSONObject(i) ?: continue
            // Keeps only 카톡 entries at or after since; a missing at reads as 0, so it is dropped
            // whenever since is positive.
            if (o.optString("app") != "카톡" || o.optLong("at") < since) continue
            val hay = "${o.optString("conv")} ${o.optString("from")} ${o.optString("text")}"
            if (query.isNotBlank() && !hay.contains(query.trim(), ignoreCase = true)) continue
            byConv.getOrPut(o.optString("conv")) { mutableListOf() }.add(o)
        }
        /**
         * recent keeps the last perRoom entries in log order: 20 messages with perRoom 15 keep the
         * 6th through 20th.
         */
        return byConv.map { (conv, msgs) ->
            Room(
                name = conv, count = msgs.size,
                lastAt = msgs.maxOf { it.optLong("at") },
                people = msgs.map { it.optString("from") }.filter { it.isNotBlank() }.distinct(),
                recent = msgs.takeLast(perRoom)
            )
        }.sortedByDescending { it.lastAt }
    }

    /** 참여자가 둘 이상이거나 방 이름과 다른 사람이 있으면 단톡방으로 본다. */
    fun isGroup(r: Room): Boolean = r.people.size > 1 || r.people.any { it != r.name }
}
