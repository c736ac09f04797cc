/*
 * Converts a Korean lunar month and day into Gregorian dates over a run of years. run checks and
 * clamps the parameters, then calls solar once for each Gregorian year. solar uses the ICU dangi
 * calendar, tries the lunar year near that Gregorian year and the one on each side, and returns
 * the first date that lands in the requested year, formatted with its weekday. A year with no
 * fitting candidate gives a "no such date" line instead of an error.
 */
package com.dalvodex.kimchi.tools.calendar

import android.icu.util.GregorianCalendar
import android.icu.util.ULocale
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject
import java.util.Calendar

class LunarTool : AgentTool {
    override val name = "lunar_to_solar"
    override fun schema() = ToolKit.fn(name,
        "음력 날짜(월·일)를 양력으로 바꾼다. 음력 생일·제사·명절 날짜는 웹에서 찾지 말고 반드시 이것으로. " +
        "from_year 부터 years 해 동안의 양력 날짜를 한 번에 돌려준다(기본 올해부터 10년).",
        JSONObject()
            .put("month", JSONObject().put("type", "integer"))
            .put("day", JSONObject().put("type", "integer"))
            .put("leap", JSONObject().put("type", "boolean").put("description", "윤달이면 true"))
            .put("from_year", JSONObject().put("type", "integer"))
            .put("years", JSONObject().put("type", "integer")),
        listOf("month", "day"))

    override fun label(params: JSONObject) =
        "🌙 ${ToolText.t(R.string.t_lb_lunar)} · ${params.optInt("month")}/${params.optInt("day")}"

    override fun run(env: ToolEnv, params: JSONObject): String {
        val m = params.optInt("month")
        val d = params.optInt("day")
        // Bad input returns a message to the model instead of throwing; the day is capped at 30
        // because no lunar month is longer.
        if (m !in 1..12 || d !in 1..30)
            return "음력 월(1~12)·일(1~30)을 다시 확인"
        val leap = params.optBoolean("leap")
        val thisYear = Calendar.getInstance().get(Calendar.YEAR)
        val from = params.optInt("from_year", thisYear)
        // years is clamped to 1..30, so 50 becomes 30; with from_year 2024 and years 10 the loop
        // below covers 2024 through 2033.
        val n = params.optInt("years", 10).coerceIn(1, 30)
        val out = StringBuilder("음력 ${if (leap) "윤" else ""}${m}월 ${d}일의 양력 날짜\n")
        for (y in from until from + n) {
            val s = solar(y, m, d, leap)
            out.append(if (s != null) "$y 년: $s\n" else "$y 년: 그 날짜 없음\n")
        }
        return out.toString()
    }

    companion object {
        /** 음력 m월 d일이 양력 solarYear 해에 드는 날짜(없으면 null). */
        fun solar(solarYear: Int, m: Int, d: Int, leap: Boolean): String? = try {
            // This ICU locale keyword selects the Korean lunisolar calendar, whose fields are used
            // for the lunar side of the conversion.
            val cal = android.icu.util.Calendar.getInstance(ULocale("ko_KR@calendar=dangi"))
            // 그해 7월 1일의 음력 연도와 앞뒤 한 해씩에서 후보를 찾는다. 연도→월→윤달→일 순으로 설정하고,
            // 달력이 정규화해 월이나 윤달 여부가 바뀐 경우는 걸러 낸다.
            cal.timeInMillis = GregorianCalendar(solarYear, android.icu.util.Calendar.JULY, 1).timeInMillis
            // July 1 is after any lunar new year, so this reads the lunar year that mostly
            // overlaps solarYear.
            val related = cal[android.icu.util.Calendar.EXTENDED_YEAR]
            // A lunar date can land in the Gregorian year before or after its lunar year, e.g. a
            // twelfth-month date falling in January of solarYear, so three lunar years are tried.
            val sols = ((related - 1)..(related + 1)).mapNotNull { relYear ->
                fun at(wantLeap: Boolean): android.icu.util.Calendar? {
                    // Each attempt works on a clone, so the base calendar keeps its July 1 time
                    // for the other candidates.
                    val c = cal.clone() as android.icu.util.Calendar
                    c.set(android.icu.util.Calendar.EXTENDED_YEAR, relYear)
                    c.set(android.icu.util.Calendar.MONTH, m - 1)
                    c.set(android.icu.util.Calendar.IS_LEAP_MONTH, if (wantLeap) 1 else 0)
                    c.set(android.icu.util.Calendar.DAY_OF_MONTH, 1)
                    if (c[android.icu.util.Calendar.MONTH] != m - 1) return null
                    if ((c[android.icu.util.Calendar.IS_LEAP_MONTH] == 1) != wantLeap) return null
                    // The day is clamped to the month's real length, so a 30th asked for in a
                    // 29-day month becomes the 29th.
                    c.set(android.icu.util.Calendar.DAY_OF_MONTH, d.coerceAtMost(c.getActualMaximum(android.icu.util.Calendar.DAY_OF_MONTH)))
                    return c
                }
                // A leap-month request in a year without that leap month falls back to the regular
                // month; a regular-month request has no fallback.
                at(leap) ?: (if (leap) at(false) else null)
            }
            // Candidates are in lunar-year order, so the earliest one falling in solarYear wins.
            sols.firstOrNull { it.timeInMillis.let { t -> GregorianCalendar().also { g -> g.timeInMillis = t }[Calendar.YEAR] } == solarYear }
                ?.let {
                    val g = GregorianCalendar().also { gg -> gg.timeInMillis = it.timeInMillis }
                    // DAY_OF_WEEK starts at 1 for Sunday, so subtracting one indexes the weekday
                    // characters from Sunday onward.
                    String.format("%04d-%02d-%02d (%s)",
                        g[Calendar.YEAR], g[Calendar.MONTH] + 1, g[Calendar.DAY_OF_MONTH],
                        "일월화수목금토"[g[Calendar.DAY_OF_WEEK] - 1])
                }
        } catch (_: Throwable) { null }
    }
}
