/*
 * Turns the visible text of a transit directions page into a Route made of ordered Steps, then
 * fills in times, renders text, serializes to JSON, builds map links and picks line colors.
 * parseDetail reads the header lines and then makes one forward pass from the "출발" line to "도착".
 * During that pass it carries pending boarding info, walk minutes, station names and a move flag
 * from line to line until a step can be completed. fillTimes must run after parsing and before
 * brief or toJson, because it fills the depart, arrive and eta fields of each step, which are
 * otherwise left empty.
 */
package com.dalvodex.kimchi.tools.transit

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * 네이버 지도 길찾기(대중교통) 페이지의 화면 텍스트를 구조화된 경로로 파싱하는 순수 로직.
 */
object RoutePlan {

    /**
     * A named point in degrees, used only by the URL builders.
     */
    data class Place(val name: String, val lat: Double, val lng: Double)

    /**
     * One leg of a route. Fields are mutable because parseDetail sets them as the matching lines
     * appear. depart, arrive and eta stay empty until fillTimes runs.
     */
    class Step(
        var kind: String,            // "subway" / "bus" / "walk" / "train"
        var line: String = "",       // 노선
        var from: String = "",       // 출발 역
        var to: String = "",         // 하차 역
        var min: Int = 0,            // 이 구간 분
        var dir: String = "",
        var head: String = "",       // 행선
        var stops: Int = 0,          // 정거장 수
        var via: MutableList<String> = ArrayList(),
        var fast: String = "",       // 빠른환승
        var door: String = "",       // 내리는 문
        var dist: String = "",       // 도보 거리
        var next: String = "",       // 다음 열차 시각 (패널)
        var buses: MutableList<String> = ArrayList(),
        var express: Boolean = false,
        var depart: String = "",     // 출발 시각 (계산)
        var arrive: String = "",     // 도착 시각 (계산)
        var eta: String = "",        // 지금 기준 대기/남은 시간 (계산)
    ) {
        /**
         * Writes every field under its own name and wraps via and buses as JSON arrays.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("kind", kind).put("line", line).put("from", from).put("to", to)
            .put("min", min).put("dir", dir).put("head", head).put("stops", stops)
            .put("via", JSONArray(via)).put("fast", fast).put("door", door).put("dist", dist)
            .put("next", next).put("buses", JSONArray(buses)).put("express", express)
            .put("depart", depart).put("arrive", arrive).put("eta", eta)
    }

    /**
     * A whole route: min, arrive, fare, transfers and walk come from the header lines, and steps
     * are kept in travel order.
     */
    class Route(
        var min: Int = 0,
        var arrive: String = "",
        var fare: String = "",
        var transfers: Int = 0,
        var walk: Int = 0,
        var start: String = "",
        var end: String = "",
        var startTime: String = "",
        var label: String = "",      // 경로 라벨 (첫 줄)
        val steps: MutableList<Step> = ArrayList(),
    ) {
        /**
         * For example, steps walk, "2호선" and "간선 740" give "2호선 → 간선 740".
         */
        fun summary(): String {
            val rides = steps.filter { it.kind != "walk" }
            // "도보" when every step is a walk or no ride has a line name.
            return if (rides.none { it.line.isNotBlank() }) "도보" else rides.joinToString(" → ") { it.line }
        }

        /**
         * summary is computed at call time. startTime is written under the key "start_time".
         */
        fun toJson(): JSONObject = JSONObject()
            .put("min", min).put("arrive", arrive).put("fare", fare)
            .put("transfers", transfers).put("walk", walk)
            .put("start", start).put("end", end)
            .put("start_time", startTime).put("label", label)
            .put("summary", summary())
            .put("steps", JSONArray().also { a ->
                for (s in steps) a.put(s.toJson())
            })
    }

    // ── 1. 스냅샷 파싱 ──────────────────────────────────────────

    private val MIN = Regex("^(\\d+)분$")
    /**
     * Only a whole-string time such as "8:05" or "13:47" matches. The hour and minute are not
     * range-checked.
     */
    private val HHMM = Regex("^(\\d{1,2}):(\\d{2})$")
    /**
     * "13:52강남행급" splits into "13:52", "강남행" and "급". The lazy group stops at the first "행" that
     * still lets the line end.
     */
    private val NEXT = Regex("^(\\d{1,2}:\\d{2})(\\S*?행)(급)?$")
    /**
     * "3분 2정류장" gives "3분" and "2". "곧 도착" is the other accepted lead.
     */
    private val BUS_ETA = Regex("^(곧 도착|\\d+분)\\s*(?:(\\d+)정류장)?(.*)$")
    /**
     * A bus number token of 1 to 12 digits, Latin letters, Hangul or hyphens.
     */
    private val ROUTE_NO = Regex("^[0-9A-Za-z가-힣-]{1,12}$")
    /**
     * "도보 0.5km" captures "0.5km". A space before "m" is captured too and removed later.
     */
    private val WALK_DIST = Regex("^도보\\s*([\\d.,]+\\s*k?m)$")
    /**
     * "5개 역 이동" and "5개 정류장 이동" both capture 5.
     */
    private val MOVE = Regex("^(\\d+)개\\s*(역|정류장)\\s*이동$")
    /**
     * Button labels and runs of four or more digits, commas or spaces are skipped without changing
     * any state.
     */
    private val NOISE = Regex(
        "^(파노라마 보기|실시간시간표|실시간|시간표|버스 도착정보 더보기|도착정보|" +
            "상세정보|정보수정 제안|새로고침|상세정보닫기|패널 접기|중앙|[\\d, ]{4,})$"
    )

    /**
     * Uses the first hour and first minute match. "1시간 5분" gives 65, "25분" gives 25, and text with
     * neither gives 0.
     */
    fun minutes(s: String): Int =
        (Regex("(\\d+)\\s*시간").find(s)?.groupValues?.get(1)?.toInt() ?: 0) * 60 +
            (Regex("(\\d+)\\s*분").find(s)?.groupValues?.get(1)?.toInt() ?: 0)

    /** "오후 1:47" / "오전 8:05" → 24시간제 HH:MM */
    fun clock(s: String): String {
        // "오후 1:47" gives "13:47" and "오전 12:10" gives "00:10". Without a marker the hour is kept
        // as written, and with no time at all the result is "".
        val m = Regex("(오전|오후)?\\s*(\\d{1,2}):(\\d{2})").find(s) ?: return ""
        var h = m.groupValues[2].toInt()
        if (m.groupValues[1] == "오후" && h < 12) h += 12
        if (m.groupValues[1] == "오전" && h == 12) h = 0
        return "%02d:%s".format(h, m.groupValues[3])
    }

    /**
     * "08:05" gives 485. Blank or non-matching text gives null, which callers treat as "no time".
     */
    fun toMin(hhmm: String): Int? {
        val m = HHMM.find(hhmm.trim()) ?: return null
        return m.groupValues[1].toInt() * 60 + m.groupValues[2].toInt()
    }

    /**
     * Wraps past midnight: 1510 minutes gives "01:10".
     */
    fun fmt(m: Int): String = "%02d:%02d".format((m / 60) % 24, m % 60)

    /**
     * The checks run in order, so any subway keyword wins over "버스". A label with neither,
     * including the empty label used when nothing is pending, becomes "train".
     */
    private fun kindOf(label: String): String = when {
        label.contains("지하철") || label.contains("호선") || label.contains("철도") -> "subway"
        label.contains("버스") -> "bus"
        else -> "train"
    }

    /**
     * Lines are trimmed and blank ones dropped, so every index below counts only non-empty lines.
     */
    fun parseDetail(text: String): Route {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val r = Route()

        // The total time must be a whole line among the first three, such as "1시간 5분". The empty
        // string would match the pattern, so it is excluded.
        val timeLabel = lines.take(3).firstOrNull {
            it.matches(Regex("^(\\d+시간\\s*)?(\\d+분)?$")) && it.isNotEmpty()
        }
        timeLabel?.let { r.min = minutes(it) }
        // A short first line with no minutes, such as a six-character tag, becomes the route
        // label.
        lines.getOrNull(0)?.takeIf {
            minutes(it) == 0 && it.length <= 6
        }?.let { r.label = it }

        // "오후 2:12 도착" in the first four lines gives "14:12".
        lines.take(4).firstOrNull { it.endsWith("도착") }
            ?.let { r.arrive = clock(it) }

        // 직후: "0회  406원  도보28분(0.5km)"
        val fareLine = lines.take(5).firstOrNull {
            it.startsWith("환승") || (it.contains("원") && it.contains("도보"))
        }
        // Each missing part keeps its default. "환승 1회 1,450원 도보 12분" gives 1 transfer, "1,450원"
        // and 12 walk minutes.
        if (fareLine != null) {
            r.transfers = Regex("환승\\s*(\\d+)회").find(fareLine)
                ?.groupValues?.get(1)?.toInt() ?: 0
            r.walk = Regex("도보\\s*(\\d+)분").find(fareLine)
                ?.groupValues?.get(1)?.toInt() ?: 0
            r.fare = Regex("([\\d,]+원)").find(fareLine)
                ?.groupValues?.get(1) ?: ""
        }

        // 출발 앵커 줄 — 바로 앞 줄이 HH:MM, 다음 줄이 출발지
        val anchor = lines.indexOf("출발")
        // If "출발" is missing or is the first line, no steps are parsed and only the header fields
        // are returned.
        if (anchor > 0) {
            // The start time is kept only when the line before the anchor is a plain H:MM time.
            r.startTime = lines[anchor - 1].takeIf { HHMM.matches(it) } ?: ""
            r.start = lines.getOrNull(anchor + 1) ?: ""

            // 도보 시작: 직전 블록이 "도보\nXX분"
            var walkCarry: Int? =
                if (anchor >= 3 && lines[anchor - 3] == "도보" && MIN.matches(lines[anchor - 2]))
                    MIN.find(lines[anchor - 2])!!.groupValues[1].toInt() else null

            // Scanning starts after the start-place line.
            var i = anchor + 2
            var cur: Step? = null        // 지금 타고 있는 구간
            var prev: Step? = null       // 마지막으로 추가된 구간
            var pending: Pair<String, Int>? = null  // (라벨, 분) 승차 대기 중
            // Set by a "N개 역 이동" line and cleared by any structural line. While it is set, plain
            // lines are collected as stations passed on the way.
            var moveCarry = false

            val steps = r.steps

            // Station names from "X까지" and "X에서" lines wait here for the next walking step, which
            // uses and then clears them.
            var toStationCarry = ""
            var fromStationCarry = ""
            // Each pass consumes one or two lines. The loop ends at "도착" or at the last line.
            loop@ while (i < lines.size) {
                val ln = lines[i]
                // Lookahead past the end yields "", so the pattern checks fail instead of
                // throwing.
                val p1 = lines.getOrNull(i + 1) ?: ""
                val p2 = lines.getOrNull(i + 2) ?: ""

                // 도착 — 다음 줄이 시각이면 그다음 줄이 도착지
                if (ln == "도착" && p1.isNotEmpty()) {
                    // An arrival time already taken from the header is kept. A time on this line
                    // is only a fallback.
                    if (HHMM.matches(p1)) {
                        if (r.arrive.isEmpty()) r.arrive = p1
                        r.end = p2
                    } else {
                        r.end = p1
                    }
                    break@loop
                }

                // 도보: "도보\nXX분" → 다음 도보 구간의 분으로 보관
                if (ln == "도보" && MIN.matches(p1)) {
                    // Only the latest walk time is kept. The next walking-distance line consumes
                    // it.
                    walkCarry = MIN.find(p1)!!.groupValues[1].toInt()
                    moveCarry = false
                    i += 2; continue@loop
                }

                // 승차 직전: "라벨\nXX분\n... 승차" → 승차 대기 정보
                if (MIN.matches(p1) && p2.endsWith(" 승차")) {
                    // For example "2호선", "12분", "2호선강남 승차": the label and the 12 minutes wait for
                    // the boarding line.
                    pending = ln to MIN.find(p1)!!.groupValues[1].toInt()
                    moveCarry = false
                    i += 2; continue@loop
                }

                when {
                    ln.endsWith(" 승차") -> {
                        // Boarding with nothing pending leaves an empty label, which gives kind
                        // "train" and 0 minutes.
                        val (lab, w) = pending ?: ("" to 0)
                        pending = null
                        val kind = kindOf(lab)
                        var raw = ln.removeSuffix(" 승차").trim()
                        // Non-subway kinds, train included, have a "버스" suffix stripped.
                        var prefix = lab.removeSuffix(if (kind == "subway") "지하철" else "버스").trim()
                        // 지하철이면 승차역 앞에 붙은 노선명("XX선"/"XX") 제거
                        if (kind == "subway") {
                            // "<prefix>선" is tried first, so "신분당선강남" becomes "강남" and not "선강남".
                            // Only one prefix is removed.
                            for (suf in listOf("${prefix}선", prefix)) {
                                if (suf.isNotEmpty() && raw.startsWith(suf)) {
                                    raw = raw.removePrefix(suf); break
                                }
                            }
                        }
                        // The leading "(급)" sets the express flag. Step.fast is a different field.
                        val fast = raw.startsWith("(급)")
                        raw = raw.removePrefix("(급)")
                        // A previous ride that never reached an alighting line is replaced here
                        // and never added to steps.
                        cur = Step(kind = kind, line = prefix, from = raw,
                            min = w, express = fast)
                        pending = null; moveCarry = false
                    }
                    // A trailing word also counts as alighting: "강남 하차1번" gives to = "강남".
                    ln.endsWith(" 하차") || Regex("^.+ 하차\\S*$").matches(ln) -> {
                        val s = cur
                        // Rides are added to steps only here, and an alighting line with no open
                        // ride is ignored.
                        if (s != null) {
                            s.to = ln.substringBefore(" 하차").trim()
                            steps.add(s)
                            prev = s
                        }
                        cur = null
                        moveCarry = false
                    }
                    // Door info follows the alighting line, so it goes to the step just added, not
                    // to the open ride.
                    ln.startsWith("내리는 문:") ->
                        prev?.let { it.door = ln.substringAfter(":").trim() }
                    // The whole line is kept, label included. stepSub later drops the colon.
                    ln.startsWith("빠른환승:") || ln.startsWith("빠른하차:") ->
                        cur?.let { it.fast = ln }
                    ln.endsWith(" 방면") ->
                        cur?.let { it.dir = ln }
                    // Only the first departure line sets next and head. Any later line ending in
                    // "급" still marks the ride as express.
                    NEXT.matches(ln) && cur != null -> {
                        val m = NEXT.find(ln)!!
                        if (cur!!.next.isEmpty()) {
                            cur!!.next = m.groupValues[1]
                            cur!!.head = m.groupValues[2]
                        }
                        if (m.groupValues[3].isNotEmpty()) cur!!.express = true
                    }
                    MOVE.matches(ln) -> {
                        cur?.let { it.stops = MOVE.find(ln)!!.groupValues[1].toInt() }
                        moveCarry = true
                    }
                    // MIN is excluded because a line like "12분" also fits the route-number
                    // pattern.
                    cur?.kind == "bus" && ROUTE_NO.matches(ln) && BUS_ETA.matches(p1) && !MIN.matches(ln) -> {
                        val m = BUS_ETA.find(p1)!!
                        // Route "740" followed by "3분 2정류장" is stored as "740 3분 (2정류장 전)".
                        val st = if (m.groupValues[2].isNotEmpty())
                            " (${m.groupValues[2]}정류장 전)" else ""
                        val txt = "${m.groupValues[1]}$st"
                        // Only one arrival entry is kept per route number.
                        if (cur!!.buses.none { it.startsWith("$ln ") })
                            cur!!.buses.add("$ln $txt")
                        // Numbers are appended to the line name unless already contained as a
                        // substring. An append that would leave more than three spaces is
                        // discarded.
                        if (!cur!!.line.contains(ln)) {
                            cur!!.line = (cur!!.line + " " + ln).trim().let {
                                if (it.count { c -> c == ' ' } > 3) cur!!.line else it
                            }
                        }
                        i += 2; continue@loop
                    }
                    WALK_DIST.matches(ln) -> {
                        // Minutes come from the last walk time line, or 0 if there was none.
                        val minutes = walkCarry ?: 0
                        val dist = WALK_DIST.find(ln)!!.groupValues[1].replace(" ", "")
                        // With no "X에서" line, the walk starts where the last step ended, or at the
                        // route start.
                        val f = fromStationCarry.ifEmpty { prev?.to ?: r.start }
                        val walkStep = Step(kind = "walk", from = f, to = toStationCarry,
                            min = minutes, dist = dist)
                        steps.add(walkStep)
                        prev = walkStep
                        fromStationCarry = ""; toStationCarry = ""
                        walkCarry = null; moveCarry = false
                    }
                    // The length cap keeps long sentences that happen to end in these particles
                    // from being read as station names.
                    ln.endsWith("까지") && ln.length < 40 ->
                        toStationCarry = ln.removeSuffix("까지")
                    ln.endsWith("에서") && ln.length < 40 ->
                        fromStationCarry = ln.removeSuffix("에서")
                    NOISE.matches(ln) -> Unit
                    else -> {
                        // 경유역: "N개 역 이동" 뒤에 오는 일반 텍스트 줄
                        if (moveCarry && cur != null && ln.length < 30) cur?.via?.add(ln)
                    }
                }
                // Every line not consumed by an earlier branch advances by one here.
                i += 1
            }

            // 도착지가 빈 도보 구간은 다음 탑승 구간의 출발지(없으면 최종 도착지)로
            for ((ii, s) in r.steps.withIndex()) {
                // A walk with no known destination gets the next ride's boarding station, or the
                // route end if no ride follows.
                if (s.kind == "walk" && s.to.isEmpty()) {
                    val next = r.steps.drop(ii + 1).firstOrNull { it.kind != "walk" }
                    s.to = next?.from ?: r.end
                }
            }
            // A header value of 0 is recomputed as rides minus one, floored at 0. Three rides give
            // 2 transfers.
            if (r.transfers == 0)
                r.transfers = (r.steps.count { it.kind != "walk" } - 1).coerceAtLeast(0)
            // Likewise, a walk total of 0 becomes the sum of the walking steps' minutes.
            if (r.walk == 0)
                r.walk = r.steps.filter { it.kind == "walk" }.sumOf { it.min }
        }
        return r
    }

    // ── 2. 시각 계산 (지금 기준) ────────────────────────────────

    /**
     * 각 구간의 출발/도착 시각과 타는 구간의 대기를 계산한다.
     * @param nowMin 현재 시각 (HH*60+MM)
     */
    fun fillTimes(r: Route, nowMin: Int) {
        // Minutes since midnight. Parsing has no date, so the start time is assumed to be today.
        var t = toMin(r.startTime) ?: nowMin
        for (s in r.steps) {
            // 다음 차 시각이 있으면 그때까지 대기 — 2시간 이내만 반영
            val nxt = toMin(s.next)
            // The clock waits for a departure no more than 2 minutes before t and under 120
            // minutes after it. With t=600, a departure at 610 sets t to 610, one at 598 leaves t
            // at 600, and one at 730 is ignored.
            if (nxt != null && nxt >= t - 2 && nxt - t < 120) t = maxOf(t, nxt)
            s.depart = fmt(t)
            s.arrive = fmt(t + s.min)
            // Each step starts where the previous one ended, so the times chain through the whole
            // route.
            t += s.min
            // eta is measured from nowMin, not from the chained time t.
            s.eta = when (s.kind) {
                "subway", "train" -> toMin(s.next)?.let { m ->
                    val w = m - nowMin
                    when {
                        // Departures in the past or more than two hours away show nothing.
                        w !in 0..120 -> ""
                        w == 0 -> "곧 출발"
                        else -> "${w}분 뒤 출발"
                    }
                } ?: ""
                "bus" -> s.buses.firstOrNull()?.substringAfter(" ")?.let(::busEta) ?: ""
                else -> ""
            }
        }
        // The header arrival takes priority. The last step's computed arrival is used only when
        // the header had none.
        if (r.arrive.isEmpty() && r.steps.isNotEmpty()) {
            r.arrive = r.steps.last().arrive
        }
    }

    /** "곧 도착" / "3분" / "3분 (2정류장 전)" → "곧 도착" / "3분 뒤 도착" / "3분 뒤 도착 (2정류장 전)" */
    fun busEta(e: String): String {
        // "3분 (2정류장 전)" becomes "3분 뒤 도착 (2정류장 전)", while "곧 도착" is kept unchanged.
        val base = e.substringBefore(" (").trim()
        val stops = e.substringAfter(" (", "").let { if (it.isNotEmpty()) " ($it" else "" }
        return (if (base.startsWith("곧")) base else "$base 뒤 도착") + stops
    }

    /** min 오름차순(동률이면 환승 적은 순)으로 후보 인덱스 n개 */
    fun pickFastest(min: List<Int>, transfers: List<Int>, n: Int = 3): List<Int> =
        min.indices.sortedWith(compareBy({ min[it] }, { transfers.getOrElse(it) { 0 } }))
            .take(n)

    // ── 3. 텍스트 포맷 ──────────────────────────────────────────

    fun stepLine(s: Step): String = when (s.kind) {
        "walk" -> "🚶 ${s.to.ifEmpty { "다음 곳" }}까지 걸어서 ${s.min}분${
            if (s.dist.isNotEmpty()) " (${s.dist})" else ""}"
        "bus" -> "🚌 ${s.line} · ${s.from} 승차 → ${s.stops}정거장 → ${s.to} 하차"
        else -> "🚇 ${s.line}${if (s.express) "(급행)" else ""} · ${s.from} 승차${
            if (s.dir.isNotEmpty()) " (${s.dir})" else ""} → ${s.stops}개 역 → ${s.to} 하차"
    }

    /**
     * Empty parts are dropped before joining, for example "08:00→08:12 · 12분 · 강남행".
     */
    fun stepSub(s: Step): String = listOf(
        if (s.depart.isNotEmpty()) "${s.depart}→${s.arrive}" else null,
        if (s.kind != "walk" && s.min > 0) "${s.min}분" else null,
        s.head.takeIf { it.isNotEmpty() },
        s.fast.takeIf { it.isNotEmpty() }?.replace(":", ""),
        s.door.takeIf { it.isNotEmpty() }?.let { "내리는 문 $it" },
    ).filterNotNull().joinToString(" · ")

    /** 한 경로를 사람이 읽기 좋은 여러 줄 텍스트로 */
    fun brief(r: Route): String {
        // Without a label the route is headed "경로".
        val head = "${r.label.ifEmpty { "경로" }} ${r.min}분 · ${r.arrive} 도착 · " +
            "환승 ${r.transfers}회 · 도보 ${r.walk}분 · ${r.fare} · ${r.summary()}"
        return buildString {
            appendLine(head)
            for (s in r.steps) {
                // Each step is indented two spaces, and its brackets appear even when stepSub is
                // empty.
                append("  ").append(stepLine(s)).append(" [").append(stepSub(s)).append("]")
                if (s.eta.isNotEmpty()) append(" 지금: ").append(s.eta)
                appendLine()
            }
        }
    }

    // ── 4. 지도 URL ─────────────────────────────────────────────

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
        .replace("+", "%20")   // 공백은 %20으로

    /**
     * Projects degrees onto spherical Mercator coordinates. Longitude 180 gives x = 2.003750834E7,
     * and latitude 0 gives y = 0 because tan(π/4) = 1.
     */
    fun mercator(lat: Double, lng: Double): Pair<Double, Double> {
        val d = 180.0
        val x = lng * 2.003750834E7 / d
        val y = Math.log(Math.tan((90 + lat) * Math.PI / 360)) / 0.017453292519943295 * 2.003750834E7 / d
        return x to y
    }

    /** 네이버 지도 대중교통 길찾기 URL */
    fun naverUrl(a: Place, b: Place): String {
        val (ax, ay) = mercator(a.lat, a.lng)
        val (bx, by) = mercator(b.lat, b.lng)
        // Coordinates are written with two decimal places, and names are percent-encoded with
        // spaces as %20.
        return String.format(
            "https://map.naver.com/p/directions/%.2f,%.2f,%s,,/%.2f,%.2f,%s,,/-/transit",
            ax, ay, enc(a.name), bx, by, enc(b.name))
    }

    /** 카카오맵 길찾기 URL */
    fun kakaoUrl(a: Place, b: Place): String =
        "https://map.kakao.com/link/from/${enc(a.name)},${a.lat},${a.lng}/" +
            "to/${enc(b.name)},${b.lat},${b.lng}"

    /** 역 좌표 조회용 쿼리 — 출구/지하철N호선/괄호/XX번승강장 제거 */
    fun geoQuery(name: String): String = name
        .replace(Regex("\\d+번\\s*출구.*\$"), "")
        .replace(Regex("^지하철\\d호선"), "")
        .replace(Regex("\\(.*?\\)"), "")
        .replace(Regex("\\d+번승강장"), "")
        .trim().let { if (it.contains(".")) it.substringBefore(".") else it }

    // ── 5. 노선 색 ──────────────────────────────────────────────

    fun color(s: Step): String {
        // Walking steps are always gray.
        if (s.kind == "walk") return "#9AA0A6"
        val line = s.line
        // Keys are tried in insertion order, and a line name starting with any key takes that
        // color, whatever the step kind.
        LINE_COLORS.entries.firstOrNull { line.startsWith(it.key) }?.let { return it.value }
        return when {
            // Bus type prefixes pick the color. Any other bus gets the same blue as "간선", and any
            // other ride gets the orange default.
            s.kind == "bus" && line.startsWith("간선") -> "#3D5BAB"
            s.kind == "bus" && line.startsWith("지선") -> "#5BB025"
            s.kind == "bus" && (line.startsWith("광역") || line.startsWith("직행")) -> "#E60012"
            s.kind == "bus" && line.startsWith("마을") -> "#53B332"
            s.kind == "bus" -> "#3D5BAB"
            else -> "#FF6B4A"
        }
    }

    /**
     * linkedMapOf keeps insertion order, which sets the order in which color looks up prefixes.
     */
    val LINE_COLORS = linkedMapOf(
        "1호선" to "#0052A4", "2호선" to "#00A84D", "3호선" to "#EF7C1C",
        "4호선" to "#00A5DE", "5호선" to "#996CAC", "6호선" to "#CD7C2F",
        "7호선" to "#747F00", "8호선" to "#E6186C", "9호선" to "#BDB092",
        "신분당" to "#D4003B", "수인분당" to "#F5A200", "경의중앙" to "#77C4A3",
        "공항철도" to "#0090D2", "경춘" to "#0C8E72", "우이신설" to "#B0CE18",
        "신림" to "#6789CA", "서해" to "#8FC31F", "GTX" to "#9A6292",
        "김포골드" to "#A17800", "인천1" to "#7CA8D5", "인천2" to "#ED8B00",
    )
}
