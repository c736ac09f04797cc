/*
 * Turns a weather result string into an info card JSON. The first line must match NOW or from
 * returns null and no card is built. Up to three later lines that match DAY become forecast rows.
 * Temperatures are rounded, the sky text picks an emoji, and labels follow the app language
 * through localize.
 */
package com.dalvodex.kimchi.tools.place

import com.dalvodex.kimchi.Lang
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

// 날씨 결과 텍스트(첫 줄 "서울 지금 4°C, 맑음", 다음 줄부터 날짜별 예보)를 카드 JSON으로.
object WeatherCard {
    /**
     * Groups: 1 region, 2 temperature, 3 feels-like (empty when absent), 4 sky text up to a comma,
     * newline or parenthesis; "서울 지금 4°C, 맑음" gives 서울, 4, empty, 맑음.
     */
    private val NOW = Regex("^(.+?) 지금 (-?[0-9.]+)°C(?:\\(체감 (-?[0-9.]+)°C\\))?, ([^,\\n(]+)")
    /**
     * Groups: date, min, max, sky, rain percent; the date group is not read.
     */
    private val DAY = Regex("^(\\d{4}-\\d{2}-\\d{2}): (-?[0-9.]+)~(-?[0-9.]+)°C, ([^,]+), 비 확률 (\\d+)%")

    // 날씨 카드 부가문구 — 앱 언어 따라 (시스템 로케일 X).
    private fun localize(ko: String, en: String, zh: String, tw: String, ja: String): String =
        when (ToolText.app?.let { Lang.code(it) } ?: "ko") {
            "en" -> en
            "zh-CN" -> zh
            "zh-TW" -> tw
            "ja" -> ja
            else -> ko
        }

    // 온도를 반올림 표시. 숫자가 아닌 값은 그대로 둔다.
    private fun roundDegree(v: String): String = v.toDoubleOrNull()?.let { Math.round(it) }?.toString() ?: v

    /**
     * Checks run top to bottom, so a mixed sky like "비/눈" gets the snow icon because 눈 is tested
     * before 비.
     */
    private fun icon(sky: String): String = when {
        sky.contains("뇌우") -> "⛈️"
        sky.contains("눈") -> "🌨️"
        sky.contains("비") || sky.contains("소나기") -> "🌧️"
        sky.contains("흐림") || sky.contains("안개") -> "☁️"
        sky.contains("구름") -> "⛅"
        else -> "☀️" // 맑음 · 대체값
    }

    /** 날씨 결과 문자열 → 카드 JSON. 형식에 안 맞으면 null(카드 없이 텍스트만). */
    fun from(text: String): JSONObject? {
        val lines = text.lines()
        val now = NOW.find(lines.firstOrNull() ?: "") ?: return null
        // Drops everything from the first parenthesis, so "서울(중구)" becomes "서울".
        val region = now.groupValues[1].substringBefore("(").trim()

        val rows = JSONArray().put(
            JSONObject().put("icon", icon(now.groupValues[4].trim()))
                .put("label", localize("지금", "now", "现在", "現在", "現在"))
                .put("value", roundDegree(now.groupValues[2]) + "° " +
                        ToolText.wx(now.groupValues[4].trim()) +
                        now.groupValues[3].takeIf { it.isNotEmpty() }
                            ?.let { " (${localize("체감", "feels", "体感", "體感", "体感")} ${roundDegree(it)}°)" }.orEmpty())
        )
        val dayLabels = listOf(
            localize("오늘", "today", "今天", "今天", "今日"),
            localize("내일", "tomorrow", "明天", "明天", "明日"),
            localize("모레", "day after", "后天", "後天", "明後日"),
        )
        // Lines that don't match are skipped before take(3), so i stays within 0..2 and indexes
        // dayLabels; the first three matches get today, tomorrow and the day after whatever their
        // dates.
        lines.drop(1).mapNotNull { DAY.find(it) }.take(3).forEachIndexed { i, m ->
            rows.put(
                JSONObject().put("icon", icon(m.groupValues[4].trim())).put("label", dayLabels[i])
                    .put(
                        "value", "${if (roundDegree(m.groupValues[2]) == roundDegree(m.groupValues[3])) "${roundDegree(m.groupValues[2])}°" else "${roundDegree(m.groupValues[2])}~${roundDegree(m.groupValues[3])}°"} · " +
                                "${localize("비", "rain", "降雨", "降雨", "降水")} ${m.groupValues[5]}%"
                    )
            )
        }

        val f = localize("날씨", "weather", "天气", "天氣", "天気")
        return JSONObject()
            .put("type", "info").put("icon", "🌤️")
            .put("title", "$region $f")
            // 기상청 예보면 출처를 명시, 아니면 Open-Meteo.
            .put("subtitle", if ("기상청" in text) localize("기상청 동네예보", "KMA forecast", "韩国气象厅预报", "韓國氣象廳預報", "気象庁予報") else "Open-Meteo")
            .put("rows", rows)
    }
}
