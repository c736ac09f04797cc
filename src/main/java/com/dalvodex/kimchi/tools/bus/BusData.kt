/*
 * Turns raw responses from two bus timetable sources into Terminal and Bus values, and adds
 * helpers for searching and presenting them. Express data arrives as JSON: kobusRoutes yields
 * terminals plus a set of route code pairs, and kobusBuses maps one schedule response to buses.
 * Intercity terminals come from a JSON array through txTerminals, while txBuses scrapes the
 * schedule table out of HTML. match resolves a spoken place name to terminals, part and weekday
 * turn phrases into time ranges and dates, and filter, dur and won narrow, order and format the
 * results.
 */
package com.dalvodex.kimchi.tools.bus

import java.time.DayOfWeek
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

object BusData {
    const val KOBUS = "https://www.kobus.co.kr"
    const val TXBUS = "https://txbus.t-money.co.kr"
    const val EXPRESS = "express"
    const val INTERCITY = "intercity"

    /**
     * Removes every listed word and all whitespace, so a query phrase reduces to a bare name that
     * can be compared with terminal names whose spaces are removed.
     */
    fun word(name: String): String = name
        .replace(Regex("고속버스|시외버스|버스|종합|터미널|정류장|정류소|에서|으로|까지|가는|출발|도착|\\s+"), "")
        .trim()

    /**
     * Fills the result in tiers: exact match, then CITY aliases, then prefix matches, then
     * substring matches, the last two shortest name first. add skips any terminal whose kind and
     * name are already present, so earlier tiers win and max caps the total. A query that is empty
     * after word returns nothing.
     */
    fun match(terms: List<Terminal>, name: String, max: Int = 3): List<Terminal> {
        val q = word(name); if (q.isEmpty()) return emptyList()
        // Keeps one terminal per kind and name, so a stop listed under two codes is offered once.
        val uniq = terms.filterNot { it.name.contains("(휴)") }.distinctBy { it.kind + it.name }
        fun norm(t: Terminal) = t.name.replace(" ", "")
        val out = mutableListOf<Terminal>()
        fun add(xs: List<Terminal>) { xs.forEach { t -> if (out.none { it.kind == t.kind && it.name == t.name }) out.add(t) } }
        add(uniq.filter { norm(it) == q })
        // Alias terminals are added in their list order, ahead of any partial matches.
        CITY[q]?.forEach { c -> add(uniq.filter { norm(it) == c.replace(" ", "") }) }
        add(uniq.filter { norm(it).startsWith(q) }.sortedBy { it.name.length })
        add(uniq.filter { norm(it).contains(q) }.sortedBy { it.name.length })
        return out.take(max)
    }

    /**
     * Keys are compared against the query after word has run, so a key still holding a word that
     * word removes can never match.
     */
    private val CITY: Map<String, List<String>> = mapOf(
        "서울" to listOf("서울경부", "센트럴시티(서울)", "동서울", "서울남부", "상봉"),
        "대전" to listOf("대전복합", "대전청사(샘머리)", "대전청사(선사유적)", "유성복합", "대전도룡"),
        "부산" to listOf("부산", "서부산(사상)", "부산서부(사상)", "부산동부", "부산해운대"),
        "대구" to listOf("동대구", "서대구", "대구서부"),
        "광주" to listOf("광주(유·스퀘어)", "광주비아"),
        "청주" to listOf("청주고속터미널", "청주(센트럴)", "청주", "청주북부"),
        "전주" to listOf("전주고속터미널", "전주호남제일문", "전주"),
        "세종" to listOf("세종터미널", "세종청사", "세종시청"),
        "인천" to listOf("인천", "인천공항T1", "인천공항T2"),
        "강남" to listOf("서울경부", "센트럴시티(서울)"),
        "고터" to listOf("서울경부", "센트럴시티(서울)"),
        "센트럴" to listOf("센트럴시티(서울)"),
        "남부터미널" to listOf("서울남부"),
        "사상" to listOf("서부산(사상)", "부산서부(사상)"),
    )

    // ========= 고속 (kobus) =========
    fun kobusRoutes(json: String): Pair<List<Terminal>, Set<String>> {
        // A malformed body or a missing array falls back to an empty array, so the result is two
        // empty collections rather than an exception.
        val list = runCatching { JSONObject(json).optJSONArray("rotInfList") }.getOrNull()
            ?: org.json.JSONArray()
        val terms = mutableListOf<Terminal>()
        val pairs = mutableSetOf<String>()
        for (i in 0 until list.length()) {
            val o = list.getJSONObject(i)
            terms.add(Terminal(EXPRESS, o.optString("deprCd"), o.optString("deprNm")))
            terms.add(Terminal(EXPRESS, o.optString("arvlCd"), o.optString("arvlNm")))
            // Pairs are stored as departure code, '>', arrival code, so a lookup must use the same
            // direction and separator.
            pairs.add(o.optString("deprCd") + ">" + o.optString("arvlCd"))
        }
        // Terminals that appear on several routes collapse to the first occurrence of each code.
        return terms.distinctBy { it.code } to pairs
    }

    fun kobusBuses(json: String, depName: String, arrName: String): List<Bus> {
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return emptyList()
        // The duration is read once from the shared map and applied to every bus; a missing or
        // non-numeric value gives 0, which dur renders as an empty string.
        val drtm = root.optJSONObject("alcnCmnMap")?.optString("TAKE_DRTM")?.toIntOrNull() ?: 0
        val list = root.optJSONArray("alcnAllList") ?: return emptyList()
        return (0 until list.length()).map { list.getJSONObject(it) }.map { o ->
            val hm = o.optString("DEPR_TIME").padEnd(4, '0')
            Bus(
                kind = EXPRESS,
                depCode = o.optString("DEPR_TRML_NO"), depName = depName,
                arrCode = o.optString("ARVL_TRML_NO"), arrName = arrName,
                date = o.optString("DEPR_DT"),
                time = hm.take(2) + ":" + hm.substring(2, 4),
                grade = o.optString("BUS_CLS_NM"),
                company = o.optString("CACM_MN").replace(Regex("\\(주\\)|㈜"), "").trim(),
                fare = o.optString("ADLT_FEE").toIntOrNull() ?: 0,
                rest = o.optString("RMN_SATS_NUM").toIntOrNull() ?: 0,
                seatsTotal = o.optString("TOT_SATS_NUM").toIntOrNull() ?: 0,
                durationMin = drtm,
            )
        }
    }

    // ========= 시외 (txbus) =========
    fun txTerminals(json: String): List<Terminal> {
        // Input that is not a JSON array yields an empty list.
        val arr = runCatching { org.json.JSONArray(json) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .filterNot { it.optString("trml_Nm").startsWith("기본") }
            .map { Terminal(INTERCITY, it.optString("trml_Cd"), it.optString("trml_Nm")) }
    }

    fun txBuses(html: String, depName: String, arrName: String, date: String): List<Bus> {
        // Only the first table with this class is parsed; if no closing tag follows it, the rest
        // of the page is used.
        val start = html.indexOf("accordian_table pc_ver")
        if (start < 0) return emptyList()
        val end = html.indexOf("</table>", start).let { if (it > 0) it else html.length }
        val table = html.substring(start, end)
        val rows = table.split(Regex("<tr[\\s>]"))
        val out = mutableListOf<Bus>()
        for (raw in rows) {
            // A row without a time in this cell is skipped, so header rows and fragments never
            // become buses.
            val t = Regex("td_wrap1\">\\s*(\\d{1,2}:\\d{2})").find(raw)?.groupValues?.get(1) ?: continue
            // The quoted arguments of this call are read by position. Indices 2, 4 to 7, 12, 16
            // and 17 supply date, codes, names, grade and seats, and each one falls back to a
            // caller value or a scraped cell when absent.
            val call = Regex("readSasFeeInf\\((.*?)\\);").find(raw)?.groupValues?.get(1)
            val a = call?.let { c -> Regex("'([^']*)'").findAll(c).map { it.groupValues[1] }.toList() }
            // 셀 단위 텍스트 추출
            val cells = Regex("<td[^>]*>(.*?)</td>", RegexOption.DOT_MATCHES_ALL).findAll(raw)
                .map { strip(it.groupValues[1]) }.toList()
            // For example, "2:35" followed by the duration marker gives 2*60+35 = 155 minutes;
            // when nothing matches, the duration is 0.
            val dur = Regex("(\\d{1,2}):(\\d{2})\\s*소요").find(raw)?.let {
                it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt()
            } ?: 0
            val company = Regex("<strong>([^<]+)</strong>").find(raw)?.groupValues?.get(1)?.trim() ?: ""
            // Matches remaining and total seats even with tags between them, so "12석 <b>/총 45석"
            // gives 12 and 45. This is used only when the call arguments lack seat values.
            val seatM = Regex("(\\d+)석\\s*(?:<[^>]+>\\s*)*/총\\s*(?:<[^>]+>\\s*)*(\\d+)석").find(raw)
            // padStart turns "9:05" into "09:05", so the times share one width.
            out.add(
                Bus(
                    kind = INTERCITY,
                    depCode = a?.getOrNull(4) ?: "",
                    depName = a?.getOrNull(6) ?: depName,
                    arrCode = a?.getOrNull(5) ?: "",
                    arrName = a?.getOrNull(7) ?: arrName,
                    date = a?.getOrNull(2) ?: date,
                    time = t.padStart(5, '0'),
                    grade = cells.getOrNull(2)?.takeIf { it.isNotBlank() } ?: a?.getOrNull(12) ?: "",
                    company = company,
                    fare = cells.getOrNull(3)?.let { Regex("([\\d,]+)원").find(it)?.groupValues?.get(1)?.replace(",", "")?.toIntOrNull() } ?: 0,
                    rest = a?.getOrNull(16)?.toIntOrNull() ?: seatM?.groupValues?.get(1)?.toInt() ?: 0,
                    seatsTotal = a?.getOrNull(17)?.toIntOrNull() ?: seatM?.groupValues?.get(2)?.toInt() ?: 0,
                    durationMin = dur,
                )
            )
        }
        return out
    }

    /**
     * Comments are removed first, so their content never reaches the cell text; each tag becomes a
     * space and runs of whitespace collapse.
     */
    private fun strip(h: String): String = h
        .replace(Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL), "")
        .replace(Regex("<[^>]+>"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()

    // ========= 공통: 시간 필터 + 정렬 =========
    fun minutes(hhmm: String): Int? =
        Regex("(\\d{1,2}):(\\d{2})").find(hhmm)?.let { it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }

    // "아침/점심/오후/저녁/밤" → 시간대
    fun part(s: String): Pair<String, String>? = when {
        // The first contained word wins, so a phrase with two markers gets the earlier range.
        // Ranges overlap, for example 17:00 to 18:00 lies in two of them.
        s.contains("새벽") -> "00:00" to "06:00"
        s.contains("아침") -> "06:00" to "10:00"
        s.contains("점심") -> "11:00" to "14:00"
        s.contains("오전") -> "06:00" to "12:00"
        s.contains("오후") -> "12:00" to "18:00"
        s.contains("저녁") -> "17:00" to "21:00"
        s.contains("밤") -> "20:00" to "23:59"
        else -> null
    }

    // "이번 주 목요일" 같은 요일 표현 → 날짜. 다음주/이번주 지원
    fun weekday(s: String, today: LocalDate = LocalDate.now()): LocalDate? {
        val map = listOf(
            "월" to DayOfWeek.MONDAY, "화" to DayOfWeek.TUESDAY, "수" to DayOfWeek.WEDNESDAY,
            "목" to DayOfWeek.THURSDAY, "금" to DayOfWeek.FRIDAY, "토" to DayOfWeek.SATURDAY, "일" to DayOfWeek.SUNDAY,
        )
        // Only the full day-plus-suffix form counts; without it the result is null.
        val target = map.firstOrNull { s.contains(it.first + "요일") }?.second ?: return null
        // Monday of the current week: on a Wednesday (value 3) this steps back 2 days.
        val monday = today.minusDays((today.dayOfWeek.value - 1).toLong())
        return when {
            Regex("다음\\s*주|담주|다음주").containsMatchIn(s) -> monday.plusWeeks(1).plusDays((target.value - 1).toLong())
            // This-week requests can return a day already past, such as Monday asked on a Friday.
            Regex("이번\\s*주").containsMatchIn(s) -> monday.plusDays((target.value - 1).toLong())
            else -> {
                // 그 요일 중 오늘 포함 가장 가까운 날
                val delta = (target.value - today.dayOfWeek.value + 7) % 7
                // For example, today Friday (5) and target Tuesday (2): (2-5+7)%7 = 4 days ahead.
                // The same weekday gives 0, meaning today.
                today.plusDays(delta.toLong())
            }
        }
    }

    // 필터: 출발시간이 [after, before] 사이, 잔여좌석 ≥ 인원, 등급 일치(선택)
    fun filter(buses: List<Bus>, after: String, before: String, people: Int, grade: String = ""): List<Bus> {
        // A bound that fails to parse disables that side of the range; the bounds that do parse
        // are inclusive.
        val fa = minutes(after); val fb = minutes(before)
        // Buses whose time cannot be parsed are dropped. Survivors are ordered by date text, then
        // departure minute, then fare.
        return buses.filter { b ->
            val m = minutes(b.time) ?: return@filter false
            if (fa != null && m < fa) return@filter false
            if (fb != null && m > fb) return@filter false
            // people below 1 counts as 1, so a bus with no seats left never passes.
            if (b.rest < people.coerceAtLeast(1)) return@filter false
            // Grade is a substring test, so a short grade string can match several grade names.
            if (grade.isNotBlank() && !b.grade.contains(grade)) return@filter false
            true
        }.sortedWith(compareBy<Bus>({ it.date }, { minutes(it.time) }, { it.fare }))
    }

    /**
     * 150 gives "2시간 30분", 120 gives "2시간" and 45 gives "45분"; zero or negative input gives an
     * empty string.
     */
    fun dur(m: Int): String = when {
        m <= 0 -> ""
        m % 60 == 0 -> "${m / 60}시간"
        m < 60 -> "${m}분"
        else -> "${m / 60}시간 ${m % 60}분"
    }

    /**
     * Groups thousands by the default locale, so 23500 gives "23,500원".
     */
    fun won(n: Int): String = "%,d원".format(n)
}
