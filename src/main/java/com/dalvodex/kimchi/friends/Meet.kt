/*
 * Schedules a meeting between two paired devices by exchanging messages in a fixed order: the
 * host's start sends meet_ask, the guest's handle answers with meet_busy, the host computes free
 * slots and sends meet_offer, and the guest's choose replies with meet_ok or meet_no. Each side
 * keeps its own progress record in one SharedPreferences JSON map keyed by mid, and every step
 * re-reads, updates and writes back that record. Only busy start/end millis cross devices;
 * free-slot search, calendar reads and event creation run locally. Both sides create their own
 * calendar event once a slot is booked.
 */
package com.dalvodex.kimchi.friends

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import com.dalvodex.kimchi.Lang
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * 약속 잡기(캘린더 조율). 호스트가 양쪽 바쁜 구간으로 빈 시간 후보를 보내면 게스트가 골라 일정을 잡는다.
 * 상대에게는 바쁜 구간의 시작·끝 숫자만 오간다.
 */
object Meet {

    /**
     * Epoch-millisecond interval; overlap checks treat it as half-open, so a slot may start
     * exactly when another ends.
     */
    data class Slot(val start: Long, val end: Long)

    /* ──────────── 순수 로직(컨텍스트 무관) ──────────── */

    /**
     * [busy] 와 겹치지 않는, [minutes] 길이 빈 구간을 [from]~[to] 에서 고른다.
     * - [dayStart]~[dayEnd](시, 분 없음) 만.
     * - 서로 다른 날에서 먼저 1개씩, 그래도 모자라면 다음 슬롯을 '최소 1시간 간격'으로 채워
     *   같은 날에 쏠리지 않게. 시작 시각순으로 최대 [n].
     */
    fun freeSlots(
        busy: List<Slot>,
        from: Long,
        to: Long,
        minutes: Int,
        dayStart: Int = 10,
        dayEnd: Int = 21,
        n: Int = 3,
        tz: TimeZone = TimeZone.getDefault(),
        step: Int = 30,
    ): List<Slot> {
        /**
         * Duration is clamped to 15..720 minutes, so a 10-minute request becomes 15 minutes
         * (900000 ms).
         */
        val dur = minutes.coerceIn(15, 720) * 60_000L
        val stepMs = step * 60_000L
        val cal = Calendar.getInstance(tz)
        val out = mutableListOf<Slot>()
        /**
         * Rounds the start up to the step grid on epoch millis: with a 30-minute step, a start 7
         * minutes past a grid point moves to the next one, 23 minutes later, while an exact grid
         * point stays put.
         */
        var t = (from + stepMs - 1) / stepMs * stepMs // step 단위로 올림
        /**
         * Candidates must end by to, and collection stops at 2000 accepted slots so a long window
         * stays bounded.
         */
        while (t + dur <= to && out.size < 2000) {
            val s = t; val e = t + dur
            cal.timeInMillis = s
            // Fractional hour of the start, e.g. 20:30 gives 20.5; compared against the whole-hour
            // dayStart/dayEnd bounds.
            val sh = cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60.0
            val day = cal.get(Calendar.DAY_OF_YEAR)
            cal.timeInMillis = e
            val eh = cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60.0
            // A slot that ends at or past midnight lands on another DAY_OF_YEAR and is rejected
            // here.
            val sameDay = cal.get(Calendar.DAY_OF_YEAR) == day
            // With dayEnd 21 and 60 minutes, a 20:00 start ends at 21.0 and passes, but 20:30 ends
            // at 21.5 and fails; busy overlap uses strict comparisons, so a busy block ending
            // exactly at s does not block it.
            if (sh >= dayStart && sameDay && eh <= dayEnd && eh > sh &&
                busy.none { it.start < e && s < it.end }
            ) out.add(Slot(s, e))
            t += stepMs
        }
        // 날짜 다양화 후, 모자라면 시간 다양화(≥1시간 간격).
        val byDay = LinkedHashMap<Int, MutableList<Slot>>()
        /**
         * Groups by year*1000+dayOfYear; since out is already in ascending time order, the
         * LinkedHashMap keeps days in chronological order.
         */
        for (s in out) byDay.getOrPut(dayOf(tz, s)) { mutableListOf() }.add(s)
        val picked = mutableListOf<Slot>()
        /**
         * First pass takes the earliest slot of each distinct day until n are picked, spreading
         * picks across days.
         */
        for (bucket in byDay.values) if (picked.size < n) picked.add(bucket.first())
        for (s in out) {
            if (picked.size >= n) break
            // Second pass fills remaining places with slots at least max(duration, 1 hour) from
            // every pick: for a 30-minute meeting picked at 10:00, 10:30 is skipped and 11:00 is
            // taken.
            if (picked.none { abs(it.start - s.start) < maxOf(dur, 60 * 60_000L) })
                picked.add(s)
        }
        /**
         * Picks from both passes are re-sorted so the 1-based numbering shown to users follows
         * start time.
         */
        return picked.sortedBy { it.start }.take(n)
    }

    /**
     * Day key that stays distinct across years, e.g. the second day of a year becomes year*1000+2.
     */
    private fun dayOf(tz: TimeZone, s: Slot): Int {
        val c = Calendar.getInstance(tz).apply { timeInMillis = s.start }
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR)
    }

    // JSON 직렬화(양쪽 폰 단말 무관하게 동일 표현).
    fun slotsJson(l: List<Slot>): JSONArray =
        JSONArray(l.map { JSONObject().put("s", it.start).put("e", it.end) })

    /**
     * Missing s or e read as 0 through optLong, and entries whose end is not after start are
     * dropped; a non-object element makes getJSONObject throw.
     */
    fun slotsOf(a: JSONArray?): List<Slot> {
        if (a == null) return emptyList()
        return (0 until a.length()).map { a.getJSONObject(it) }
            .map { Slot(it.optLong("s"), it.optLong("e")) }
            .filter { it.end > it.start }
    }

    /**
     * The date part and weekday name follow loc, while the end time is always formatted with the
     * Korean locale as hour:minute in the same zone.
     */
    fun label(s: Slot, tz: TimeZone = TimeZone.getDefault(), loc: Locale = Locale.KOREA): String {
        val d = SimpleDateFormat("M/d(E) HH:mm", loc).apply { timeZone = tz }
        val h = SimpleDateFormat("HH:mm", Locale.KOREA).apply { timeZone = tz }
        return "${d.format(Date(s.start))}~${h.format(Date(s.end))}"
    }

    // 날짜/시간 파싱. "yyyy-MM-dd HH:mm" / "yyyy-MM-dd"(당일 0시). 실패 시 null.
    fun parseTime(s: String, tz: TimeZone = TimeZone.getDefault()): Long? {
        // Blank input returns null; the date-time pattern is tried before the date-only one and
        // the first successful parse wins, with leniency off so values such as month 13 are
        // rejected.
        val t = s.trim(); if (t.isEmpty()) return null
        for (p in listOf("yyyy-MM-dd HH:mm", "yyyy-MM-dd")) try {
            val f = SimpleDateFormat(p, Locale.KOREA).apply { timeZone = tz; isLenient = false }
            return f.parse(t)!!.time
        } catch (_: Throwable) {}
        // Reached only when both patterns fail to parse.
        return null
    }

    /* ──────────── 진행 상태 보관(간단 JSON) ──────────── */

    private fun sp(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    /**
     * Returns a freshly parsed copy each call, so edits to it are lost unless written back; a
     * missing or corrupt stored value yields an empty map.
     */
    fun all(ctx: Context): JSONObject =
        try { JSONObject(sp(ctx).getString("meets", "{}")!!) } catch (_: Throwable) { JSONObject() }

    /**
     * Inserts or replaces the record under its mid; above 50 records the ones with the smallest at
     * are evicted, and records without at count as 0 and go first.
     */
    private fun put(ctx: Context, m: JSONObject) {
        val a = all(ctx); a.put(m.getString("mid"), m)
        val keys = a.keys().asSequence().toList()
        if (keys.size > 50) keys.map { it to a.getJSONObject(it).optLong("at") }
            .sortedBy { it.second }.take(keys.size - 50).forEach { a.remove(it.first) }
        sp(ctx).edit().putString("meets", a.toString()).apply()
    }

    /**
     * The returned object is detached from storage; callers persist changes through put.
     */
    fun get(ctx: Context, mid: String): JSONObject? = all(ctx).optJSONObject(mid)

    /* ──────────── 캘린더 I/O(권한 필요) ──────────── */

    private fun has(ctx: Context, p: String) =
        ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    /** 내 바쁜 구간(종일/한가함 표시 제외) — Instances 로 반복 일정까지 확장. */
    fun busy(ctx: Context, from: Long, to: Long): List<Slot> {
        // Without read permission this reports no busy time at all, so the other side treats every
        // hour as free.
        if (!has(ctx, Manifest.permission.READ_CALENDAR)) return emptyList()
        // Instances takes begin and end as path segments and returns each occurrence of recurring
        // events inside that range.
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
            .appendPath(from.toString()).appendPath(to.toString()).build()
        val out = mutableListOf<Slot>()
        try {
            ctx.contentResolver.query(
                uri, arrayOf("begin", "end", "allDay", "availability"), null, null, "begin ASC"
            )?.use { c ->
                while (c.moveToNext() && out.size < 500) {
                    // Column 2 is allDay and column 3 is availability, following the projection
                    // order above.
                    if (c.getInt(2) == 1 || c.getInt(3) == CalendarContract.Instances.AVAILABILITY_FREE) continue // 종일/한가함은 바쁨 아님
                    out.add(Slot(c.getLong(0), c.getLong(1)))
                }
            }
        } catch (_: Throwable) {}
        return out
    }

    /** 슬롯을 쓰기 가능한 캘린더(기본 캘린더 우선)에 장소와 함께 생성. event id, 실패 0. */
    fun insertEvent(ctx: Context, title: String, s: Slot, place: String): Long {
        // 0 is the shared failure value; calNote and listText treat only positive ids as a created
        // event.
        if (!has(ctx, Manifest.permission.WRITE_CALENDAR)) return 0L
        var calId = -1L
        ctx.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.IS_PRIMARY,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL),
            "${CalendarContract.Calendars.VISIBLE}=1", null, null
        )?.use { c ->
            while (c.moveToNext()) {
                // Calendars below contributor access cannot take new events and are skipped.
                if (c.getInt(2) < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) continue
                // Keeps the first writable calendar, replacing it with a primary one when found;
                // the loop stops at that primary calendar.
                if (calId < 0 || c.getInt(1) == 1) calId = c.getLong(0)
                if (c.getInt(1) == 1) break
            }
        }
        if (calId < 0) return 0L
        // Start and end are absolute millis; the event time zone is the device default.
        val cv = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calId)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DTSTART, s.start)
            put(CalendarContract.Events.DTEND, s.end)
            put(CalendarContract.Events.EVENT_LOCATION, place)
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        }
        // The new event id is the last segment of the returned URI; a null URI or a parse or
        // insert failure gives 0.
        return try {
            ctx.contentResolver.insert(CalendarContract.Events.CONTENT_URI, cv)
                ?.lastPathSegment?.toLong() ?: 0L
        } catch (_: Throwable) { 0L }
    }

    /**
     * Wraps the delete so failures come back as a failed Result; on success it holds the number of
     * deleted rows.
     */
    private fun deleteEvent(ctx: Context, id: Long): Result<Int> = runCatching {
        ctx.contentResolver.delete(
            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null
        )
    }

    /* ──────────── 약속 잡기 흐름 ──────────── */

    /**
     * 호스트: 약속 잡기 시작. 상대에 meet_ask 를 보내 바쁜 구간을 요청.
     * @return 진행 id(mid). 시작은 지금+30분 이후, 끝은 시작+1시간~31일 범위로 좁힌다.
     */
    fun start(
        ctx: Context, f: Friends.Friend, title: String, minutes: Int,
        from: Long, to: Long, dayStart: Int, dayEnd: Int, place: String,
    ): String {
        val now = System.currentTimeMillis()
        // The window starts no earlier than 30 minutes from now, even when from lies in the past.
        val f0 = maxOf(from, now + 30 * 60_000L)
        // The end is forced between 1 hour and 31 days after the start: a to earlier than f0
        // becomes f0 plus one hour.
        val t0 = to.coerceIn(f0 + 60 * 60_000L, f0 + 31L * 24 * 60 * 60_000L) // 1시간~31일
        // mid is the first 12 characters of a random UUID string.
        val mid = UUID.randomUUID().toString().take(12)
        // Title is cut to 40 characters with a default when blank, minutes use the same 15..720
        // clamp as freeSlots, and ds/de are forced into 0..23 and 1..24.
        val m = JSONObject().put("mid", mid).put("fid", f.id).put("role", "host").put("state", "asking")
            .put("title", title.take(40).ifBlank { "약속" }).put("minutes", minutes.coerceIn(15, 720))
            .put("from", f0).put("to", t0).put("ds", dayStart.coerceIn(0, 23)).put("de", dayEnd.coerceIn(1, 24))
            .put("place", place.take(60)).put("at", now)
        put(ctx, m)
        // The friend receives only the mid and the time window, not the title or place.
        Friends.send(
            ctx, f, "meet_ask",
            JSONObject().put("mid", mid).put("from", f0).put("to", t0)
        )
        FriendHub.addLog(ctx, f.id, "내 김치→${f.label} 김치", tr(ctx, R.string.f_meet_asked, m.optString("title")))
        return mid
    }

    /** 상대 김치에서 온 약속 메시지(meet_ask/meet_busy/meet_offer/meet_ok/meet_no) 처리. */
    fun handle(ctx: Context, f: Friends.Friend, m: JSONObject) {
        // Messages without a mid are ignored for every kind.
        val mid = m.optString("mid"); if (mid.isEmpty()) return
        when (m.optString("kind")) {
            "meet_ask" -> {
                // When calendar sharing for this friend is "none", the reply carries a refused
                // flag instead of any busy data.
                if (Perm.get(ctx, f.id).cal == "none") {
                    Friends.send(ctx, f, "meet_busy", JSONObject().put("mid", mid).put("refused", true))
                    FriendHub.addLog(ctx, f.id, "내 김치(대신 답함)", tr(ctx, R.string.f_meet_refused_mine)); return
                }
                // The requested window is re-clamped here to at most 31 days after its start.
                val b = busy(ctx, m.optLong("from"), minOf(m.optLong("to"), m.optLong("from") + 31L * 24 * 60 * 60_000L))
                Friends.send(ctx, f, "meet_busy", JSONObject().put("mid", mid).put("busy", slotsJson(b)))
                FriendHub.addLog(ctx, f.id, "내 김치(대신 답함)", tr(ctx, R.string.f_meet_busy_sent, b.size))
            }
            "meet_busy" -> {
                val st = get(ctx, mid) ?: return
                // Accepted only by the host of this mid, from the same friend, while still asking;
                // repeated or late replies are dropped once the state moves on.
                if (st.optString("role") != "host" || st.optString("fid") != f.id || st.optString("state") != "asking") return
                if (m.optBoolean("refused")) {
                    st.put("state", "refused"); put(ctx, st)
                    FriendHub.addLog(ctx, f.id, "${f.label} 김치(답)", tr(ctx, R.string.f_meet_refused, f.label))
                    FriendHub.postToChat(ctx, tr(ctx, R.string.f_meet_refused_chat, f.label)); return
                }
                // Own busy times are read for the stored window and merged with the friend's
                // before the search.
                val myBusy = busy(ctx, st.optLong("from"), st.optLong("to"))
                val free = freeSlots(
                    myBusy + slotsOf(m.optJSONArray("busy")),
                    st.optLong("from"), st.optLong("to"), st.optInt("minutes"), st.optInt("ds"), st.optInt("de"), n = 3
                )
                // No common free slot ends the flow with state none; nothing is sent to the
                // friend.
                if (free.isEmpty()) {
                    st.put("state", "none"); put(ctx, st)
                    FriendHub.addLog(ctx, f.id, "내 김치→${f.label} 김치", tr(ctx, R.string.f_meet_none))
                    FriendHub.postToChat(ctx, tr(ctx, R.string.f_meet_none_chat, f.label)); return
                }
                // The stored slots are exactly those sent, so the 1-based index in a later meet_ok
                // refers to this list.
                st.put("state", "offered").put("slots", slotsJson(free)); put(ctx, st)
                Friends.send(
                    ctx, f, "meet_offer",
                    JSONObject().put("mid", mid).put("title", st.optString("title"))
                        .put("place", st.optString("place")).put("from_name", Friends.myName(ctx))
                        .put("slots", slotsJson(free))
                )
                // Numbers start at 1 to match the n the guest sends back.
                val lines = free.mapIndexed { i, s -> "${i + 1}) ${label(s, loc = Lang.locale(ctx))}" }
                FriendHub.addLog(ctx, f.id, "내 김치→${f.label} 김치",
                    tr(ctx, R.string.f_meet_offered, st.optString("title"), lines.joinToString("\n"), f.label))
                FriendHub.postToChat(ctx, tr(ctx, R.string.f_meet_offered, st.optString("title"), lines.joinToString("\n"), f.label))
            }
            "meet_offer" -> {
                // 게스트 쪽: 호스트가 고른 후보(최대 3개) 수신 → 고르기/거절 버튼 카드.
                val free = slotsOf(m.optJSONArray("slots")).take(3); if (free.isEmpty()) return
                // Creates or overwrites the guest record for this mid with state offered.
                val st = JSONObject().put("mid", mid).put("fid", f.id).put("role", "guest")
                    .put("state", "offered").put("title", m.optString("title").take(40))
                    .put("place", m.optString("place").take(60))
                    .put("slots", slotsJson(free)).put("at", System.currentTimeMillis())
                put(ctx, st)
                val buttons = JSONArray()
                // Button actions encode mid and a 1-based slot number, with 0 used by the extra
                // decline button; these match the n values choose accepts.
                free.forEachIndexed { i, s -> buttons.put(JSONObject().put("label", "${i + 1}) ${label(s, loc = Lang.locale(ctx))}").put("act", "meet:$mid:${i + 1}")) }
                buttons.put(JSONObject().put("label", tr(ctx, R.string.f_meet_none_ok)).put("act", "meet:$mid:0"))
                FriendHub.addLog(
                    ctx, f.id, "${f.label} 김치",
                    tr(ctx, R.string.f_meet_pick, st.optString("title")) +
                        (st.optString("place").takeIf { it.isNotBlank() }?.let { "\n" + tr(ctx, R.string.f_meet_place, it) } ?: ""),
                    JSONObject().put("buttons", buttons).put("meet", mid)
                )
                FriendHub.notifyPublic(ctx, tr(ctx, R.string.f_n_meet_t, f.label), tr(ctx, R.string.f_n_meet, st.optString("title"), free.size))
            }
            "meet_ok" -> {
                val st = get(ctx, mid) ?: return
                // The host books only from the offered state, so a repeated meet_ok after booking
                // is ignored.
                if (st.optString("role") != "host" || st.optString("fid") != f.id || st.optString("state") != "offered") return
                // An n outside the stored slot list is ignored without changing state.
                val s = slotsOf(st.optJSONArray("slots")).getOrNull(m.optInt("n") - 1) ?: return
                // The host adds the event to its own calendar; ev is 0 if that failed, and calNote
                // reports it.
                val ev = insertEvent(ctx, "${st.optString("title")} · ${f.label}", s, st.optString("place"))
                st.put("state", "booked").put("pick", m.optInt("n")).put("event", ev); put(ctx, st)
                val done = tr(ctx, R.string.f_meet_booked_with, f.label, st.optString("title"),
                    label(s, loc = Lang.locale(ctx))) + " · " + calNote(ctx, ev)
                FriendHub.addLog(ctx, f.id, "${f.label} 김치(답)", done)
                FriendHub.postToChat(ctx, done)
                FriendHub.notifyPublic(ctx, tr(ctx, R.string.f_n_booked_t), done)
            }
            "meet_no" -> {
                val st = get(ctx, mid) ?: return
                // Requires the host role and the same friend before marking the record declined.
                if (st.optString("role") != "host" || st.optString("fid") != f.id) return
                st.put("state", "declined"); put(ctx, st)
                val txt = tr(ctx, R.string.f_meet_declined, f.label)
                FriendHub.addLog(ctx, f.id, "${f.label} 김치(답)", txt)
                FriendHub.postToChat(ctx, txt)
            }
        }
    }

    /**
     * 게스트가 후보 하나를 골라 캘린더에 일정 생성 + 호스트에 확정 회신.
     * @param n 1..3 후보. 0 = 전부 거절(호스트에 meet_no).
     */
    fun choose(ctx: Context, f: Friends.Friend, mid: String, n: Int): String {
        // Only a guest record for this friend qualifies; otherwise a no-offer message is returned.
        val st = get(ctx, mid)?.takeIf { it.optString("role") == "guest" && it.optString("fid") == f.id }
            ?: return tr(ctx, R.string.f_meet_no_offer)
        // A record already booked or declined cannot be chosen again.
        if (st.optString("state") != "offered") return tr(ctx, R.string.f_meet_already)
        // n equal to 0 declines every candidate and tells the host with meet_no.
        if (n == 0) {
            st.put("state", "declined"); put(ctx, st)
            Friends.send(ctx, f, "meet_no", JSONObject().put("mid", mid))
            FriendHub.addLog(ctx, f.id, "나", tr(ctx, R.string.f_meet_all_no)); return tr(ctx, R.string.f_meet_told_no)
        }
        // An out-of-range n returns a message and leaves the record in offered state.
        val slot = slotsOf(st.optJSONArray("slots")).getOrNull(n - 1)
            ?: return tr(ctx, R.string.f_meet_no_num)
        val ev = insertEvent(ctx, "${st.optString("title")} · ${f.label}", slot, st.optString("place"))
        // State becomes booked even when ev is 0, so the host is still told about the choice.
        st.put("state", "booked").put("pick", n).put("event", ev); put(ctx, st)
        Friends.send(ctx, f, "meet_ok", JSONObject().put("mid", mid).put("n", n))
        val msg = tr(ctx, R.string.f_meet_booked, st.optString("title"),
            label(slot, loc = Lang.locale(ctx))) + " · " + calNote(ctx, ev)
        FriendHub.addLog(ctx, f.id, "나", msg)
        return msg
    }

    /**
     * Any positive event id counts as successfully added to the calendar.
     */
    private fun calNote(ctx: Context, ev: Long) =
        tr(ctx, if (ev > 0) R.string.f_meet_cal_ok else R.string.f_meet_cal_no)

    /** 아직 고르지 않은 가장 최근 게스트 약속. [fid] 가 null 이면 모든 친구 대상. */
    fun latestOffer(ctx: Context, fid: String?): JSONObject? {
        // Picks the pending guest offer with the largest at, optionally limited to one friend.
        val a = all(ctx)
        return a.keys().asSequence().map { a.getJSONObject(it) }
            .filter { it.optString("role") == "guest" && it.optString("state") == "offered" &&
                (fid == null || it.optString("fid") == fid) }
            .maxByOrNull { it.optLong("at") }
    }

    /** 약속 잡기 목록 텍스트(양쪽 역할, 최근 10개). */
    fun listText(ctx: Context): String {
        // Lists the ten newest records of either role; unknown friends show as "?" and unknown
        // states show their raw text.
        val a = all(ctx); val fmap = Friends.list(ctx).associateBy { it.id }
        val st = mapOf(
            "asking" to "빈 시간 묻는 중", "offered" to "후보 보냄·고르는 중", "booked" to "확정",
            "refused" to "상대가 일정 비공개", "none" to "빈 시간 없음", "declined" to "안 됨"
        )
        val arr = a.keys().asSequence().map { a.getJSONObject(it) }
            .sortedByDescending { it.optLong("at") }.take(10).toList()
        if (arr.isEmpty()) return "(약속 잡기 기록 없음)"
        return arr.joinToString("\n") { m ->
            val pick = slotsOf(m.optJSONArray("slots")).getOrNull(m.optInt("pick") - 1)
            "· ${m.optString("title")} — ${fmap[m.optString("fid")]?.label ?: "?"} · ${st[m.optString("state")] ?: m.optString("state")}" +
                (if (m.optString("role") == "guest" && m.optString("state") == "offered")
                    " · 받은 후보: " + slotsOf(m.optJSONArray("slots")).mapIndexed { i, s -> "${i + 1}) ${label(s)}" }.joinToString(", ")
                else "") +
                (if (pick != null) " · ${label(pick)}" else "")
        }
    }

    /** 테스트용 청소: 제목에 [stamp] 가 든 약속과 그 캘린더 일정을 지운다. 지운 일정 수를 돌려준다. */
    fun cleanupForTest(ctx: Context, stamp: String): Int {
        // Counts only calendar deletions that removed at least one row, but removes every matching
        // record from the map either way.
        val a = all(ctx); var n = 0
        for (k in a.keys().asSequence().toList()) {
            val m = a.getJSONObject(k)
            if (m.optString("title").contains(stamp)) {
                if (m.optLong("event") > 0 && deleteEvent(ctx, m.optLong("event")).getOrDefault(0) > 0) n++
                a.remove(k)
            }
        }
        // Writes the map back directly, skipping the 50-record eviction in put.
        sp(ctx).edit().putString("meets", a.toString()).apply()
        return n
    }
}
