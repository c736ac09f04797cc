/*
 * Stores a shop's profile and booking ledger as JSON text under fixed keys in the storage returned
 * by sp, reading each back fresh on every call and falling back to an empty object or array when
 * it fails to parse. Bookings are changed by reading the whole array, editing it, then passing it
 * to saveBookings, which also notifies CallGuideSync when callOn holds. why checks a requested
 * date and time in a fixed order: parseable date, not past, not a closed weekday, inside opening
 * hours, then capacity. The capacity check counts overlapping "ok" or "req" bookings, with
 * durations taken from the profile's menu text.
 */
package com.dalvodex.kimchi

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Shop {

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

    fun getPRESETS(): List<Preset> = PRESETS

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

    private val DAY = SimpleDateFormat("yyyy-MM-dd", Locale.KOREA)

    private val WEEK = listOf("일", "월", "화", "수", "목", "금", "토")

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

}
