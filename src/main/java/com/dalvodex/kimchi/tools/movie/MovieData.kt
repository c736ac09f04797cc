/*
 * Turns Megabox branch HTML, Megabox schedule JSON and Lotte Cinema cinema and schedule JSON into
 * shared Branch and Show records. It also matches a typed branch name, filters and sorts
 * showtimes, and measures distance between coordinates. Each JSON parser wraps its lookup in
 * runCatching and falls back to an empty JSONArray, so malformed input or a missing root or array
 * yields an empty list instead of an exception. match and filter work only on lists these parsers
 * return.
 */
package com.dalvodex.kimchi.tools.movie

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object MovieData {
    const val MEGABOX = "메가박스"
    const val LOTTE = "롯데시네마"
    const val CGV = "CGV"

    /**
     * The patterns are tested in order Megabox, Lotte, CGV, so a name mentioning two chains gets
     * the first, and a name matching none gives null.
     */
    fun chainOf(name: String): String? = when {
        name.contains(Regex("메가박스|megabox", RegexOption.IGNORE_CASE)) -> MEGABOX
        name.contains(Regex("롯데\\s*시네마|lotte", RegexOption.IGNORE_CASE)) -> LOTTE
        name.contains(Regex("CGV|씨지브이", RegexOption.IGNORE_CASE)) -> CGV
        else -> null
    }

    /**
     * 지점명에서 회사명·괄호·"점" 접미어를 제거한 지점 식별어. 예) "강남(씨지브이)" →"강남", "압구정 CGV" →"압구정", "롯데시네마 수원" →"수원".
     */
    fun branchWord(name: String): String =
        name.replace(Regex("메가박스|롯데\\s*시네마|CGV|씨지브이|megabox|lotte\\s*cinema", RegexOption.IGNORE_CASE), "")
            .replace(Regex("\\(.*?\\)"), "")
            .replace(Regex("점$|\\s+점\\s*$"), "")
            .trim()

    /** 입력한 지점에 가장 잘 맞는 지점. 회사명 제거된 식별어로 대조 (일치 → 포함하는 가장 짧은 이름 → 포함되는 가장 긴 이름). */
    fun match(branches: List<Branch>, name: String): Branch? {
        // Spaces are dropped on both sides, so "압구정 CGV" reduces to "압구정" and compares equal to a
        // stored "압구정" however it is spaced. An empty query returns null, because an empty string
        // is contained in every name and would otherwise pick the shortest branch.
        val q = branchWord(name).replace(" ", "")
        if (q.isEmpty()) return null
        // Stored names are not passed through branchWord. For query "강남", an exact "강남" wins;
        // otherwise, of "강남대로" and "신강남역", the shorter "강남대로" is chosen.
        return branches.firstOrNull { it.name.replace(" ", "") == q }
            ?: branches.filter { it.name.replace(" ", "").contains(q) }.minByOrNull { it.name.length }
            ?: branches.filter { q.contains(it.name.replace(" ", "")) }.maxByOrNull { it.name.length }
    }

    // ---------- 메가박스 ----------
    /** 지점 HTML → 지점 목록 (brchNo·title 속성에서 추출). */
    fun megaboxBranches(html: String): List<Branch> =
        Regex("brchNo=(\\d+)\"[^>]*title=\"([^\"]+?) 상세보기\"").findAll(html)
            .map { Branch(MEGABOX, it.groupValues[1], it.groupValues[2].trim()) }
            .distinctBy { it.id }.toList()

    /** movieFormList JSON → Show 목록 (예매 불가 회차 제외). */
    fun megaboxShows(json: String): List<Show> {
        val list = runCatching { JSONObject(json).optJSONObject("megaMap")?.optJSONArray("movieFormList") }
            .getOrNull() ?: JSONArray()
        // A missing bokdAbleAt defaults to "Y" and is kept, but any value other than "Y" drops the
        // show. The Lotte parser instead drops a show only on an explicit "N".
        return (0 until list.length()).map { list.getJSONObject(it) }.filter { it.optString("bokdAbleAt", "Y") == "Y" }.map { s ->
            Show(
                chain = MEGABOX,
                theater = s.optString("brchNm"),
                movie = s.optString("movieNm").ifEmpty { s.optString("rpstMovieNm") },
                start = s.optString("playStartTime"),
                end = s.optString("playEndTime"),
                screen = s.optString("theabExpoNm"),
                format = unescape(s.optString("playKindNm")),
                rest = s.optInt("restSeatCnt"),
                total = s.optInt("totSeatCnt", s.optInt("theabSeatCnt")),
                id = s.optString("playSchdlNo"),
                rating = s.optString("admisClassCdNm"),
            )
        }
    }

    // ---------- 롯데시네마 ----------
    /** Cinemas.Items JSON → 지점 목록 ("divCode|detailDivCode|cinemaID" id + 위경도). */
    fun lotteCinemas(json: String): List<Branch> {
        // optInt gives 0 for a missing or non-numeric CinemaID, so such items are skipped. A
        // latitude or longitude that does not parse becomes 0.0.
        val items = runCatching { JSONObject(json).optJSONObject("Cinemas")?.optJSONArray("Items") }
            .getOrNull() ?: JSONArray()
        return (0 until items.length()).map { items.getJSONObject(it) }.filter { it.optInt("CinemaID") > 0 }.map { c ->
            Branch(
                chain = LOTTE,
                id = "${c.optInt("DivisionCode")}|${c.optString("DetailDivisionCode")}|${c.optInt("CinemaID")}",
                name = c.optString("CinemaNameKR"),
                lat = c.optString("Latitude").toDoubleOrNull() ?: 0.0,
                lng = c.optString("Longitude").toDoubleOrNull() ?: 0.0,
            )
        }.distinctBy { it.id }
    }

    /** PlaySeqs.Items JSON → Show 목록 (예매 불가 회차 제외). */
    fun lotteShows(json: String): List<Show> {
        val items = runCatching { JSONObject(json).optJSONObject("PlaySeqs")?.optJSONArray("Items") }
            .getOrNull() ?: JSONArray()
        // format joins the film name with the screen division, leaving out the division "일반" and
        // any blank part. For example, "2D" and "일반" become "2D", while "2D" and "샤롯데" become "2D
        // 샤롯데".
        return (0 until items.length()).map { items.getJSONObject(it) }.filter { it.optString("IsBookingYN", "Y") != "N" }.map { s ->
            Show(
                chain = LOTTE,
                theater = s.optString("CinemaNameKR"),
                movie = s.optString("MovieNameKR"),
                start = s.optString("StartTime"),
                end = s.optString("EndTime"),
                screen = s.optString("ScreenNameKR"),
                format = listOf(
                    s.optString("FilmNameKR"),
                    s.optString("ScreenDivisionNameKR").let { if (it == "일반") null else it } ?: "",
                ).filter { it.isNotBlank() }.joinToString(" "),
                rest = s.optInt("BookingSeatCount"),
                total = s.optInt("TotalSeatCount"),
                id = "${s.optInt("ScreenID")}-${s.optInt("PlaySequence")}",
                rating = s.optString("ViewGradeNameKR"),
            )
        }
    }

    /**
     * "&amp;" is decoded last, so "&amp;#40;" becomes "&#40;" rather than being decoded twice into
     * "(".
     */
    private fun unescape(s: String) = s.replace("&#40;", "(").replace("&#41;", ")").replace("&amp;", "&")

    // ---------- 공통 필터·정렬·거리 ----------
    fun minutes(hhmm: String): Int? =
        Regex("(\\d{1,2}):(\\d{2})").find(hhmm)?.let { it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }

    /** 시작 시각·잔여 좌석·영화명으로 거르고 시간→지점순 정렬. */
    fun filter(shows: List<Show>, movie: String, after: String, before: String, people: Int): List<Show> {
        // minutes finds the first H:MM or HH:MM anywhere in the text, so "13:05" gives 785. A
        // bound that does not parse gives null and places no limit.
        val afterMin = minutes(after)
        val beforeMin = minutes(before)
        // Whitespace is removed and case is folded, so the query "Inside Out" matches "insideout
        // 2".
        val q = movie.replace("\\s+".toRegex(), "").lowercase()
        return shows
            .filter {
                // A show whose start time does not parse is dropped. Both time bounds are
                // inclusive. A people value of zero or less still requires one free seat.
                val m = minutes(it.start) ?: return@filter false
                (afterMin == null || m >= afterMin) &&
                    (beforeMin == null || m <= beforeMin) &&
                    it.rest >= people.coerceAtLeast(1) &&
                    (q.isEmpty() || it.movie.replace("\\s+".toRegex(), "").lowercase().contains(q))
            }
            .sortedWith(compareBy<Show> { minutes(it.start) }.thenBy { it.theater })
    }

    /** 두 좌표 사이 거리(km). */
    fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // This is the haversine formula on a sphere of radius 6371 km.
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * (sin(dLng / 2) * sin(dLng / 2))
        // One degree of latitude gives dLat ≈ 0.017453 and a ≈ 7.6e-5, so the result is 2 × 6371 ×
        // asin(0.008727) ≈ 111.2 km.
        return 2 * 6371.0 * asin(sqrt(a))
    }
}
