/*
 * Shop holds the fixed settings for a shop booking assistant. These are the preference entry
 * names, a date format, weekday labels and an instruction text for handling phone call records. It
 * also holds a catalogue of business presets and two patterns that sort incoming texts into
 * booking-related or unrelated ones. Everything lives in one Kotlin object, built once on first
 * access and shared by every caller.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.content.SharedPreferences
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Being an object, its lists and compiled patterns are created once, the first time any member is
 * touched.
 */
object Shop {
    /**
     * These three strings name separate entries in the same preference file, so renaming one
     * leaves data saved under the old name unread.
     */
    private const val KEY = "shop_profile"
    private const val BOOK = "shop_bookings"
    private const val TALK = "shop_talks"

    /**
     * Each use gets its own formatter, which writes a four-digit year, two-digit month and
     * two-digit day joined by hyphens.
     * The zero-padded pattern makes string order match date order, which board relies on when it
     * compares dates as strings.
     */
    private val DAY: SimpleDateFormat get() = SimpleDateFormat("yyyy-MM-dd", Locale.KOREA)

    /**
     * The order runs from Sunday to Saturday, so index 0 is Sunday and index 6 is Saturday.
     * Index 0 is Sunday, matching Calendar.DAY_OF_WEEK minus one; a Monday gives 2, index 1, "월".
     * prompt indexes this list directly with the result of weekday(today), so its order fixes
     * which label each index gets.
     */
    val WEEK = listOf("일", "월", "화", "수", "목", "금", "토")

    /**
     * Every call opens the same private file by name, and Android hands back one cached instance
     * per name, so repeated calls see the same data.
     */
    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    /**
     * The raw string has no trimIndent, so its leading newline and indentation are part of the
     * text. It says the input is a call record, and the agreed date, time, menu, party size and
     * name are copied from it. If nothing was settled, intent is ask or other and reply is left
     * empty.
     */
    private const val CALL_RULE = """
            - 지금 입력은 문자가 아니라 가게 AI 가 받은 전화 통화 기록이다. 통화에서 손님과 정한 예약을 그대로 옮긴다(손님이 확인한 날짜·시각·메뉴·인원·성함).
            - reply 는 통화가 끝난 뒤 손님에게 보낼 확인 문자다. 통화에서 예약이 정해지지 않았으면(문의만 했거나 중간에 끊김) intent 는 ask 또는 other 로 하고 reply 는 빈칸으로 둔다."""

    /**
     * Items hold one menu per line, some without minutes or price. Overnight types use 1440
     * minutes, which is 24 × 60, one whole day. Entries given six arguments rely on Preset's
     * default for the last one.
     */
    val PRESETS = listOf(
        // group, title, minutes, staff, items(한 줄에 메뉴 하나), label, escalate
        Preset("미용·뷰티", "미용실", 30, 1, "컷트 30분 20000원\n펌 120분 80000원\n염색 90분 70000원",
            "시술 종류"),
        Preset("미용·뷰티", "바버샵", 40, 1, "컷트 40분 25000원\n면도 20분 15000원",
            "시술 종류"),
        Preset("미용·뷰티", "네일", 60, 1, "젤네일 60분 50000원\n젤 제거 30분 10000원\n패디 70분 60000원",
            "시술 종류"),
        Preset("미용·뷰티", "속눈썹·왁싱", 60, 1, "속눈썹 연장 90분 60000원\n속눈썹 펌 60분 40000원\n왁싱 30분 30000원",
            "시술 종류"),
        Preset("미용·뷰티", "피부관리", 60, 1, "기본 관리 60분 60000원\n스페셜 관리 90분 100000원",
            "관리 종류"),
        Preset("미용·뷰티", "마사지·스파", 60, 2, "전신 60분 70000원\n전신 90분 100000원\n발 40분 40000원",
            "코스·인원", true),
        Preset("미용·뷰티", "반영구·타투", 120, 1, "눈썹 반영구 120분 200000원\n리터치 60분 50000원",
            "시술 종류"),
        Preset("미용·뷰티", "메이크업", 60, 1, "메이크업 60분 80000원\n헤어·메이크업 90분 130000원",
            "행사 종류"),

        Preset("음식점", "식당", 30, 4, "", "인원", true),
        Preset("음식점", "고깃집·회식", 30, 4, "", "인원·룸 여부", true),
        Preset("음식점", "일식·오마카세", 120, 1, "런치 오마카세 90분 60000원\n디너 오마카세 120분 120000원",
            "인원·코스", true),
        Preset("음식점", "카페·디저트", 30, 4, "", "인원", true),
        Preset("음식점", "술집·바", 30, 4, "", "인원", true),
        Preset("음식점", "케이크·주문 제작", 30, 3, "레터링 케이크 1호 35000원\n레터링 케이크 2호 45000원",
            "크기·문구·찾는 시각"),
        Preset("음식점", "단체·도시락", 60, 2, "도시락 9000원\n단체 뷔페 1인 15000원",
            "수량·받는 곳", true),

        Preset("병원·건강", "의원·내과", 15, 2, "진료 15분", "증상"),
        Preset("병원·건강", "치과", 30, 2, "검진 30분\n스케일링 30분\n치료 60분", "증상·치료 내용"),
        Preset("병원·건강", "한의원", 30, 2, "진료·침 30분\n추나 30분", "증상"),
        Preset("병원·건강", "피부과·성형", 30, 2, "상담 30분\n시술 60분", "상담·시술 종류"),
        Preset("병원·건강", "동물병원", 20, 2, "진료 20분\n예방접종 15분\n건강검진 60분", "동물 종류·증상"),
        Preset("병원·건강", "심리상담", 50, 1, "개인 상담 50분 80000원", "상담 내용"),
        Preset("병원·건강", "약국·검진", 15, 2, "", "용건"),

        Preset("운동·레슨", "필라테스·요가", 50, 6, "그룹 수업 50분\n개인 레슨 50분 70000원", "수업 종류", true),
        Preset("운동·레슨", "헬스·PT", 50, 1, "PT 50분 60000원\n체험 PT 50분 30000원", "운동 목적"),
        Preset("운동·레슨", "골프·스크린", 60, 4, "스크린 18홀 120분\n레슨 30분 40000원", "인원·종류", true),
        Preset("운동·레슨", "수영·테니스", 50, 4, "개인 레슨 50분 60000원", "레슨 종류", true),
        Preset("운동·레슨", "학원·과외", 60, 1, "상담 30분\n체험 수업 60분", "학년·과목"),
        Preset("운동·레슨", "음악·댄스 레슨", 60, 1, "개인 레슨 60분 50000원", "악기·종목"),
        Preset("운동·레슨", "공방·원데이 클래스", 120, 6, "원데이 클래스 120분 45000원", "인원", true),

        Preset("숙박·공간", "펜션·민박", 1440, 1, "", "인원·박 수", true),
        Preset("숙박·공간", "캠핑·글램핑", 1440, 4, "", "인원·박 수", true),
        Preset("숙박·공간", "파티룸·공간 대여", 60, 1, "2시간 60000원\n4시간 100000원", "인원·쓰는 시간", true),
        Preset("숙박·공간", "스터디룸·회의실", 60, 3, "4인실 60분 8000원\n8인실 60분 15000원", "인원·쓰는 시간", true),
        Preset("숙박·공간", "연습실·스튜디오 대여", 60, 2, "연습실 60분 10000원", "인원·쓰는 시간", true),
        Preset("숙박·공간", "노래방·방탈출·키즈카페", 60, 3, "", "인원", true),

        Preset("생활 서비스", "사진·스튜디오", 60, 1, "프로필 촬영 60분 150000원\n증명사진 20분 20000원\n가족사진 60분 200000원", "촬영 종류"),
        Preset("생활 서비스", "카센터·정비", 60, 2, "엔진오일 30분\n타이어 교체 60분\n점검 30분", "차종·수리 내용"),
        Preset("생활 서비스", "세차·디테일링", 60, 2, "손세차 60분 40000원\n실내 클리닝 120분 100000원", "차종"),
        Preset("생활 서비스", "반려동물 미용", 120, 2, "소형견 미용 120분 50000원\n목욕 60분 30000원", "견종·몸무게"),
        Preset("생활 서비스", "반려동물 호텔·유치원", 1440, 6, "", "견종·맡기는 기간"),
        Preset("생활 서비스", "청소·이사", 240, 1, "", "주소·평수"),
        Preset("생활 서비스", "수리·설치", 60, 2, "", "고장 내용·주소"),
        Preset("생활 서비스", "세탁·수선", 30, 3, "", "맡길 옷"),
        Preset("생활 서비스", "꽃집", 30, 3, "꽃다발 30000원\n꽃바구니 50000원", "용도·찾는 시각"),
        Preset("생활 서비스", "부동산·상담", 30, 1, "", "상담 내용"),

        Preset("그 밖", "그 밖", 60, 1, "", "용건")
    )

    // 예약과 무관한 문자(인증·광고·금융·배송 알림)를 거르는 패턴
    private val NOT = Regex("인증번호|인증\\s*코드|OTP|본인확인|\\(광고\\)|\\[광고\\]|수신거부|Web발신|국제발신|승인\\s|입금|출금|결제\\s*완료|택배|배송|운송장")

    // 예약·문의로 볼 만한 문자를 고르는 패턴
    private val YES = Regex("예약|가능|자리|되나요|될까요|할 수 있|몇\\s*시|언제|오늘|내일|모레|이번\\s*주|다음\\s*주|\\d+\\s*시|\\d+\\s*명|\\d+\\s*월|취소|변경|미뤄|당겨|문의|영업|주차|가격|얼마")

    /**
     * Each add, remove or contains is atomic on its own, and add returns false for a string
     * already present. Iterating still needs a manual lock on the set.
     */
    // 지금 처리 중인 수신 키 (스레드와 워커가 같은 문자를 동시에 처리하지 않도록)
    private val running: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    /*
     * Stores a shop's profile and booking ledger as JSON text under fixed keys in the storage returned
     * by sp, reading each back fresh on every call and falling back to an empty object or array when
     * it fails to parse. Bookings are changed by reading the whole array, editing it, then passing it
     * to saveBookings, which also notifies CallGuideSync when callOn holds. why checks a requested
     * date and time in a fixed order: parseable date, not past, not a closed weekday, inside opening
     * hours, then capacity. The capacity check counts overlapping "ok" or "req" bookings, with
     * durations taken from the profile's menu text.
     */
    // ─── 프로필 ────────────────────────────────────────────────

    fun profile(ctx: Context): JSONObject =
        runCatching { JSONObject(sp(ctx).getString("shop_profile", "{}")!!) }
            .getOrDefault(JSONObject())

    fun saveProfile(ctx: Context, p: JSONObject) {
        sp(ctx).edit().putString("shop_profile", p.toString()).apply()
        // schedule runs only when the saved profile has "on" set; saving with it off schedules
        // nothing.
        if (p.optBoolean("on")) schedule(ctx)
    }

    fun on(ctx: Context): Boolean = profile(ctx).optBoolean("on")

    fun auto(ctx: Context): Boolean = profile(ctx).optBoolean("auto")

    /** 문자 자동 응대가 켜져 있으면 true — on 스위치와 별도의 sms 스위치. */
    fun smsOn(ctx: Context): Boolean {
        if (!on(ctx)) return false
        // A missing "sms" key counts as enabled, but only while "on" is true.
        return profile(ctx).optBoolean("sms", true)
    }

    // ─── 업종별 기본 설정 ─────────────────────────────────────

    /** 프리셋 묶음들, 처음 나온 순서대로. */
    val GROUPS: List<String>
        get() = PRESETS.map { it.group }.distinct()

    /** 이 업종이 속한 묶음. */
    fun groupOf(kind: String): String? = PRESETS.firstOrNull { it.kind == kind }?.group

    // ─── 주소와 오시는 길 ─────────────────────────────────────

    /** 손님에게 알려 줄 장소 한 단락 — 적힌 칸만 이어 붙이고, 둘 다 비었으면 빈 문자열. */
    fun place(p: JSONObject): String =
        listOfNotNull(
            p.optString("addr").trim().ifEmpty { null }?.let { "주소: $it" },
            p.optString("way").trim().ifEmpty { null }?.let { "오시는 길: $it" },
        ).joinToString("\n")

    // ─── 메뉴 ─────────────────────────────────────────────────

    /**
     * `이름 90분 30000원` 같은 줄들.
     */
    fun menu(text: String): List<Item> =
        text.lines().mapNotNull { line ->
            val raw = line.trim()
            if (raw.isEmpty()) return@mapNotNull null
            // For "커트 90분 30,000원" this gives min 90 and, after the commas are stripped, won
            // 30000; a missing part becomes 0.
            val min = Regex("""(\d+)\s*분""").find(raw)?.groupValues?.get(1)?.toIntOrNull() ?: 0
            val won = Regex("""(\d[\d,]*)\s*원""").find(raw)?.groupValues?.get(1)
                ?.replace(",", "")?.toIntOrNull() ?: 0
            // Deleting both patterns leaves "커트" as the name; a line made only of numbers is
            // dropped.
            val name = raw.replace(Regex("""\d+\s*분|\d[\d,]*\s*원"""), "").trim()
            if (name.isEmpty()) null else Item(name, min, won)
        }

    // ─── 예약 장부 ────────────────────────────────────────────

    fun bookings(ctx: Context): JSONArray =
        runCatching { JSONArray(sp(ctx).getString("shop_bookings", "[]")!!) }
            .getOrDefault(JSONArray())

    fun saveBookings(ctx: Context, a: JSONArray) {
        sp(ctx).edit().putString("shop_bookings", a.toString()).apply()
        // The push runs inside runCatching, so its failure never undoes the local save.
        if (callOn(ctx)) runCatching { CallGuideSync.pushAsync(ctx) }
    }

    /**
     * getJSONObject throws if any element is not an object.
     */
    fun list(a: JSONArray): List<JSONObject> = (0 until a.length()).map { a.getJSONObject(it) }

    /** 숫자만 남긴 끝 8자리 — 번호 비교용. */
    fun tail(n: String): String = n.filter { it.isDigit() }.takeLast(8)

    @Synchronized
    @Throws(JSONException::class)
    fun add(
        ctx: Context, number: String, name: String, date: String, time: String,
        people: Int, item: String, note: String, status: String,
    ): JSONObject {
        val a = bookings(ctx)
        // The id is "b" plus the current millis, and "at" records the creation time.
        val b = JSONObject()
            .put("id", "b${System.currentTimeMillis()}")
            .put("number", number)
            .put("name", name)
            .put("date", date)
            .put("time", time)
            .put("people", people)
            .put("menu", item)
            .put("note", note)
            .put("status", status)
            .put("at", System.currentTimeMillis())
        a.put(b)
        saveBookings(ctx, a)
        return b
    }

    fun setStatus(ctx: Context, id: String, status: String) {
        val a = bookings(ctx)
        // An unknown id changes nothing, but the array is still saved and pushed.
        list(a).firstOrNull { it.optString("id") == id }?.put("status", status)
        saveBookings(ctx, a)
    }

    /** 사장님이 직접 적는 예약. 같은 날짜·시각에 (번호를 적었으면 같은 번호로) 대기·확정 예약이 이미 있으면 false. */
    fun put(ctx: Context, name: String, number: String, date: String, time: String, menu: String, note: String, people: Int): Boolean {
        val n = number.filter(Char::isDigit)
        val t = mins(time)?.let { hm(it) } ?: time
        if (list(bookings(ctx)).any {
                it.optString("status") in setOf("ok", "req") && it.optString("date") == date && it.optString("time") == t
                    && (n.isEmpty() || tail(it.optString("number")) == tail(n))
            }) return false
        add(ctx, n, name, date, t, people, menu, note, "ok")
        return true
    }

    /** 이 번호로 ‘대기·확정’인 가장 가까운 예약. */
    fun openOf(all: List<JSONObject>, number: String, today: String): JSONObject? =
        all.filter {
            // Comparing only the last 8 digits makes "010-1234-5678" and "+82 10-1234-5678" match.
            // Plain string comparison works on dates because yyyy-MM-dd sorts in calendar order,
            // and date plus time picks the earliest booking.
            tail(it.optString("number")) == tail(number)
                && it.optString("status") in setOf("ok", "req")
                && it.optString("date") >= today
        }.minByOrNull { it.optString("date") + it.optString("time") }

    // ─── 빈자리 계산 ──────────────────────────────────────────

    /**
     * "9:30" gives 570; anything not matching H:MM or HH:MM gives null.
     */
    fun mins(hm: String): Int? = Regex("""^(\d{1,2}):(\d{2})$""").find(hm.trim())
        ?.let { it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }

    /**
     * 570 becomes "09:30".
     */
    fun hm(m: Int): String = "%02d:%02d".format(m / 60, m % 60)

    /** "yyyy-MM-dd" 의 요일 인덱스(0=일) — 해석할 수 없으면 null. */
    fun weekday(date: String): Int? = runCatching {
        // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 lines up with WEEK, where index 0 is 일.
        Calendar.getInstance().apply { time = DAY.parse(date)!! }
            .get(Calendar.DAY_OF_WEEK) - 1
    }.getOrNull()

    /** 이 일의 소요 — 메뉴에서 찾은 분, 못 찾으면 슬롯. */
    fun duration(p: JSONObject, item: String): Int {
        // The name may contain the item or the item may contain the name. A blank item never
        // matches, and a matched entry with 0 minutes also falls back to slot.
        val found = menu(p.optString("menu")).firstOrNull { item.isNotBlank() && (it.name.contains(item) || item.contains(it.name)) }
        return found?.min?.takeIf { it > 0 } ?: p.optInt("slot", 60)
    }

    /**
     * 왜 안 되는가 — 안 되면 사장님 말로 한 줄, 되면 null.
     *
     * skipId: 이 id의 예약은 겹침 계산에서 뺀다.
     */
    fun why(
        p: JSONObject,
        all: List<JSONObject>,
        date: String,
        time: String,
        item: String,
        people: Int,
        today: String,
        nowMin: Int,
        skipId: String = "",
    ): String? {
        val w = weekday(date) ?: return "날짜를 알 수 없음"
        if (date < today) return "지난 시각"
        // On today, an unparseable time is read as 0 and so reported as past rather than unknown.
        if (date == today && (mins(time) ?: 0) <= nowMin) return "지난 시각"

        val closed = p.optString("closed")
        // closed is free text, so "토,일" closes both Saturday and Sunday.
        if (closed.contains(WEEK[w])) return "휴무일(${WEEK[w]}요일)"

        // 하루 이상 걸리는 일은 닫는 시각을 넘겨도 된다.
        val open = mins(p.optString("open", "10:00")) ?: 600
        val close = mins(p.optString("close", "20:00")) ?: 1200
        val start = mins(time) ?: return "시각을 알 수 없음"
        val len = duration(p, item)
        // With open 600 and close 1200, a 90-minute job at 19:00 ends at 1230 and is rejected.
        // Jobs of 1440 minutes or more skip the closing check.
        if (start < open || (start + len.coerceAtMost(1440) > close && len < 1440)) {
            return "영업시간(${hm(open)}~${hm(close)}) 밖"
        }

        val cap = p.optInt("cap", 1).coerceAtLeast(1)
        // Half-open overlap: an existing 10:00 booking of 60 minutes (600–660) does not clash with
        // a new 11:00 start, since 660 < 660 is false. Bookings with unparseable times are never
        // counted.
        val busy = all.count { b ->
            b.optString("date") == date
                && b.optString("status") in setOf("ok", "req")
                && b.optString("id") != skipId
                && mins(b.optString("time")).let { t ->
                    t != null && start < t + duration(p, b.optString("menu")) && t < start + len
                }
        }
        // With cap 2, a third overlapping request is refused.
        if (busy >= cap) return "예약이 찼음"
        return null
    }

    /*
     * Runs a shop's text-message booking helper. It picks bookable time slots, decides whether to
     * answer an incoming message, keeps per-number conversation history in preferences, and builds and
     * reads back the instruction text for an AI model. History is one JSON object stored under
     * "shop_talks" and keyed by tail(number): talks reads it, talkOf and talking read one entry, and
     * say and forget rewrite the whole object. Shop settings come from the JSONObject p, with defaults
     * such as open 10:00, close 20:00 and a 60-minute slot.
     */
    /** 영업시간 안의 예약 가능한 시각 중 near 에 가까운 i 개를 골라 시간순으로 돌려준다 */
    fun free(p: JSONObject, all: List<JSONObject>, date: String, item: String, people: Int, today: String, nowMin: Int, near: String, i: Int, skipId: String): List<String> {
        // The fallback 600 is 10:00 counted in minutes, which matches the default string, so a bad
        // value behaves like the default.
        val open = mins(p.optString("open", "10:00")) ?: 600
        val close = mins(p.optString("close", "20:00")) ?: 1200
        // Clamping keeps generateSequence moving forward: a slot of 0 becomes 10, so the sequence
        // yields at most one candidate per 10 minutes.
        val slot = p.optInt("slot", 60).coerceIn(10, 240)
        // If near cannot be read, the distance is measured from opening time, so the earliest free
        // slots win.
        val want = mins(near) ?: open
        // With 600, 1200 and a slot of 60, the candidates are 10:00 through 19:00, and close
        // itself is excluded. Only slots where why returns null survive. For near "14:20" (want
        // 860), 14:00 is 20 away and 15:00 is 40 away. sortedBy is stable, so on a tie the earlier
        // slot wins. take(i) keeps the closest ones, and the final sorted() puts them in time
        // order, because zero-padded HH:mm strings sort like times.
        return generateSequence(open) { it + slot }.takeWhile { it < close }
            .map { "%02d:%02d".format(it / 60, it % 60) }
            .filter { why(p, all, date, it, item, people, today, nowMin, skipId) == null }
            .sortedBy { abs(it.take(2).toInt() * 60 + it.takeLast(2).toInt() - want) }
            .take(i).sorted().toList()
    }

    /**
     * Only digits and '+' are kept before matching, so "010-1234-5678" is tested as "01012345678".
     */
    fun isMobile(n: String) = Regex("^(\\+?82)?0?1[016789]\\d{7,8}$").matches(n.filter { it.isDigit() || it == '+' })

    /** 거절 문구가 없고, 휴대폰 번호에서 왔고, 대화 중이거나 예약 의사가 보이면 응답한다 */
    fun wants(body: String, from: String, talking: Boolean): Boolean =
        !NOT.containsMatchIn(body) && isMobile(from) && (talking || YES.containsMatchIn(body))

    // 번호별 대화 기록. 읽을 수 없으면 빈 기록으로 본다.
    fun talks(ctx: Context): JSONObject = runCatching {
        JSONObject(sp(ctx).getString("shop_talks", "{}"))
    }.getOrDefault(JSONObject())

    /**
     * The key must be tail(number), the same key say and forget use. An unknown number gives a
     * fresh empty array.
     */
    fun talkOf(ctx: Context, number: String): JSONArray =
        talks(ctx).optJSONArray(tail(number)) ?: JSONArray()

    // 마지막 말이 48시간 안이면 이어지는 대화로 본다.
    fun talking(ctx: Context, number: String): Boolean {
        val a = talkOf(ctx, number)
        // 172800000 is 48 × 3600 × 1000 ms. A last entry without "at" reads as 0, so it counts as
        // an old conversation.
        return a.length() > 0 && System.currentTimeMillis() - a.getJSONObject(a.length() - 1).optLong("at") < 172800000L
    }

    /**
     * The whole history object is read, changed and written back. apply() stores it
     * asynchronously.
     */
    fun forget(ctx: Context, number: String) {
        val o = talks(ctx)
        o.remove(tail(number))
        sp(ctx).edit().putString("shop_talks", o.toString()).apply()
    }

    // 대화 한 줄을 덧붙이고 번호마다 최근 30개만 남긴다.
    fun say(ctx: Context, number: String, who: String, text: String) {
        val o = talks(ctx)
        val a = o.optJSONArray(tail(number)) ?: JSONArray()
        a.put(JSONObject().put("who", who).put("text", text).put("at", System.currentTimeMillis()))
        // put appends, so index 0 is the oldest line. With 31 entries, one is dropped.
        while (a.length() > 30) a.remove(0)
        // The array is put back because a new one is created when the number has no history yet.
        o.put(tail(number), a)
        sp(ctx).edit().putString("shop_talks", o.toString()).apply()
    }

    /** 프리셋 업종이면 그 설정을, 아니면 업종 이름으로 인원을 물을지 정한다 */
    fun needsPeople(p: JSONObject): Boolean {
        // Only an exact kind match selects a preset. A matching preset's own flag decides, even if
        // the kind text would also match the regex below.
        val preset = PRESETS.firstOrNull { it.kind == p.optString("kind") }
        return if (preset != null) preset.people
        else Regex("식당|카페|공방|클래스|펜션|숙박").containsMatchIn(p.optString("kind"))
    }

    /** 가게 정보와 이 손님의 현재 예약을 담아 AI 에게 줄 지시문을 만든다 */
    fun prompt(p: JSONObject, all: List<JSONObject>, number: String, today: String, nowHm: String, tone: String = ""): String {
        val wd = weekday(today)?.let { WEEK[it] } ?: ""
        // When current is null, the booking line falls back to the literal default below.
        val current = openOf(all, number, today)
        val name = p.optString("name", "가게")
        val kind = p.optString("kind", "가게")
        val openHm = p.optString("open", "10:00")
        val closeHm = p.optString("close", "20:00")
        val closed = p.optString("closed").ifBlank { "없음" }
        val slot = p.optInt("slot", 60)
        // Newlines become " / " so the menu stays on one prompt line and does not break the common
        // indentation that trimIndent strips.
        val menuText = p.optString("menu").ifBlank { "(따로 없음)" }.replace("\n", " / ")
        val addr = p.optString("addr").ifBlank { "(없음)" }
        val way = p.optString("way").ifBlank { "(없음)" }
        val rules = p.optString("rules").ifBlank { "(없음)" }
        // Produces date, time, menu, people count, then status in parentheses, all separated by
        // spaces.
        val booked = current?.let {
            it.optString("date") + " " + it.optString("time") + " " + it.optString("menu") + " " + it.optInt("people") + "명 (" + it.optString("status") + ")"
        } ?: "없음"
        // Menu is added to the required fields only when menu() yields more than one entry. An
        // empty or single-entry menu is never asked about.
        val askMenu = if (menu(p.optString("menu")).size > 1) ", 메뉴" else ""
        val askPeople = if (needsPeople(p)) ", 인원" else ""
        // askPeople and noPeople come from the same check, so exactly one of them adds text.
        val noPeople = if (needsPeople(p)) "" else "\uc774 \uac00\uac8c\ub294 \uc778\uc6d0\uc744 \ubb3b\uc9c0 \uc54a\ub294\ub2e4(\ud55c \uc0ac\ub78c\uc73c\ub85c \ubcf8\ub2e4). "
        // Each continuation line of tone is prefixed with the same 14 spaces, so no line drops
        // below the body's indentation and trimIndent still removes it evenly.
        val toneNote = if (tone.isEmpty()) " \uc774\ubaa8\ud2f0\ucf58 \uc5c6\uc774."
        else " \uc0ac\uc7a5\ub2d8\uc774 \ud3c9\uc18c \uc4f0\ub294 \ub9fa\uc74c\ub9d0\u00b7\uc774\ubaa8\ud2f0\ucf58 \uc2b5\uad00\uc740 \ub530\ub974\ub418 \uacf5\uc190\ud568\uc740 \uc9c0\ud0a8\ub2e4.\n              " +
            tone.replace("\n", "\n              ")
        // Every prompt line starts with a newline plus 12 spaces. trimIndent then drops the blank
        // first and last lines and that shared indent. The requested single JSON object is what
        // parse reads back.
        return ("\n            \ub108\ub294 '" + name + "'(" + kind +
            ")\uc758 \ubb38\uc790 \uc608\uc57d \ub2f4\ub2f9\uc774\ub2e4. \uc190\ub2d8 \ubb38\uc790\ub97c \uc77d\uace0 \uc544\ub798 JSON \ud55c \uac1c\ub9cc \ucd9c\ub825\ud55c\ub2e4. \ub2e4\ub978 \uae00\uc740 \uc4f0\uc9c0 \uc54a\ub294\ub2e4.\n            \uc624\ub298: " +
            today + "(" + wd + "\uc694\uc77c) \uc9c0\uae08 " + nowHm + "\n            \uc601\uc5c5: " + openHm + "~" +
            closeHm + ", \ud734\ubb34: " + closed + ", \uc608\uc57d \uac04\uaca9 " + slot +
            "\ubd84\n            \uba54\ub274\u00b7\uc11c\ube44\uc2a4: " + menuText + "\n            \uc8fc\uc18c: " +
            addr + " / \uc624\ub294 \ubc29\ubc95: " + way + "\n            \uc548\ub0b4 \uc0ac\ud56d: " +
            rules + "\n            \uc774 \uc190\ub2d8\uc758 \uc9c0\uae08 \uc608\uc57d: " + booked +
            "\n            \ucd9c\ub825 \ud615\uc2dd: {\"intent\":\"book|change|cancel|ask|other\",\"date\":\"yyyy-MM-dd\",\"time\":\"HH:mm\",\"people\":\uc22b\uc790,\"menu\":\"\uba54\ub274 \uc774\ub984\",\"name\":\"\uc190\ub2d8 \uc774\ub984\",\"missing\":\"\ubaa8\uc790\ub780 \uac83 \ud55c \uac00\uc9c0 \ub610\ub294 \ube48\uce78\",\"reply\":\"\uc190\ub2d8\uc5d0\uac8c \ubcf4\ub0bc \ubb38\uc790\"}\n            \uaddc\uce59:\n            - \ub0a0\uc9dc\u00b7\uc2dc\uac01\uc740 \uc190\ub2d8 \ub9d0\uc5d0\uc11c \uc815\ud655\ud788 \uc62e\uae34\ub2e4(\"\ub0b4\uc77c 2\uc2dc\"=\uc624\ud6c4 2\uc2dc\ub85c \ubcf4\uace0 14:00, \uc601\uc5c5\uc2dc\uac04 \ubc16\uc774 \ub418\ub294 \ucabd\uc740 \uace0\ub974\uc9c0 \uc54a\ub294\ub2e4). \uc190\ub2d8\uc774 \ub9d0\ud558\uc9c0 \uc54a\uc740 \uac12\uc740 \uc9c0\uc5b4\ub0b4\uc9c0 \ub9d0\uace0 \ube48\uce78(\"\" \ub610\ub294 0)\uc73c\ub85c \ub454\ub2e4.\n            - \uc608\uc57d\uc5d0 \uaf2d \ud544\uc694\ud55c \uac83: \ub0a0\uc9dc, \uc2dc\uac01" +
            askMenu + askPeople + ". " + noPeople +
            "\ud558\ub098\ub77c\ub3c4 \ubaa8\uc790\ub77c\uba74 intent \ub294 \uadf8\ub300\ub85c \ub450\uace0 missing \uc5d0 \uc801\uace0, reply \ub294 \uadf8\uac83 \ud558\ub098\ub9cc \ubb3b\ub294\ub2e4.\n            - \ube48 \uc2dc\uac04\uc778\uc9c0\ub294 \ub124\uac00 \ud310\ub2e8\ud558\uc9c0 \uc54a\ub294\ub2e4(\uac00\uac8c \uc2dc\uc2a4\ud15c\uc774 \ud655\uc778\ud55c\ub2e4). reply \uc5d0\ub294 \"\ud655\uc778\ud574 \ubcf4\uaca0\uc2b5\ub2c8\ub2e4\" \uac19\uc740 \ub9d0 \ub300\uc2e0, \uc608\uc57d\uc774 \ub41c\ub2e4\uace0 \uac00\uc815\ud55c \ud655\uc815 \ubb38\uad6c\ub97c \uc4f4\ub2e4: \ub0a0\uc9dc(\uc694\uc77c)\u00b7\uc2dc\uac01\u00b7\uba54\ub274\u00b7\uc778\uc6d0\uc744 \ub123\uace0 \ud55c\ub450 \ubb38\uc7a5.\n            - \uac00\uaca9\u00b7\uc8fc\ucc28\u00b7\uc704\uce58\u00b7\uc601\uc5c5\uc2dc\uac04 \uc9c8\ubb38(ask)\uc740 \uc704 \uc815\ubcf4\ub85c\ub9cc \ub2f5\ud55c\ub2e4. \uc815\ubcf4\uc5d0 \uc5c6\uc73c\uba74 \"\ud655\uc778 \ud6c4 \ub2e4\uc2dc \uc5f0\ub77d\ub4dc\ub9ac\uaca0\uc2b5\ub2c8\ub2e4\"\ub77c\uace0 \ud55c\ub2e4. \ud560\uc778\u00b7\ud658\ubd88\u00b7\uc608\uc57d\uae08 \uac19\uc740 \uc57d\uc18d\uc744 \uc9c0\uc5b4\ub0b4\uc9c0 \uc54a\ub294\ub2e4.\n            - \ub9d0\ud22c: \uacf5\uc190\ud55c \uc874\ub313\ub9d0, \uc9e7\uac8c. \uac00\uac8c \uc774\ub984\uc73c\ub85c \uc778\uc0ac\ud558\uc9c0 \uc54a\uace0 \ubc14\ub85c \uc6a9\uac74." +
            toneNote +
            "\n            - \"\uc81c\uc77c \ub2a6\uc740(\uc774\ub978) \uc2dc\uac04\uc774 \uc5b8\uc81c\uc608\uc694\"\ucc98\ub7fc \uac00\ub2a5\ud55c \uc2dc\uac04\uc744 \ubb3c\uc73c\uba74 \uc601\uc5c5\uc2dc\uac04\uacfc \uba54\ub274 \uc18c\uc694 \uc2dc\uac04\uc73c\ub85c \uacc4\uc0b0\ud574 \uc2dc\uac01\uc744 \ub9d0\ud55c\ub2e4(\uc608: 20:00 \ub9c8\uac10, \ucee4\ud2b8 30\ubd84\uc774\uba74 \ub9c8\uc9c0\ub9c9 \uc608\uc57d\uc740 19:30). \uba54\ub274\ub97c \ubaa8\ub974\uba74 \uac00\uc7a5 \uc9e7\uc740 \uba54\ub274 \uae30\uc900\uc73c\ub85c \ub9d0\ud558\uace0 \uba54\ub274\ub97c \ubb3b\ub294\ub2e4. \uc190\ub2d8\uc774 \"\uadf8 \uc2dc\uac04\uc73c\ub85c\"\ub77c\uace0 \ud558\uba74 \ubc29\uae08 \uc548\ub0b4\ud55c \uc2dc\uac01\uc774\ub2e4.\n            - \uc608\uc57d\uacfc \uc0c1\uad00\uc5c6\ub294 \ubb38\uc790(other)\ub294 reply \ub97c \ube48\uce78\uc73c\ub85c \ub454\ub2e4.\n        ").trimIndent()
    }

    /** AI 출력에서 첫 '{' 부터 마지막 '}' 까지를 JSON 으로 읽는다. 실패하면 null */
    fun parse(out: String): Ask? = runCatching {
        // Text around the object is ignored, so a reply with the object inside a code fence still
        // parses. With no '{', indexOf gives -1, substring throws, and runCatching turns that into
        // null.
        val o = JSONObject(out.substring(out.indexOf('{'), out.lastIndexOf('}') + 1))
        // Absent fields become "other" for intent, 0 for people and empty strings for the rest.
        // Only reply is trimmed.
        Ask(o.optString("intent", "other"), o.optString("date"), o.optString("time"), o.optInt("people", 0), o.optString("menu"), o.optString("name"), o.optString("missing"), o.optString("reply").trim())
    }.getOrNull()

    /*
     * Turns a request read by a model (an Ask) into a Decision for one shop, using the shop settings p
     * and the existing bookings. It handles cancellations, checks a requested date and time, offers
     * nearby free times when a request is refused, and otherwise confirms a new booking or a change.
     * dayWord and timeWord turn stored values into Korean phrases for the replies. fullSlots scans the
     * coming days for slots that cannot be booked.
     */
    /** "yyyy-MM-dd" 를 "M월 d일(요일)" 로 바꾼다. 읽지 못하면 받은 값을 그대로 돌려준다. */
    internal fun dayWord(date: String): String = runCatching {
        val c = Calendar.getInstance()
        c.time = DAY.parse(date)!!
        "${c.get(Calendar.MONTH) + 1}월 ${c.get(Calendar.DAY_OF_MONTH)}일(${WEEK[c.get(Calendar.DAY_OF_WEEK) - 1]})"
    }.getOrDefault(date)

    /** "HH:mm" 을 "오전/오후 h시 m분" 으로 바꾼다. 읽지 못하면 받은 값을 그대로 돌려준다. */
    internal fun timeWord(t: String): String = mins(t)?.let { m ->
        val half = if (m < 720) "오전" else "오후"
        // For 13:05, m=785 is at least 720, so 오후, and 785/60%12=1 gives "오후 1시 5분"; for 00:00, h
        // becomes 12, giving "오전 12시".
        val h = (m / 60 % 12).let { if (it != 0) it else 12 }
        val min = m % 60
        "$half ${h}시" + (if (min > 0) " ${min}분" else "")
    } ?: t

    /** 모델이 읽은 요청(a)을 가게 설정과 기존 예약에 맞춰 확정한다. */
    fun decide(p: JSONObject, all: List<JSONObject>, number: String, a: Ask,
               today: String, nowMin: Int): Decision {
        // The caller's existing booking is looked up once and shared by the cancel and change
        // paths.
        val open = openOf(all, number, today)

        when (a.intent) {
            "ask" -> return Decision(a.reply, "none")
            "other" -> return Decision("", "none")
            "cancel" -> {
                if (open == null) return Decision("예약 내역을 찾지 못했습니다. 예약하신 날짜와 성함을 알려 주시겠어요?", "none")
                val w = dayWord(open.optString("date")) + " " + timeWord(open.optString("time"))
                return Decision(
                    "$w 예약을 취소해 드렸습니다. 다음에 또 찾아 주세요.",
                    act = "cancel", bookingId = open.optString("id")
                )
            }
        }
        // 사람 수가 필요 없는 가게인데 인원을 되묻는다면 — 날짜·시간만 잡혔으면 묻지 않고 잡는다.
        var missing = a.missing
        if (!needsPeople(p) && Regex("인원|몇\\s*분|몇\\s*명").containsMatchIn(missing)
            && a.date.isNotBlank() && a.time.isNotBlank()) missing = ""

        if (missing.isBlank() && a.date.isNotBlank() && a.time.isNotBlank()) {
            // For a change, the existing booking's id is passed as skip to why and free; every
            // other intent passes an empty string.
            val skip = if (a.intent == "change") open?.optString("id") ?: "" else ""
            val bad = why(p, all, a.date, a.time, a.menu, a.people, today, nowMin, skip)
            if (bad != null) {
                val near = free(p, all, a.date, a.menu, a.people, today, nowMin, a.time, 3, skip)
                // The reason from why is matched by its prefix, and any reason not listed is
                // worded as fully booked.
                val what = when {
                    bad.startsWith("휴무") -> dayWord(a.date) + "은 쉬는 날입니다."
                    bad.startsWith("영업시간") -> "그 시간은 영업시간이 아닙니다."
                    bad == "지난 시각" -> "이미 지난 시간입니다."
                    else -> "죄송합니다. ${dayWord(a.date)} ${timeWord(a.time)}은 예약이 찼습니다."
                }
                val alt = if (near.isEmpty()) " 다른 날짜를 알려 주시겠어요?"
                          else " 같은 날 ${near.joinToString(", ", transform = ::timeWord)}는 가능합니다. 어떠세요?"
                return Decision("$what$alt", "none", why = bad)
            }
            // The model's reply is replaced when it is blank or when the headcount question was
            // dropped above, since that reply would still ask for it.
            var reply = if (a.reply.isBlank() || missing != a.missing)
                "${dayWord(a.date)} ${timeWord(a.time)}${if (a.menu.isBlank()) "" else " ${a.menu}"} 예약되었습니다. 감사합니다."
            else a.reply
            // 주소가 비어 있으면 "\u0000" 과 비교해 항상 위치 안내를 붙인다.
            var note = place(p).takeIf {
                it.isNotEmpty() && !reply.contains(p.optString("addr").trim().ifEmpty { "\u0000" })
            }
            // A change returns without the location note that a new booking gets.
            if (a.intent == "change" && open != null)
                return Decision(reply, "change", a.date, a.time, open.optString("id"))
            return Decision(reply + (note?.let { "\n$it" } ?: ""), "book", a.date, a.time)
        }
        val reply = a.reply.ifBlank { "원하시는 날짜와 시간을 알려 주시겠어요?" }
        // why records the missing text as the model reported it, not the cleared value.
        return Decision(reply, "none", why = "모자람: ${a.missing}")
    }

    /** 가게가 켜져 있고 전화받기("call")가 꺼져 있지 않을 때만 true. */
    fun callOn(ctx: Context): Boolean = on(ctx) && profile(ctx).optBoolean("call", true)

    /** 오늘부터 days 일 동안 날짜마다 찬 시간대를 모은다. 찬 시간대가 없는 날은 빠진다. */
    fun fullSlots(p: JSONObject, all: List<JSONObject>, today: String, nowMin: Int,
                  days: Int = 7): List<Pair<String, List<String>>> {
        // If the open or close time is absent or unreadable, 10:00 and 20:00 are used, and slot is
        // held to 10–240 minutes.
        val openMin = mins(p.optString("open", "10:00")) ?: 600
        val closeMin = mins(p.optString("close", "20:00")) ?: 1200
        val slot = p.optInt("slot", 60).coerceIn(10, 240)
        // An unreadable today falls back to the current time, and each later day adds 86,400,000
        // ms.
        val start = runCatching { DAY.parse(today)!!.time }.getOrDefault(System.currentTimeMillis())
        return (0 until days).map { DAY.format(Date(it * 86400000L + start)) }.mapNotNull { d ->
            val full = generateSequence(openMin) { it + slot }
                .takeWhile { it < closeMin }
                .map { "%02d:%02d".format(it / 60, it % 60) }
                .filter { why(p, all, d, it, "", 1, today, nowMin, "") != null }
                .toList()
            if (full.isEmpty()) null else d to full
        }
    }

    /*
     * Turns a shop profile and its booking list into the script the shop AI follows on booking calls,
     * and handles a finished call. onCall starts a background thread that runs handleCall, which
     * renders the transcript with callText, asks the model for an intent, parses it, decides an action
     * and writes it to the booking ledger. onCall then either sends the confirmation SMS, leaves a
     * draft card, or just logs, and finally saves the chat and posts a notification.
     */
    // 가게 예약 장부와 전화 예약 처리.
    // 전화로 예약을 잡을 때 가게 AI 에게 통째로 줄 연기 안내 — 가게 설정에서 만든다.
    fun callInstruction(p: JSONObject, all: List<JSONObject>, today: String, nowMin: Int): String {
        val ln = "\n"
        val name = CallGuide.scrub(p.optString("name").ifBlank { "가게" })
        // The fields asked for depend on the profile. A menu with two or more entries and a people
        // requirement give "날짜, 시각, 메뉴, 인원, 성함". A single-entry menu without people gives "날짜, 시각,
        // 성함".
        val got = "날짜" + ", " + "시각" + (if (Shop.menu(p.optString("menu")).size > 1) ", " + "메뉴" else "") +
                (if (Shop.needsPeople(p)) ", " + "인원" else "") + ", " + "성함"
        // Each full day becomes a bullet line with its times. Its leading spaces are trimmed away
        // later when the template is trimmed line by line.
        val full = Shop.fullSlots(p, all, today, nowMin).joinToString(ln, transform = CallInstructionFull)
        val kind = CallGuide.scrub(p.optString("kind", "가게"))
        // Defaults apply only when the key is absent, so a stored empty string is shown as empty.
        val openTime = p.optString("open", "10:00")
        val closeTime = p.optString("close", "20:00")
        val off = p.optString("closed")
        val slot = p.optInt("slot", 60)
        val menu = p.optString("menu")
        val addr = p.optString("addr")
        val way = p.optString("way")
        val rules = p.optString("rules")
        // After interpolation every line is trimmed and blank lines are dropped. Source
        // indentation and an empty interpolated value never leave gaps in the instruction.
        return """
[가게 예약 전화 — 아래 내용이 위의 개인 응대보다 먼저다]
이 번호로 온 전화는 '$name'($kind) 예약 전화로 받는다. 첫마디는 "안녕하세요, ${name}입니다. 예약 도와드릴까요?"로 한다.
- 오늘은 ${dayWord(today)}이다. 영업 $openTime~$closeTime, 쉬는 날: ${off.ifBlank { "없음" }}, 예약은 ${slot}분 간격.
- 메뉴·서비스: ${(menu.ifBlank { "(따로 없음)" }).replace("\n", " / ").let { CallGuide.scrub(it) }}
- 주소: ${addr.ifBlank { "(없음)" }.let { CallGuide.scrubKeepAddress(it) }} / 오는 방법: ${way.ifBlank { "(없음)" }.let { CallGuide.scrubKeepAddress(it) }}. 손님이 위치·오는 길을 물으면 이대로 알려 준다.
- 안내 사항: ${rules.ifBlank { "(없음)" }.let { CallGuide.scrub(it) }}
- 예약에 받을 것: $got. 한 번에 하나씩 묻고, 다 받으면 "○월 ○일 ○요일 ○시 … 맞으시죠?"라고 복창해 확인받는다.
- 이미 찬 시간(받지 않는다):
${full.ifBlank { "  · 없음" }}
- 찬 시간·쉬는 날·영업시간 밖이면 안 된다고 하고 같은 날 가까운 다른 시간을 권한다.
- 확인받으면 "예약 접수해 드렸습니다. 확인 문자 보내 드릴게요."라고 한다. 변경·취소도 받는다(성함과 원래 예약 날짜를 받는다).
- 할인·환불·예약금 같은 약속은 하지 않는다. 위에 없는 것을 물으면 "사장님께 확인 후 연락드리겠습니다"라고 한다.
- 예약과 상관없는 전화(택배·영업 등)는 위의 개인 응대대로 받는다.
""".trim().lines().map { it.trim() }.filter { it.isNotBlank() }.joinToString(ln)
    }

    // 통화 기록(요약 + 발화 줄)을 AI 에게 줄 글로 만든다. 빈 발화는 뺀다.
    fun callText(summary: String, lines: List<Pair<Boolean, String>>): String {
        val head = if (summary.isNotBlank()) "요약: $summary\n" else ""
        // A true flag marks the shop AI's line (speaker_0, as AiTel reads the transcript) and false
        // marks the caller's line. A blank summary omits the summary line entirely.
        return "[가게 AI 가 받은 전화 통화 기록]\n" + head + lines.filter { it.second.isNotBlank() }
            .joinToString("\n", transform = CallTextLine)
    }

    // 통화 기록을 AI 에게 보내 예약 의도를 받고, 결정(예약 등록/변경/취소)을 계산해 장부에 반영한다.
    // dry 면 계산만 하고 장부는 건드리지 않는다.
    fun handleCall(ctx: Context, number: String, summary: String, lines: List<Pair<Boolean, String>>, dry: Boolean): Decision {
        val p = profile(ctx)
        val all = list(bookings(ctx))
        val today = today()
        // The whole transcript is sent as one user turn with a single input_text part.
        val turns = JSONArray().put(JSONObject().put("role", "user").put("content", JSONArray()
            .put(JSONObject().put("type", "input_text").put("text", callText(summary, lines)))))
        val agent = Agent(ctx, Store(ctx))
        // The shared booking prompt gets call-specific rules appended. These say the reply is the
        // post-call confirmation SMS and must stay empty when nothing was settled.
        val text = agent.text(
            prompt(p, all, number, today, hm(nowMin())) +
            "\n- 지금 입력은 문자가 아니라 가게 AI 가 받은 전화 통화 기록이다. 통화에서 손님과 정한 예약을 그대로 옮긴다(손님이 확인한 날짜·시각·메뉴·인원·성함).\n- reply 는 통화가 끝난 뒤 손님에게 보낼 확인 문자다. 통화에서 예약이 정해지지 않았으면(문의만 했거나 중간에 끊김) intent 는 ask 또는 other 로 하고 reply 는 빈칸으로 둔다.",
            turns)
        // An unreadable model answer yields act "none", so nothing is written.
        val ask = parse(text) ?: return Decision("", "none", note = "답을 읽지 못함")
        if (ask.intent == "ask" || ask.intent == "other") return Decision("", "none", note = "예약 없음")
        val d = decide(p, all, number, ask, today, nowMin())
        // Returning here, before the when, is what keeps dry runs from touching the ledger.
        if (dry) return d   // 결과만 — 예약 장부는 건드리지 않는다.
        // A booking is stored as "ok" when auto is on and "req" otherwise, with people clamped to
        // at least 1. A cancel is applied only when auto is on.
        when (d.act) {
            "book" -> add(ctx, number, ask.name, d.date, d.time, ask.people.coerceAtLeast(1), ask.menu, "전화", if (auto(ctx)) "ok" else "req")
            "change" -> {
                val arr = bookings(ctx)
                // If no booking has the decided id, the safe-call chain does nothing and the array
                // is saved as loaded.
                list(arr).firstOrNull { it.optString("id") == d.bookingId }
                    ?.put("date", d.date)?.put("time", d.time)?.put("reminded", false)
                saveBookings(ctx, arr)
            }
            "cancel" -> if (auto(ctx)) setStatus(ctx, d.bookingId, "cancel")
        }
        return d
    }

    // 통화가 끝났을 때. 백그라운드에서 장부에 반영하고, 자동이면 확인 문자를 바로 보내고
    // 아니면 확인 문자 초안을 카드로 남긴 뒤 알림을 띄운다.
    fun onCall(ctx: Context, from: String, summary: String, lines: List<Pair<Boolean, String>>) {
        // The application context is used because the thread can outlive the caller's context.
        val app = ctx.applicationContext
        Thread {
            // 모델이 실패하면(네트워크·파싱) 아무것도 안 한다.
            val d = runCatching { handleCall(app, from, summary, lines, dry = false) }.getOrNull() ?: return@Thread
            if (d.act == "none" && d.reply.isBlank()) return@Thread
            val st = Store(app); val msgs = st.messages()
            // Only the last four digits are shown, e.g. "01012345678" gives "손님 5678".
            val who = "손님 " + from.takeLast(4)
            val label = when (d.act) { "book" -> "전화 예약"; "change" -> "전화 예약 변경"; "cancel" -> "전화 예약 취소"; else -> "전화 예약 문의" }
            val date = if (d.date.isNotBlank()) " · " + dayWord(d.date) + " " + timeWord(d.time) else ""
            val body: String
            when {
                // Branch order matters. Sending needs auto, a mobile number and a reply. Without
                // auto the reply becomes a draft. Anything else is logged without a reply.
                auto(app) && isMobile(from) && d.reply.isNotBlank() -> {   // 자동 처리 — 회신 즉시 발송, 카드 없음(채팅 로그).
                    Sms.send(app, from, d.reply); say(app, from, "me", d.reply)
                    body = "🏪 $who $label$date · 장부에 적고 확인 문자를 보냈어요\n보냄: ${d.reply}"
                    msgs += Msg("assistant", body)
                }
                isMobile(from) && d.reply.isNotBlank() -> {   // 자동 끔 — 회신 초안 카드로.
                    // The card action carries the recipient, SMS body, decided act and booking id,
                    // so the draft can be acted on later.
                    val actions = JSONArray().put(JSONObject().put("type", "sms").put("number", from).put("to", who)
                        .put("body", d.reply).put("shop", d.act).put("booking", d.bookingId))
                    body = "🏪 $who $label$date · 장부에 적었어요. 확인 문자 초안이에요" +
                        (if (d.note.isNotBlank()) "\n(${d.note})" else "")
                    msgs += Msg("assistant", body, actions)
                }
                else -> {   // 접수(확인 문자 회신 없음) — 카드 없이 로그만.
                    body = "🏪 $who $label$date · 장부에 적었어요" + (if (d.note.isNotBlank()) " (${d.note})" else "")
                    msgs += Msg("assistant", body)
                }
            }
            st.saveMessages(msgs)
            // The notification shows the decided date and time, or else the first 60 characters of
            // the reply.
            SmsChat.notify(app, "🏪 $label · $who", if (d.date.isNotBlank()) "${d.date} ${d.time}" else d.reply.take(60))
        }.start()
    }

    /*
     * Keeps a shop's bookings and SMS replies: it builds a day-grouped booking board, picks and words
     * next-day reminders, and handles incoming texts. onIncoming logs a customer text, drops a repeat,
     * then starts process twice with one key: at once on a thread, and again from a ShopWorker delayed
     * 25 seconds. process uses a stored list of done keys and the in-memory running set, so only one
     * of those runs answers. It either sends an automatic reply or saves a reply draft into Store
     * messages, then posts a notification.
     */
    fun board(ctx: Context): String {
        // Only "ok" (confirmed) and "req" (not yet confirmed) bookings are shown; other statuses
        // are left out.
        val active = list(bookings(ctx)).filter { it.optString("status") in setOf("ok", "req") }
        val today = today()
        val tomorrow = dayPlus(1)

        // 조건에 맞는 예약을 날짜·시간 순으로 최대 12줄까지 보여준다
        fun rows(list: List<JSONObject>, pick: (JSONObject) -> Boolean, withDate: Boolean): String =
            list.filter(pick).sortedBy { it.optString("date") + it.optString("time") }.take(12).joinToString("\n") {
                "· " + (if (withDate) it.optString("date").substring(5) + " " else "") + line(it) +
                    (if (it.optString("note") == "전화") " · 📞" else "") +
                    (if (it.optString("status") == "req") " · 확정 전" else "")
            }

        val t = rows(active, { it.optString("date") == today }, false)
        val n = rows(active, { it.optString("date") == tomorrow }, false)
        // A plain string comparison finds every date after tomorrow, which works only because of
        // the fixed yyyy-MM-dd format.
        val l = rows(active, { it.optString("date") > tomorrow }, true)
        // A section with no bookings still prints its heading, followed by "· 예약 없음".
        return listOf("오늘" to t, "내일" to n, "그 뒤" to l).joinToString("\n\n", transform = BoardLine)
    }

    /**
     * Only confirmed bookings on the given day that lack the reminded flag are returned, so the
     * caller must set that flag after sending.
     */
    fun dueReminders(all: List<JSONObject>, tomorrow: String): List<JSONObject> =
        all.filter { it.optString("status") == "ok" && it.optString("date") == tomorrow && !it.optBoolean("reminded") }

    fun remindText(p: JSONObject, b: JSONObject): String =
        "[${p.optString("name").ifBlank { "예약 안내" }}] 내일 ${timeWord(b.optString("time"))} 예약 안내드립니다." +
            (if (b.optString("menu").isNotBlank()) " (${b.optString("menu")})" else "") +
            " 변경·취소는 이 번호로 문자 주세요."

    /**
     * The day count is widened to Long before it is multiplied, so large offsets do not overflow
     * Int.
     */
    fun dayPlus(days: Int): String = DAY.format(Date(System.currentTimeMillis() + days * 86400000L))

    fun today(): String = DAY.format(Date())

    // 자정부터 지난 분
    fun nowMin(): Int {
        val now = Calendar.getInstance()
        // At 14:30 this gives 14*60+30 = 870.
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
    }

    fun line(b: JSONObject): String {
        val time = b.optString("time")
        // A booking with no name is shown by the last four digits of its number.
        val name = b.optString("name").ifBlank { "손님 ${b.optString("number").takeLast(4)}" }
        val menu = if (b.optString("menu").isNotBlank()) " · " + b.optString("menu") else ""
        // A missing people field reads as 0, so the count appears only for 2 or more.
        val people = if (b.optInt("people") > 1) " · " + b.optInt("people") + "명" else ""
        return "$time · $name$menu$people"
    }

    fun schedule(ctx: Context) {
        // KEEP leaves an existing schedule alone, so calling this again does not restart the
        // hourly timer.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("shop-remind",
            ExistingPeriodicWorkPolicy.KEEP, PeriodicWorkRequestBuilder<ShopRemindWorker>(1, TimeUnit.HOURS).build())
    }

    /**
     * Calls are serialized, so the repeat check and the logging of the text cannot interleave
     * between two arrivals.
     */
    @Synchronized
    fun onIncoming(ctx: Context, from: String, body: String) {
        val app = ctx.applicationContext
        // 같은 손님의 같은 문자가 90초 안에 다시 들어오면 무시한다
        val recent = talkOf(app, from)
        if (recent.length() > 0) {
            // Among the newest three entries, this finds the most recent one from the customer.
            val last = (recent.length() - 1).downTo(kotlin.math.max(0, recent.length() - 3)).map { recent.getJSONObject(it) }.firstOrNull { it.optString("who") == "them" }
            if (last != null && last.optString("text") == body && System.currentTimeMillis() - last.optLong("at") < 90_000) return
        }
        say(app, from, "them", body)
        // The thread and the worker share this key; it mixes the number's tail, the body hash and
        // the arrival second.
        val k = tail(from) + ":" + body.hashCode() + ":" + (System.currentTimeMillis() / 1000)
        // 바로 처리하고, 25초 뒤 워커로 한 번 더 시도한다 (같은 키는 한 번만 처리됨)
        Thread { runCatching { process(app, from, body, k) } }.start()
        // A WorkManager failure is swallowed, and the thread has already started.
        runCatching {
            WorkManager.getInstance(app).enqueue(OneTimeWorkRequestBuilder<ShopWorker>()
                .setInitialDelay(25, TimeUnit.SECONDS)
                .setInputData(workDataOf("number" to from, "body" to body, "key" to k)).build())
        }
    }

    private fun doneKeys(ctx: Context) = (sp(ctx).getString("shop_done", "") ?: "").split("|").filter { it.isNotEmpty() }

    // 수신 문자를 처리해 자동으로 답하거나 답장 초안을 남긴다. 이미 처리했거나 처리 중인 키면 false.
    fun process(ctx: Context, number: String, body: String, key: String): Boolean {
        // An empty key skips all repeat protection.
        if (key.isNotEmpty()) {
            if (doneKeys(ctx).contains(key)) return false
            // The add fails while another caller is handling the same key.
            if (!running.add(key)) return false
        }
        try {
        val d = handle(ctx, number, body, false)
        // The key is marked done only after handle returns, so a throw lets the worker retry; only
        // the newest 40 keys are kept.
        if (key.isNotEmpty()) sp(ctx).edit().putString("shop_done", (doneKeys(ctx) + key).takeLast(40).joinToString("|")).apply()
        // A blank reply means nothing is sent or drafted, but the text still counts as handled.
        if (d.reply.isBlank()) return true
        val store = Store(ctx)
        val nameLine = "손님 ${number.takeLast(4)}"
        val label = when (d.act) { "book" -> "예약"; "change" -> "예약 변경"; "cancel" -> "예약 취소"; else -> "문의" }
        // 같은 답을 30분 안에 이미 보냈다면 자동으로 다시 보내지 않는다
        val de = talkOf(ctx, number)
        val recent3 = (de.length() - 1).downTo(kotlin.math.max(0, de.length() - 4)).map { de.getJSONObject(it) }
        val dup = recent3.firstOrNull { it.optString("who") == "me" }
        // 30 * 60_000 = 1,800,000 ms, which is 30 minutes.
        val dupe = dup != null && dup.optString("text") == d.reply && System.currentTimeMillis() - dup.optLong("at") < 30 * 60_000
        // AutoLimit.take runs last, so quota is used only when auto mode is on and the reply is
        // not a repeat.
        if (auto(ctx) && !dupe && AutoLimit.take(ctx, "shop", tail(number), 8, 20, 200)) {
            Sms.send(ctx, number, d.reply)
            say(ctx, number, "me", d.reply)
            val msgs = store.messages()
            msgs.add(Msg("assistant", "🏪 $nameLine $label · 자동 답장\n받음: $body\n보냄: ${d.reply}"))
            store.saveMessages(msgs)
            // The notification shows the booking's date and time when there is one, otherwise the
            // first 60 characters of the reply.
            SmsChat.notify(ctx, "🏪 $label · $nameLine", if (d.date.isNotBlank()) "${d.date} ${d.time}" else d.reply.take(60))
            return true
        }
        // The draft keeps the action and booking id, so it can be acted on later.
        val draft = JSONObject().put("type", "sms").put("number", number).put("to", nameLine)
            .put("body", d.reply).put("shop", d.act).put("booking", d.bookingId)
        val msgs = store.messages()
        msgs.add(Msg("assistant", "🏪 $nameLine $label · 답장 초안\n받음: $body", JSONArray().put(draft)))
        store.saveMessages(msgs)
        SmsChat.notify(ctx, "🏪 $label 문자 · $nameLine", "답장 초안이 준비됐어요")
        return true
        } finally { running.remove(key) }
    }

    /*
     * Turns a customer's text messages into a booking request without any remote call. guess scans the
     * messages newest first for a date, time, party size and menu item, and decides the action from
     * the latest message. dateIn and md resolve date phrases against the given today string, and
     * timeIn resolves clock phrases against the shop's opening hours. The result is packed into an Ask
     * along with the first missing field and a follow-up question.
     */
    /** 로컬 추출기 — 날짜/시간/인원/메뉴/고객이름을 문구에서 직접 뽑는다. */
    fun guess(p: JSONObject, said: List<String>, today: String, hasBooking: Boolean): Ask {
        val last = said.lastOrNull().orEmpty()
        // The fallbacks 600 and 1200 are the default strings counted in minutes since midnight,
        // the unit timeIn compares against.
        val open = mins(p.optString("open", "10:00")) ?: 600
        val close = mins(p.optString("close", "20:00")) ?: 1200

        // 문맥용: 최근 순 전체에서 날짜/시간을 찾는다 (이전 턴에 말한 것도 인정)
        val date = said.asReversed().firstNotNullOfOrNull { dateIn(today, it).takeIf { d -> d.isNotEmpty() } }.orEmpty()
        // Each message is searched separately, so the date and the time may come from different
        // messages. A message yielding "" passes the search on to the next older one.
        val time = said.asReversed().firstNotNullOfOrNull { timeIn(open, close, it).takeIf { t -> t.isNotEmpty() } }.orEmpty()
        val people = said.asReversed().firstNotNullOfOrNull {
            // The lookahead keeps "N분 전" from counting as a party size. Number words are tried
            // only when no message has digits.
            Regex("""(\d{1,2})\s*(명|분(?!\s*전)|인)""").find(it.replace(Regex("""\d{1,2}\s*시\s*\d{1,2}\s*분"""), " "))?.groupValues?.get(1)?.toIntOrNull()
        } ?: said.asReversed().firstNotNullOfOrNull { s ->
            listOf("한" to 1, "두" to 2, "세" to 3, "네" to 4, "다섯" to 5, "여섯" to 6)
                .firstOrNull { (w, _) -> Regex(w + """\s*(명|사람)""").containsMatchIn(s) }?.second
        } ?: 0
        // Longer names are tried first, so a menu name containing a shorter one wins over it.
        val menu = menu(p.optString("menu")).map { it.name }
            .sortedByDescending { it.length }
            .let { names -> said.asReversed().firstNotNullOfOrNull { s -> names.firstOrNull { m -> s.contains(m) } } }.orEmpty()

        // Only the latest message decides the action. Cancel beats change, and change needs an
        // existing booking. A date or time from any earlier message is still enough for "book".
        val action = when {
            Regex("취소").containsMatchIn(last) -> "cancel"
            hasBooking && Regex("변경|바꿔|바꾸|미뤄|미루|당겨|옮겨").containsMatchIn(last) -> "change"
            date.isNotEmpty() || time.isNotEmpty() || Regex("예약|자리|가능|되나요|될까요").containsMatchIn(last) -> "book"
            else -> "ask"
        }
        // 고객이름 — "...입니다"/"...이에요"처럼 성명 뒤에 오는 서술만 잡는다
        val name = Regex("""([가-힣]{2,4})\s*(입니다|이에요|예요|이라고 합니다|라고 합니다)""").find(last)?.groupValues?.get(1).orEmpty()
        // 문의 — 즉답할 수 없다. 답은 안내문, 이름만 건진다.
        if (action == "ask") {
            return Ask("ask", "", "", 0, "", name, "", "문자 감사합니다. 확인 후 다시 연락드리겠습니다.")
        }
        // Cancel never asks for more. Otherwise only the first gap, in the order date, time,
        // people, is reported.
        val missing = if (action != "cancel") when {
            date.isEmpty() && time.isEmpty() -> "날짜와 시간"
            date.isEmpty() -> "날짜"
            time.isEmpty() -> "시간"
            needsPeople(p) && people == 0 -> "인원"
            else -> ""
        } else ""
        // 빠진 항목을 되묻는 답장 문구
        val reply = when (missing) {
            "" -> ""
            "날짜" -> "원하시는 날짜를 알려 주시겠어요?"
            "시간" -> "원하시는 시간을 알려 주시겠어요?"
            "인원" -> "몇 분이 오시는지 알려 주시겠어요?"
            else -> "원하시는 날짜와 시간을 알려 주시겠어요?"
        }
        return Ask(action, date, time, people, menu, name, missing, reply)
    }

    /** 문구 안의 날짜 표현 → yyyy-MM-dd (오늘/내일/모레/글피/이번주·다음주 요일/2월 28일/2/28/28일). 못 알아들으면 "" */
    private fun dateIn(today: String, s: String): String {
        // An unparsable today gives "", so the message counts as having no date.
        val base = runCatching { Calendar.getInstance().apply { time = DAY.parse(today)!! } }.getOrNull() ?: return ""
        fun plus(d: Int): String = DAY.format((base.clone() as Calendar).apply { add(Calendar.DATE, d) }.time)
        // 명시 날짜가 요일 키워드보다 우선한다.
        Regex("""(\d{1,2})\s*월\s*(\d{1,2})\s*일""").find(s)?.let { return md(base, it.groupValues[1].toInt(), it.groupValues[2].toInt()) }
        // The lookarounds keep digits next to the slash from being part of longer numbers.
        Regex("""(?<!\d)(\d{1,2})/(\d{1,2})(?!\d)""").find(s)?.let { return md(base, it.groupValues[1].toInt(), it.groupValues[2].toInt()) }
        // 상대 날짜 — 오늘/내일/모레/글피 (0~3일 뒤)
        if ("글피" in s) return plus(3)
        if ("모레" in s) return plus(2)
        if ("내일" in s) return plus(1)
        if ("오늘" in s) return plus(0)
        Regex("""([월화수목금토일])요일""").find(s)?.let { m ->
            val want = WEEK.indexOf(m.groupValues[1])
            val cur = base.get(Calendar.DAY_OF_WEEK) - 1
            // Example: today is Wednesday (cur 3) and the message says Friday (want 5), so fwd is
            // 2. With 다음주 it becomes 9. A Monday gives fwd 5 and stays 5, and the same weekday
            // gives 0, which becomes 7.
            val fwd = (want - cur + 7) % 7
            val d = if ("다음 주" in s || "다음주" in s) fwd + (if (fwd == 0 || want > cur) 7 else 0) else fwd
            return plus(d)
        }
        // 순수 "26일" — 당월 기준
        Regex("""(?<!\d)(\d{1,2})\s*일(?!\s*전)""").find(s)?.let {
            // Example: today 2024-03-20 and "5일" gives March 5. md sees that this has passed and
            // returns 2025-03-05.
            return md(base, base.get(Calendar.MONTH) + 1, it.groupValues[1].toInt())
        }
        return ""
    }

    /** 월/일 숫자 → 기준일 이후(당일 포함) 가장 가까운 그 날짜 */
    private fun md(base: Calendar, m: Int, d: Int): String {
        if (m !in 1..12 || d !in 1..31) return ""
        // 2월 30일 같은 유효하지 않은 날짜는 "" — Calendar가 조용히 3월 2일로 미루는 걸 막는다.
        val c = base.clone() as Calendar
        c.set(Calendar.MONTH, m - 1); c.set(Calendar.DATE, d)
        // Calendar is lenient, so February 30 lands in March. The month check turns that into "".
        if (c.get(Calendar.MONTH) != m - 1) return ""
        // Only dates before base move one year ahead, so today itself is kept.
        if (c.before(base)) c.add(Calendar.YEAR, 1)
        return DAY.format(c.time)
    }

    /** 문구 안의 시간 표현 → 시각 문자열. 오전/오후 표시가 없으면 영업시간으로 오후 여부를 판단한다. 못 알아들으면 "" */
    private fun timeIn(open: Int, close: Int, s: String): String {
        Regex("""(?<!\d)(\d{1,2}):(\d{2})(?!\d)""").find(s)?.let {
            val h = it.groupValues[1].toInt(); val mi = it.groupValues[2].toInt()
            // An explicit H:MM is taken as written, with no afternoon shift.
            if (h < 24 && mi < 60) { val m = h * 60 + mi; return hm(m) }
        }
        Regex("""(오전|오후|아침|낮|점심|저녁|밤)?\s*(\d{1,2})\s*시\s*(반|(\d{1,2})\s*분)?""").find(s)?.let {
            var h = it.groupValues[2].toInt()
            // 24 is accepted and wraps to 0 through h %= 24 below.
            if (h > 24) return ""
            // An absent minute group is empty, so toIntOrNull gives null and the minutes become 0.
            val mi = if (it.groupValues[3] == "반") 30 else it.groupValues[4].toIntOrNull() ?: 0
            val pm = it.groupValues[1]
            h = when (pm) {
                "점심", "낮" -> if (h < 6) h + 12 else h
                "저녁", "밤", "오후" -> if (h < 12) h + 12 else h
                "아침", "오전" -> if (h == 12) 0 else h
                else -> if (h < 12 && (h * 60 + mi) < open) (if ((h + 12) * 60 + mi < close.coerceAtLeast(open + 1)) h + 12 else h) else h
            }
            h %= 24
            return hm(h * 60 + mi)
        }
        return ""
    }

    /*
     * Turns one incoming customer text into a reply and, unless dry, a booking action. handle gathers
     * the profile, all bookings and the stored thread for the number, and sends up to eight recent
     * turns to the model. It parses the answer into an Ask, or falls back to guess when parsing yields
     * null. decide then chooses the Decision, and only after that are bookings written.
     */
    /** Bookings taken from customers' text messages. */
    /* ───────────────────────────────────────────────────── handle one text */

    data class Decision(
        val reply: String,
        val act: String,          // "book", "change" and "cancel" act on the bookings
        val date: String = "",
        val time: String = "",
        val bookingId: String = "",
        val note: String = "",
        val why: String = ""      // why the request was turned down, or what is still missing
    )

    data class Ask(
        val intent: String, val date: String, val time: String, val people: Int,
        val menu: String, val name: String, val missing: String, val reply: String)

    /** One text from a customer. Works out the reply and, unless [dry],
     *  books, moves or cancels accordingly. */
    fun handle(ctx: Context, number: String, body: String, dry: Boolean): Decision {
        val p = profile(ctx)
        val all = list(bookings(ctx))
        val now = today()

        /* The model sees the last eight turns of the thread. */
        val window = JSONArray()
        val hist = talkOf(ctx, number)
        /**
         * With 12 stored messages this reads indices 4 through 11; with eight or fewer it reads
         * them all.
         */
        for (i in maxOf(0, hist.length() - 8) until hist.length()) {
            val m = hist.getJSONObject(i)
            val theirs = m.optString("who") == "them"
            window.put(JSONObject().put("role", if (theirs) "user" else "assistant")
                .put("content", JSONArray().put(JSONObject()
                    .put("type", if (theirs) "input_text" else "output_text")
                    .put("text", m.optString("text")))))
        }
        /**
         * In a dry run, or when no history exists, the body is appended as the final user turn, so
         * the model always has a message to answer.
         */
        if (dry || window.length() == 0)
            window.put(JSONObject().put("role", "user")
                .put("content", JSONArray().put(
                    JSONObject().put("type", "input_text").put("text", body))))

        /**
         * Any exception here yields an empty string, so control falls through to guess below.
         */
        val out = if (TestFlags.noAi) ""
        else runCatching {
            val agent = Agent(ctx, Store(ctx))
            val nowHm = hm(nowMin())
            // A failure reading the tone only drops the tone and does not abort the model call.
            val tone = runCatching { SmsTone.mine(ctx) }.getOrDefault("")
            agent.text(prompt(p, all, number, now!!, nowHm, tone), window)
        }.getOrDefault("")

        /**
         * Only user turns are kept; if there are none, the list falls back to just the body.
         */
        val said = buildList {
            for (i in 0 until window.length()) {
                val m = window.getJSONObject(i)
                if (m.optString("role") == "user")
                    add(m.getJSONArray("content").getJSONObject(0).optString("text")) }
        }.ifEmpty { listOf(body) }

        var a = parse(out) ?: guess(p, said, now!!, openOf(all, number, now) != null)
        val d = decide(p, all, number, a, now!!, nowMin())

        /**
         * A booking is stored as "ok" when auto is on, otherwise as "req". A change also resets
         * reminded to false. A cancel with auto off returns before setStatus, leaving the
         * booking's status unchanged.
         */
        if (!dry) when (d.act) {
            "book" -> add(ctx, number, a.name, d.date, d.time,
                a.people.coerceAtLeast(1), a.menu, "",
                if (auto(ctx)) "ok" else "req")
            "change" -> saveBookings(ctx, bookings(ctx).also { arr ->
                list(arr).firstOrNull { it.optString("id") == d.bookingId }
                    ?.put("date", d.date)?.put("time", d.time)
                    ?.put("reminded", false) })
            "cancel" -> setStatus(ctx, d.bookingId, if (auto(ctx)) "cancel"
                else return d)
        }
        return d
    }

    data class Item(val name: String, val min: Int, val price: Int)

    data class Preset(
        val group: String, val kind: String, val slot: Int, val cap: Int,
        val menu: String, val ask: String, val people: Boolean = false)

}

/** 보드 한 줄 → "첫째\n둘째" (둘째가 비면 "예약 없음" 문구) */
private object BoardLine : (Pair<String, String>) -> CharSequence {
    /**
     * A second part that is only whitespace also gets the placeholder.
     */
    override fun invoke(it: Pair<String, String>) =
        "${it.first}\n${it.second.ifBlank { "· 예약 없음" }}"
}

/** 통화 한 턴 → "가게 AI:/손님: 발화" 줄 (true=가게 AI, false=손님) */
private object CallTextLine : (Pair<Boolean, String>) -> CharSequence {
    /**
     * The utterance is appended unchanged, so embedded newlines split the line.
     */
    override fun invoke(it: Pair<Boolean, String>) =
        "${if (it.first) "가게 AI: " else "손님: "}${it.second}"
}
