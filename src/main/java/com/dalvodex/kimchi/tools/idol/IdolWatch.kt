/*
 * Watches the schedules of the user's followed singers: a periodic WorkManager job calls runOnce,
 * which refetches each singer's events, turns new ones into chat cards and notifications, and sets
 * alarms for ticket times, while the morning card reads a one-line summary from briefLine. Fetched
 * events are cached per label in LifeStore with a timestamp. Two persisted key sets (sent and
 * known) and a per-day counter record what has already been reported. fireTicket, called when an
 * alarm fires, checks and extends the same sent set and counter. Every date comes from today(), so
 * testToday shifts all of them together.
 */
package com.dalvodex.kimchi.tools.idol

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.dalvodex.kimchi.Msg
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Store
import com.dalvodex.kimchi.Trusted
import com.dalvodex.kimchi.tr
import com.dalvodex.kimchi.tools.ToolText
import com.dalvodex.kimchi.tools.data.KimchiData
import com.dalvodex.kimchi.tools.life.LifeStore
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * 좋아하는 가수 일정 감시 — 워커가 주기적으로 돌리고, 아침 카드가 요약 한 줄을 읽는다.
 *
 *  스케줄은 가수별로 캐시해 두고, 처음 보는 가수의 기존 일정은 알림 없이 "알려진 것"으로 둔다.
 *  하루 알림 수는 카운터로 센다.
 */
object IdolWatch {

    /**
     * Unique work name; the four keys below name LifeStore objects for the event cache, known
     * keys, sent keys and the daily counter.
     */
    private const val NAME = "kimchi-idol-watch"
    private const val CACHE = "idol_cache"
    private const val KNOWN = "idol_known"
    private const val SENT = "idol_sent"
    private const val DAY = "idol_day"
    private val KST: ZoneId = ZoneId.of("Asia/Seoul")

    /** 테스트용 오늘 날짜. null이면 KST 기준 오늘을 쓴다. */
    @Volatile
    var testToday: LocalDate? = null

    fun today(): LocalDate = testToday ?: LocalDate.now(KST)

    /** 같은 이름의 작업이 이미 있으면 그대로 둔다 (KEEP) */
    fun schedule(ctx: Context) {
        // 3시간 주기, 첫 실행은 15분 뒤
        val req = PeriodicWorkRequest.Builder(IdolWatchWorker::class.java, 3, TimeUnit.HOURS)
            .setInitialDelay(15, TimeUnit.MINUTES).build()
        // With KEEP, calling schedule again while the work exists does not restart the 3-hour
        // period or the 15-minute delay.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            NAME, ExistingPeriodicWorkPolicy.KEEP, req,
        )
    }

    // ─── 스케줄 캐시 ───

    /** 신선하면 null 아닌 값. maxAgeMs를 넘긴 entry는 null */
    fun cached(ctx: Context, label: String, maxAgeMs: Long = 3 * 3600_000L): List<IdolEvent>? {
        val obj = LifeStore.obj(ctx, CACHE).optJSONObject(label) ?: return null
        // A missing "at" reads as 0, so the entry counts as stale for any normal limit. With
        // Long.MAX_VALUE no stored entry is ever too old, which runOnce uses to test whether a
        // label was ever cached. Example: cached at 10:00 with the default 3 hours, a call at
        // 13:01 returns null.
        if (System.currentTimeMillis() - obj.optLong("at") > maxAgeMs) return null
        val arr = obj.optJSONArray("ev") ?: return null
        return (0 until arr.length()).map { IdolEvent.of(arr.getJSONObject(it)) }
    }

    fun keepCache(ctx: Context, label: String, ev: List<IdolEvent>) {
        val all = LifeStore.obj(ctx, CACHE)
        // Replaces only this label's entry and keeps the others; at most the first 40 events are
        // stored.
        all.put(label, JSONObject()
            .put("at", System.currentTimeMillis())
            .put("ev", JSONArray(ev.take(40).map { it.json() })))
        LifeStore.putObj(ctx, CACHE, all)
    }

    fun forgetCache(ctx: Context, label: String) {
        val all = LifeStore.obj(ctx, CACHE)
        all.remove(label)
        LifeStore.putObj(ctx, CACHE, all)
    }

    /** 캐시 우선, fresh=true면 강제 갱신 */
    fun events(ctx: Context, hit: IdolHit, fresh: Boolean = false): List<IdolEvent> {
        // A hit within three hours is passed through IdolSchedule.tidy for today; otherwise the
        // API result is cached and returned as is, and only the first element of its pair is used.
        if (!fresh) cached(ctx, hit.label)?.let { return IdolSchedule.tidy(it, today()) }
        val ev = IdolApi.schedule(hit, today()).first
        keepCache(ctx, hit.label, ev)
        return ev
    }

    // ─── 알림 상태 ───

    private fun set(ctx: Context, key: String): MutableSet<String> {
        // A missing object or "k" array gives an empty set.
        val arr = LifeStore.obj(ctx, key).optJSONArray("k") ?: JSONArray()
        return (0 until arr.length()).map { arr.optString(it) }.toMutableSet()
    }

    private fun keepSet(ctx: Context, key: String, s: Set<String>) {
        // toMutableSet keeps insertion order, so trimming to the last 600 drops the oldest keys
        // first.
        LifeStore.putObj(ctx, key, JSONObject().put("k", JSONArray(s.toList().takeLast(600))))
    }

    fun sentToday(ctx: Context): Int {
        val obj = LifeStore.obj(ctx, DAY)
        // The counter resets by date: if the stored day is not today, this returns 0.
        return if (obj.optString("d") == today().toString()) obj.optInt("n") else 0
    }

    private fun countSent(ctx: Context) {
        // Read-modify-write, so the first send on a new day stores n = 1.
        LifeStore.putObj(ctx, DAY,
            JSONObject().put("d", today().toString()).put("n", sentToday(ctx) + 1))
    }

    // ─── 아침 카드 조각 ───

    /** 아침 카드용 한 줄 요약. 등록된 가수가 없으면 빈 문자열 */
    fun briefLine(ctx: Context): String {
        val fans = IdolFans.list(ctx)
        if (fans.isEmpty()) return ""
        // Only the first four singers contribute events, but the fallback text names all of them.
        // Each singer is tried in order: cache up to 24 hours old, a forced fetch with any
        // exception swallowed, anniversaries from hit.idol, then nothing.
        val all = fans.take(4).flatMap { hit ->
            // 갱신에 실패하면 기념일로 대신한다
            cached(ctx, hit.label, 24 * 3600_000L)
                ?: runCatching { events(ctx, hit, fresh = true) }.getOrNull()
                ?: hit.idol?.let { IdolSchedule.anniversaries(it, today(), 0) }
                ?: emptyList()
        }
        val line = IdolSchedule.briefLine(all, today())
        val names = fans.joinToString(", ") { it.label }
        // Example with no events for A and B: "[좋아하는 가수 오늘] 일정 없음 (A, B)" plus a newline.
        return "[좋아하는 가수 오늘] " + line.ifEmpty { "일정 없음 ($names)" } + "\n"
    }

    // ─── 워커 1패스 ───

    fun runOnce(ctx: Context): Int {
        KimchiData.bind(ctx)
        ToolText.bind(ctx)
        val fans = IdolFans.list(ctx)
        if (fans.isEmpty()) return 0
        val now = today()
        val sent = set(ctx, SENT)
        val known = set(ctx, KNOWN)
        val store = Store(ctx)

        val cands = mutableListOf<Pair<IdolAlert, IdolHit>>()
        for (hit in fans) {
            // 캐시가 한 번도 없던 가수는 지금 보이는 일정을 알림 없이 알려진 것으로 둔다
            val firstLook = cached(ctx, hit.label, Long.MAX_VALUE) == null
            // On failure the singer is skipped for this pass, with no alerts and no ticket alarms.
            val ev = runCatching { events(ctx, hit, fresh = true) }
                .onFailure { Log.w("KB", "idol ${hit.label}: ${it.message}") }
                .getOrNull() ?: continue
            // On a first look every current key is already in known when alerts is called.
            if (firstLook) known.addAll(ev.map { it.key })
            for (a in IdolSchedule.alerts(ev, now, sent, known)) cands += a to hit
            // After alerts is called, all current keys join known for later passes.
            known.addAll(ev.map { it.key })
            // 예매 일정은 알람을 건다
            ev.filter { it.kind == "ticket" }.forEach { armTicket(ctx, it) }
        }

        val picks = IdolSchedule.pick(cands.map { it.first }, sentToday(ctx))
        var n = 0
        for (pick in picks) {
            // Finds, by reference, the singer that was paired with this alert object.
            val hit = cands.first { it.first === pick }.second
            // Non-fresh call, so it reads the cache written earlier in this pass instead of
            // fetching again.
            val card = IdolCards.alertCard(hit, pick, events(ctx, hit).take(5))
            val msgs = store.messages()
            msgs += Msg("assistant", "${pick.title} · ${pick.text}", JSONArray().put(card))
            store.saveMessages(msgs)
            // IDs run 2300, 2301, and so on per pick; notify then uses 2300 + id as the
            // PendingIntent request code.
            notify(ctx, pick.title, pick.text, 2300 + n, pick.link)
            countSent(ctx)
            n++
        }
        // Every candidate is marked sent, including ones pick did not choose, so none of them is
        // offered again.
        sent += cands.map { it.first.key }
        keepSet(ctx, SENT, sent)
        keepSet(ctx, KNOWN, known)
        return n
    }

    // ─── 티켓 알람 ───

    /** 예매 관련 시각마다 알람을 건다. 이미 지난 시각은 건너뛴다 */
    private fun armTicket(ctx: Context, e: IdolEvent) {
        val am = ctx.getSystemService(AlarmManager::class.java)
        for ((instant, tag) in IdolSchedule.ticketTimes(e)) {
            // Times at or before now are skipped, so passes repeated every three hours never set
            // past alarms.
            val millis = instant.atZone(KST).toInstant().toEpochMilli()
            if (millis <= System.currentTimeMillis()) continue
            // Tag "m10" gets its own text. Any other tag uses t_iw_d1, with " HH:mm" appended when
            // the event has a time (19:05 gives " 19:05") and nothing appended otherwise.
            val body = if (tag == "m10") tr(ctx, R.string.t_iw_m10, e.artist)
                else tr(ctx, R.string.t_iw_d1, e.artist,
                    e.time?.let { String.format(" %02d:%02d", it.hour, it.minute) } ?: "")
            val intent = Intent(ctx, IdolAlarmReceiver::class.java)
                .putExtra("key", "$tag:${e.key}")
                .putExtra("title", "🎟 $body")
                .putExtra("text", e.title)
                .putExtra("link", e.link)
            // The request code comes from "tag:key", so re-arming the same tag and event on a
            // later pass replaces the earlier alarm instead of adding one.
            val pi = PendingIntent.getBroadcast(ctx, "$tag:${e.key}".hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // Android 12부터는 정확한 알람 권한이 있을 때만 정확한 알람을 건다
            val precise = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
            // Any exception from AlarmManager is swallowed, and the loop goes on to the next time.
            runCatching {
                if (precise) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pi)
                else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pi)
            }
        }
    }

    /** 수신기 전용 — 카드를 남기고 알림을 띄운다 */
    fun fireTicket(ctx: Context, key: String, title: String, text: String, link: String) {
        // 이미 보낸 키면 다시 보내지 않는다
        val sent = set(ctx, SENT)
        // Ticket keys share the sent set with runOnce's alert keys, so each "tag:key" is posted at
        // most once.
        if (key in sent) return
        // When IdolSchedule.allow refuses, the key is not marked sent.
        if (!IdolSchedule.allow(sentToday(ctx), true)) return
        sent += key
        keepSet(ctx, SENT, sent)
        countSent(ctx)
        val store = Store(ctx)
        // The card has no items; a button is added only when the link is not blank.
        val card = JSONObject().put("type", "idol").put("title", title)
            .put("source", tr(ctx, R.string.t_iw_src))
            .put("items", JSONArray()).put("buttons", JSONArray().apply {
                if (link.isNotBlank()) put(JSONObject()
                    .put("label", "🎟 " + tr(ctx, R.string.t_iw_open)).put("url", link))
            })
        val msgs = store.messages()
        msgs += Msg("assistant", "$title · $text (${tr(ctx, R.string.t_iw_self)})",
            JSONArray().put(card))
        store.saveMessages(msgs)
        // The fixed ID 2390 means a later ticket notification replaces the previous one.
        notify(ctx, title, "$text · ${tr(ctx, R.string.t_iw_tap)}", 2390, link, high = true)
    }

    // ─── 알림 ───

    fun notify(ctx: Context, title: String, text: String, id: Int, link: String = "", high: Boolean = false) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val ch = if (high) "idol_ticket" else "idol"
        // Creating a channel that already exists does not change its importance.
        nm.createNotificationChannel(NotificationChannel(ch,
            tr(ctx, if (high) R.string.t_ch_idol_ticket else R.string.t_ch_idol),
            if (high) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT))
        // 탭하면 링크를 들고 본 앱을 연다
        val open = Trusted.main(ctx).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (link.isNotBlank()) open.putExtra("idol_open", link)
        // Each notification ID gets its own request code; FLAG_UPDATE_CURRENT refreshes the link
        // extra on reuse.
        val pi = PendingIntent.getActivity(ctx, 2300 + id, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Any exception from posting is swallowed.
        runCatching { nm.notify(id, NotificationCompat.Builder(ctx, ch)
            .setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
            .setContentTitle(title).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pi).setAutoCancel(true).build()) }
    }
}
