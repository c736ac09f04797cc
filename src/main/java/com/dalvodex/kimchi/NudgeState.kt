package com.dalvodex.kimchi

import org.json.JSONObject

/** 넛지 기록(prefs taste_nudge): 오늘 날짜와 횟수, kind별 무시 횟수, 응답 대기(kind→ms), 키별 마지막 발사(ms). */
data class NudgeState(
    val day: String = "",
    val count: Int = 0,
    val ignores: Map<String, Int> = emptyMap(),
    val pending: Map<String, Long> = emptyMap(),
    val last: Map<String, Long> = emptyMap(),
) {
    fun json(): JSONObject = JSONObject().put("day", day).put("count", count)
        .put("ignores", JSONObject(ignores)).put("pending", JSONObject(pending)).put("last", JSONObject(last))

    companion object {
        private fun <T> map(o: JSONObject?, get: (JSONObject, String) -> T): Map<String, T> =
            o?.keys()?.asSequence()?.associateWith { get(o, it) } ?: emptyMap()

        fun of(o: JSONObject): NudgeState = NudgeState(
            day = o.optString("day"),
            count = o.optInt("count"),
            ignores = map(o.optJSONObject("ignores")) { x, k -> x.optInt(k) },
            pending = map(o.optJSONObject("pending")) { x, k -> x.optLong(k) },
            last = map(o.optJSONObject("last")) { x, k -> x.optLong(k) },
        )
    }
}
