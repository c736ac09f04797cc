/*
 * Builds short unprompted notices from Seoul-time hour and weekday rules: a weekday-morning
 * commute line (rain chance, fine dust, bus), an evening holiday-eve line, airport waits before a
 * watched flight, travel alerts and next-day trip weather taken from calendar events, and Saturday
 * festivals. Every notice goes through once(), which keys on "p|key|date" in the caller's seen
 * set. A notice therefore appears at most once per day, and a builder that returns null or throws
 * leaves no key, so it can be tried again on a later call. kst() and today() supply the clock, and
 * tests can pin it through testNow.
 */
package com.dalvodex.kimchi.tools.data

import android.content.Context
import com.dalvodex.kimchi.Device
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Taste
import com.dalvodex.kimchi.tr
import com.dalvodex.kimchi.tools.transit.MyPlaces
import java.util.Calendar
import java.util.TimeZone

/**
 * 대화 없이도 킴치가 먼저 건네는 한 줄 알림들.
 *
 * * 조건에 안 맞는 날은 조용하다. 같은 건은 하루 한 번만 말한다(seen).
 * * 어디서 온 말인지 출처를 밝힌다.
 */
object Proactive {

    /** 지금 시각에 맞는 알림 문장들을 모은다. 이미 낸 것은 seen으로 거른다. */
    fun run(ctx: Context, seen: MutableSet<String>): List<String> {
        // The current time is read once, and the hour and weekday come from it; the tomorrow-based
        // blocks below call kst() again and shift that copy.
        val now = kst()
        val h = now.get(Calendar.HOUR_OF_DAY)
        // DAY_OF_WEEK runs SUNDAY=1 to SATURDAY=7, so MONDAY..FRIDAY is the range 2..6.
        val dow = now.get(Calendar.DAY_OF_WEEK)   // 2=월 .. 7=토
        val today = today(now)
        val out = mutableListOf<String>()

        if (dow in Calendar.MONDAY..Calendar.FRIDAY && h in 6..8) once(seen, today, out, "commute") {
            // 날씨와 미세먼지는 집 기준이다. 집이 없을 때만 지금 위치로 물러난다.
            val home = MyPlaces.get(ctx, "home")
            // With no saved home, the lookup is made with an empty name. A null result drops the
            // whole commute line for now, without marking it seen.
            val w = PublicKr.weather(ctx, home?.name.orEmpty()) ?: return@once null
            // The rain chance comes from the weather text's second line. For example, "비 확률 60%"
            // gives 60; a missing match gives 0, so rain is not mentioned.
            val pop = Regex("""비 확률 (\d+)%""").find(w.lines().getOrNull(1).orEmpty())
                ?.groupValues?.get(1)?.toIntOrNull() ?: 0
            // For coordinates, home comes first and the device location second; if neither exists
            // there is no commute line.
            val fix = home?.let { it.lat to it.lng } ?: Device.location(ctx) ?: return@once null
            val loc = PublicKr.region(ctx, fix.first, fix.second)
            val air = loc?.first?.let {
                runCatching {
                    // The city key is the first two characters of the region's first part. Any
                    // failure just leaves air null.
                    KimchiData.get("weather", mapOf("city" to it.take(2))).optJSONArray("rows")?.optJSONObject(0)
                }.getOrNull()
            }
            val bad = setOf("나쁨", "매우 나쁨")
            // A bad PM2.5 grade wins over PM10; a grade outside the two bad values counts as no
            // dust.
            val dust = air?.optString("pm25_grade")?.takeIf { it in bad } ?: air?.optString("pm10_grade")?.takeIf { it in bad }
            // The bus line is only asked for when a home is saved.
            val bus = home?.let {
                PublicKr.bus(ctx, "집", true)?.let { PublicKr.busLine(it, 3) }
            }
            // Text is built only if at least one part applies. For example, pop 70, dust "매우 나쁨"
            // and no bus give the rain and very-bad dust parts joined by " · ", then the weather
            // source in brackets.
            if (pop >= 50 || dust != null || bus != null) buildString {
                if (pop >= 50) append("\u2614 ${tr(ctx, R.string.t_pa_rain, pop)}")
                if (dust != null) { if (isNotEmpty()) append(" \u00b7 "); append("\ud83d\ude37 ${tr(ctx, R.string.t_pa_dust,
                    tr(ctx, if (dust == "매우 나쁨") R.string.t_pa_grade_vbad else R.string.t_pa_grade_bad))}") }
                if (bus != null) { if (isNotEmpty()) append(" \u00b7 "); append("\ud83d\ude8c ${tr(ctx, R.string.t_pa_bus, bus)}") }
                append(" (${tr(ctx, R.string.t_pa_src_weather)}")
                // The bus source is added to the weather source only when a bus part was shown.
                if (bus != null) append("\u00b7${tr(ctx, R.string.t_pa_src_bus)}")
                append(")")
            } else null
        }

        if (h in 18..21) once(seen, today, out, "holiday-eve") {
            // 내일 날짜를 묻는다. 오늘 날짜를 물으면 '오늘이 공휴일인가'가 된다.
            val d = kst()
            d.add(Calendar.DAY_OF_MONTH, 1)
            val date = today(d)
            // This asks for the first holiday from tomorrow onward. That row may be a later
            // holiday, so its date must equal tomorrow exactly.
            val hd = KimchiData.get("holidays", mapOf("from" to date, "limit" to "1"))
                .optJSONArray("rows")?.optJSONObject(0) ?: return@once null
            if (hd.optString("date") != date) null
            else "\ud83d\udcc5 ${tr(ctx, R.string.t_pa_holiday, hd.optString("name"))}"
        }

        // DataWatch에 걸린 오늘 비행편 — 출발 3~5시간 전에만 공항을 본다.
        DataWatch.all(ctx).filter { it.optString("what") == "flight" && it.optString("date") == today }.forEach { w ->
            val dep = w.optLong("dep_at", 0)
            // dep_at is compared with epoch seconds, so lead is the number of seconds until
            // departure.
            val lead = dep - System.currentTimeMillis() / 1000
            // Only a lead of 3 to 5 hours passes. A departure 4 hours away gives lead 14400, and
            // 14400/3600 = 4 is the hour count in the text.
            if (dep <= 0 || lead !in (3L * 3600)..(5L * 3600)) return@forEach
            // The key carries the flight's q value, so each watched flight gets its own daily
            // notice.
            once(seen, today, out, "airport-" + w.optString("q")) {
                val o = KimchiData.get("airport", emptyMap())
                val rows = o.optJSONArray("rows")
                // 가장 오래 기다리는 한 곳의 대기를 말한다.
                val worst = (0 until (rows?.length() ?: 0)).map { rows!!.getJSONObject(it) }.maxByOrNull { it.optInt("wait_min") }
                val parking = o.optJSONArray("parking")
                // Free spaces are summed across all parking rows and printed with thousands
                // separators.
                val free = (0 until (parking?.length() ?: 0)).sumOf { parking!!.getJSONObject(it).optInt("free") }
                "\ud83d\udec2 ${tr(ctx, R.string.t_pa_airport, w.optString("q"), (lead / 3600).toInt(), worst?.optInt("wait_min")
                    ?.toString() ?: "?", worst?.optString("terminal") ?: "?", worst?.optString("gate") ?: "?",
                    "%,d".format(free))}"
            }
        }

        // 캘린더 일정에서 여행을 찾는다. 권한 안내 문구가 오면 건너뛴다.
        val events = runCatching { Device.events(ctx, 30) }.getOrDefault("")
        if (!events.startsWith("캘린더 권한")) {
            // 여행지는 하루 한 번 취향으로 적어 둔다.
            trips(events).forEach { t ->
                val k = "p|taste-${t.place}|$today"
                if (k !in seen) {
                    seen.add(k)
                    runCatching { Taste.note(ctx, "travel", t.place, false, "calendar") }
                }
            }
            // 해외는 나라별 여행경보를 본다.
            trips(events).filter { it.country != null }.forEach { t ->
                once(seen, today, out, "travel-${t.country}") {
                    // The key is per country, so two Japanese cities in the calendar lead to one
                    // alert per day.
                    val rows = KimchiData.get("travel", mapOf("country" to t.country!!)).optJSONArray("rows")
                    val top = (0 until (rows?.length() ?: 0)).map { rows!!.getJSONObject(it) }.maxByOrNull { it.optInt("level") }
                    // 2단계 이상만 말한다.
                    top?.takeIf { it.optInt("level") >= 2 }?.let {
                        "\ud83e\uddf3 " + tr(ctx, R.string.t_pa_travel, t.place, t.country!!, it.optInt("level"),
                            it.optString("level_name"), it.optString("remark").take(40))
                    }
                }
            }
            // 저녁엔 내일 일정에 잡힌 국내 여행지의 날씨를 본다.
            if (h in 18..21) {
                val tm = kst()
                tm.add(Calendar.DAY_OF_MONTH, 1)
                // A line is kept if it holds tomorrow as yyyy-MM-dd or starts with tomorrow as
                // MM/dd.
                val scope = events.lines().filter {
                    it.contains(today(tm)) ||
                        it.startsWith("%02d/%02d".format(tm.get(Calendar.MONTH) + 1, tm.get(Calendar.DAY_OF_MONTH)))
                }.joinToString("\n")
                trips(scope).filter { it.country == null }.forEach { t ->
                    once(seen, today, out, "trip-weather-${t.place}") {
                        val w = PublicKr.weather(ctx, t.place) ?: return@once null
                        // 셋째 줄이 없으면 첫 줄을 쓴다.
                        "\ud83e\uddf3 " + tr(ctx, R.string.t_pa_trip_weather, t.place,
                            w.lines().getOrNull(2)?.substringAfter(": ") ?: w.lines().first())
                    }
                }
            }
        }

        if (dow == Calendar.SATURDAY && h in 9..11) once(seen, today, out, "festival") {
            // GPS가 없으면 집 위치를 쓴다.
            val fix = Device.location(ctx) ?: MyPlaces.get(ctx, "home")?.let { it.lat to it.lng } ?: return@once null
            val area = (PublicKr.region(ctx, fix.first, fix.second)?.first ?: return@once null)
                .replace(Regex("(특별시|광역시|특별자치시|특별자치도|도)$"), "")
            val rows = KimchiData.get("festival", mapOf("area" to area)).optJSONArray("rows") ?: return@once null
            (0 until rows.length()).map { rows.getJSONObject(it) }
                .filter { it.optString("start_d") <= today.replace("-", "") }   // 오늘까지 시작한 것
                .take(3)
                .takeIf { it.isNotEmpty() }?.let {
                    "\ud83c\udfaa " + tr(ctx, R.string.t_pa_festival, area, it.joinToString(", ") { r -> r.optString("title") })
                }
        }
        // Notices appear in block order: commute, holiday, airport, travel, trip weather,
        // festival.
        return out
    }

    /** 한 번 떴던 조언은 '그 날' 다시 안 뜬다. 날이 바뀌면 다시 한 번. */
    private fun once(seen: MutableSet<String>, today: String, out: MutableList<String>, key: String, build: () -> String?) {
        val k = "p|$key|$today"
        if (k in seen) return
        // A throw or a null result returns without marking the key.
        val s = runCatching(build).getOrNull() ?: return    // null = 보여줄 게 없다 — 표시하지 않고 다음에 다시 묻는다.
        seen.add(k); out += s
    }

    // ── '지금' 고정 ─────────────────────────────────────────────────────────────
    // 테스트용. 값이 있으면 kst()가 실제 시계 대신 이 시각을 쓴다.
    @Volatile var testNow: java.util.Calendar? = null

    /**
     * Cloning keeps the add() calls made by callers from changing testNow.
     */
    internal fun kst(): Calendar =
        (testNow?.clone() as? java.util.Calendar) ?: Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"))

    /**
     * Calendar months start at 0, hence the +1.
     */
    internal fun today(c: Calendar = kst()) =
        "%04d-%02d-%02d".format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))

    // ── 여행 단서 ──────────────────────────────────────────────────────────────

    val ABROAD = mapOf(
        "일본" to "일본", "도쿄" to "일본", "오사카" to "일본", "후쿠오카" to "일본", "삿포로" to "일본",
        "오키나와" to "일본", "교토" to "일본", "나고야" to "일본",
        "태국" to "태국", "방콕" to "태국", "푸켓" to "태국", "치앙마이" to "태국", "파타야" to "태국",
        "베트남" to "베트남", "다낭" to "베트남", "나트랑" to "베트남", "하노이" to "베트남",
        "호치민" to "베트남", "푸꾸옥" to "베트남", "필리핀" to "필리핀", "세부" to "필리핀",
        "보라카이" to "필리핀", "마닐라" to "필리핀", "보홀" to "필리핀", "대만" to "대만", "타이베이" to "대만",
        "홍콩" to "홍콩",
        "마카오" to "마카오",
        "중국" to "중국", "상하이" to "중국", "베이징" to "중국", "칭다오" to "중국",
        "싱가포르" to "싱가포르",
        "말레이시아" to "말레이시아", "코타키나발루" to "말레이시아", "쿠알라룸푸르" to "말레이시아",
        "인도네시아" to "인도네시아", "발리" to "인도네시아",
        "괌" to "미국", "사이판" to "미국", "하와이" to "미국", "미국" to "미국", "뉴욕" to "미국", "LA" to "미국",
        "프랑스" to "프랑스", "파리" to "프랑스",
        "이탈리아" to "이탈리아", "로마" to "이탈리아",
        "스페인" to "스페인", "바르셀로나" to "스페인",
        "영국" to "영국", "런던" to "영국",
        "튀르키예" to "튀르키예", "터키" to "튀르키예", "이스탄불" to "튀르키예",
        "호주" to "호주", "시드니" to "호주",
        "캐나다" to "캐나다", "몽골" to "몽골", "이집트" to "이집트",
    )
    /** 국내 여행지 — 여행경보가 아니라 날씨로 본다. */
    val DOMESTIC = listOf("제주", "부산", "강릉", "속초", "여수", "경주", "전주", "포항",
        "통영", "거제", "남해", "가평", "양양", "춘천", "대구", "광주", "대전", "울산", "인천")
    /**
     * A null country marks a domestic destination.
     */
    data class Trip(val place: String, val country: String?)

    /** 일정 텍스트에서 여행 맥락 말(여행·출장·공항 등)이 있는 줄만 골라 장소를 건진다.
     *  해외 지명이 없는 줄은 국내 지역명을 찾는다. */
    fun trips(events: String): List<Trip> {
        val lines = events.lines().filter {
            it.contains(Regex("여행|출장|휴가|항공|비행|숙소|호텔|리조트|공항|✈"))
        }
        return lines.flatMap { line ->
            val ab = ABROAD.entries.filter { line.contains(it.key) }.map { Trip(it.key, it.value) }
            // Domestic names are searched only when no abroad name matched on that line.
            ab.ifEmpty { DOMESTIC.filter { line.contains(it) }.map { Trip(it, null) } }
        }.distinctBy { it.place }
    }
}
