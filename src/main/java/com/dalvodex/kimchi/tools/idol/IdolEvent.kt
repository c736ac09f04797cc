/*
 * Holds one idol event as a data class, with a JSON round trip through json() and of(), and a key
 * for spotting the same event twice.
 */
package com.dalvodex.kimchi.tools.idol

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import org.json.JSONObject

/** 아이돌 이벤트 한 건. */
data class IdolEvent(
    val kind: String, val artist: String, val title: String,
    val date: LocalDate?, val time: LocalTime? = null,
    val link: String = "", val image: String = "",
    val src: String = "", val place: String = ""
) {
    val icon get() = IdolSchedule.ICON[kind] ?: "📰"
    /**
     * Null unless both date and time are set; a date-only event has no timestamp.
     */
    val at: LocalDateTime? get() = date?.let { d -> time?.let { d.atTime(it) } }
    /** 같은 사건인지 판정용 키 — release/news 는 제목까지 ∙ 나머지는 아티스트+날짜로. */
    val key get() = "$kind:${IdolNames.norm(artist)}:${date ?: ""}" +
        if (kind == "release" || kind == "news") ":${IdolNames.norm(title).take(24)}" else ""

    /**
     * Missing date or time are written as empty strings, and the derived icon is written too.
     */
    fun json(): JSONObject = JSONObject().put("kind", kind).put("icon", icon).put("artist", artist)
        .put("title", title).put("date", date?.toString() ?: "").put("time", time?.toString() ?: "")
        .put("link", link).put("image", image).put("src", src).put("place", place)

    companion object {
        // Empty or malformed date and time strings parse to null instead of throwing, and any
        // stored icon is ignored.
        fun of(o: JSONObject) = IdolEvent(
            o.optString("kind"), o.optString("artist"), o.optString("title"),
            runCatching { LocalDate.parse(o.optString("date")) }.getOrNull(),
            runCatching { LocalTime.parse(o.optString("time")) }.getOrNull(),
            o.optString("link"), o.optString("image"), o.optString("src"), o.optString("place")
        )
    }
}
