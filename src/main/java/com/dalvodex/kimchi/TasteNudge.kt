/*
 * Produces proactive taste suggestions. An on/off flag and a JSON NudgeState live in the
 * kimchi_prefs shared preferences. An hourly unique WorkManager job drives the flow through
 * TasteNudgeWorker. choose builds candidates from the current time, the top taste entries, due
 * purchases and calendar hints. run records the chosen nudge, asks the agent for cards, appends
 * the exchange to the chat store and posts a notification. The worker calls ready, then choose,
 * then run.
 */
package com.dalvodex.kimchi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.dalvodex.kimchi.tools.data.DataWatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

// Proactive taste suggestions: picks a candidate nudge, asks the agent for cards and posts a notification.
object TasteNudge {
    /**
     * The unique work name for both enqueue and cancel, so the two calls must use the same value.
     */
    private const val NAME = "kimchi-taste-nudge"
    private const val ON = "taste_nudge_on"
    private const val KEY = "taste_nudge"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
    /**
     * Defaults to true, so nudges are enabled until setOn turns them off.
     */
    fun on(ctx: Context) = prefs(ctx).getBoolean(ON, true)

    // Turning on schedules the periodic work; turning off cancels it.
    fun setOn(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean(ON, v).apply()
        if (v) schedule(ctx) else WorkManager.getInstance(ctx).cancelUniqueWork(NAME)
    }
    /**
     * A missing key parses as an empty object, and unreadable JSON falls back to a fresh
     * NudgeState.
     */
    fun state(ctx: Context): NudgeState = runCatching { NudgeState.of(JSONObject(prefs(ctx).getString(KEY, "{}"))) }.getOrElse { NudgeState() }
    private fun save(ctx: Context, s: NudgeState) { prefs(ctx).edit().putString(KEY, s.json().toString()).apply() }
    /**
     * A count saved on an earlier day reads as 0, so the daily tally resets without any write.
     */
    fun todayCount(ctx: Context): Int = state(ctx).let { if (it.day == today()) it.count else 0 }
    /**
     * Formats in the device's default time zone; the Korea locale only affects formatting.
     */
    private fun today() = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.KOREA).format(java.util.Date())

    fun schedule(ctx: Context) {
        if (!on(ctx)) return
        // KEEP leaves an already-enqueued job and its period untouched, so calling this repeatedly
        // does not restart the hour.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            NAME, ExistingPeriodicWorkPolicy.KEEP, PeriodicWorkRequestBuilder<TasteNudgeWorker>(1, TimeUnit.HOURS).build())
    }
    fun accepted(ctx: Context, kind: String) = save(ctx, NudgeCore.accepted(state(ctx), kind))

    // Returns (weekend free?, trip destination hint); both null without calendar permission.
    private fun calendar(ctx: Context): Pair<Boolean?, String?> {
        if (ctx.checkSelfPermission(android.Manifest.permission.READ_CALENDAR)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) return null to null
        val now = System.currentTimeMillis()
        val events = ArrayList<Pair<Long, String>>()
        // Any query failure leaves events empty, which makes the weekend count as free.
        runCatching { // events for the next 8 days
            val uri = android.provider.CalendarContract.Instances.CONTENT_URI.buildUpon()
                .appendPath(now.toString()).appendPath((now + 8L * 86_400_000).toString()).build()
            ctx.contentResolver.query(uri, arrayOf("begin", "title"), null, null, null)?.use { c ->
                while (c.moveToNext()) events += c.getLong(0) to (c.getString(1) ?: "")
            }
        }
        // The weekend counts as free when no event starts between Saturday 00:00 and Monday 00:00.
        val cal = java.util.Calendar.getInstance()
        // On a Saturday the loop does not move, so the current Saturday is used. On a Sunday it
        // advances six days to the next Saturday.
        while (cal.get(java.util.Calendar.DAY_OF_WEEK) != java.util.Calendar.SATURDAY) cal.add(java.util.Calendar.DATE, 1)
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0); cal.set(java.util.Calendar.MINUTE, 0)
        cal.set(java.util.Calendar.SECOND, 0); cal.set(java.util.Calendar.MILLISECOND, 0)
        // sun24 is Saturday midnight + 172,800,000 ms, i.e. Monday 00:00 when no clock change
        // falls in between.
        val sat = cal.timeInMillis; val sun24 = sat + 2 * 86_400_000
        val free = events.none { it.first in sat until sun24 }
        // Only the first matching event that starts after now counts.
        val trip = events.firstOrNull { Regex("여행|출장|✈|항공|호텔|캠핑|휴가").containsMatchIn(it.second) && it.first > now }
        // A watched flight counts only if its date is between yesterday and a week from now.
        val flight = runCatching { DataWatch.all(ctx).firstOrNull { s -> s.optString("what") == "flight" &&
            runCatching { val t = java.text.SimpleDateFormat("yyyy-MM-dd",
                java.util.Locale.KOREA).parse(s.optString("date"))!!.time; now - 86_400_000 <= t && t <= now + 7 * 86_400_000L }.getOrDefault(false) } }.getOrNull()
        // A calendar title, cut to 20 characters, wins over a watched flight.
        val destHint = trip?.second?.take(20) ?: flight?.let { "비행기 " + it.optString("name") }
        return free to destHint
    }

    fun ready(ctx: Context): Boolean {
        // Returns false while ExaoneSetup.running is set.
        if (!on(ctx) || ExaoneSetup.running) return false
        val p = AiProviders.current(ctx)
        // openai is usable with an OAuth login or a GPT key; every other provider needs a
        // non-empty key.
        return if (p == "openai") Prefs.getOauthLoggedIn(ctx) || Prefs.getGptKey(ctx).isNotEmpty() else AiProviders.key(ctx, p).isNotEmpty()
    }

    fun choose(ctx: Context, now: Long = System.currentTimeMillis(), force: String = ""): Nudge? {
        // Only the time fields follow now. calendar() reads the real clock, so the free and trip
        // hints do not shift with now.
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = now }
        val store = Taste.all(ctx)
        val foods = TasteCore.top(store, "food", now, 2).map { it.value }
        val styles = TasteCore.top(store, "style", now, 1).map { it.value }
        val (free, trip) = calendar(ctx)
        val cands = NudgeCore.candidates(
            cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH) + 1,
            cal.get(java.util.Calendar.DAY_OF_MONTH), cal.get(java.util.Calendar.DAY_OF_WEEK),
            cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE),
            foods, styles, Taste.dueBuys(ctx, now), free, trip)
        // A forced kind skips NudgeCore.pick and the saved state, so daily limits do not apply.
        if (force.isNotEmpty()) return cands.firstOrNull { it.kind == force } ?: run {
            // Not a current candidate: rebuild the list for a Saturday at the kind's usual time.
            val dh = when (force) { "dinner" -> 18; "weekend" -> 10; else -> 11 }
            val dm = if (force == "lunch") 30 else 0
            NudgeCore.candidates(
                cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH) + 1,
                cal.get(java.util.Calendar.DAY_OF_MONTH), java.util.Calendar.SATURDAY, dh, dm,
                foods, styles, Taste.dueBuys(ctx, now).ifEmpty { listOf("생수") }, true, trip ?: "제주 여행")
                .firstOrNull { it.kind == force }
        }
        // Otherwise the choice goes to pick, given the saved state, today's date and now.
        return NudgeCore.pick(cands, state(ctx), today(), now)
    }

    // Records the nudge, asks the agent for recommendations, stores the exchange and notifies.
    // Returns the agent's reply, or "" when there is nothing to show.
    fun run(ctx: Context, nudge: Nudge): String {
        // Saved before the agent call, so a failed or empty reply still counts as fired.
        save(ctx, NudgeCore.fired(state(ctx), nudge, today(), System.currentTimeMillis()))
        Schedules.ensureBrowser(ctx)
        val store = Store(ctx)
        val heading = Msg("user", "[💡 먼저 추천 · ${nudge.why}] ${nudge.ask}")
        val prompt = Msg("user", heading.text + ". 카드마다 왜 추천했는지 짧게(예: 자주 간 일식 · 4.5★ · 600m) 붙여 줘")
        // An exception from the agent returns "", and nothing is stored or notified.
        val r = runCatching { Agent(ctx, store).run(listOf(prompt)) { } }.getOrNull() ?: return ""
        // Skip short replies without actions that only complain about a missing key or login.
        if (r.say.isBlank() || (r.actions.length() == 0 && r.say.contains(Regex("API 키|로그인")) && r.say.length < 60)) return ""
        // When steps are present, steps holds them joined by newlines and followed by a blank line.
        store.messages().let { it.add(heading); it.add(Msg("assistant", r.say, r.actions, steps = (r.steps.joinToString("\n").let { j -> if (j.isEmpty()) "" else "$j\n\n" }))); store.saveMessages(it) }
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Recreating an existing channel id does not duplicate it.
        nm.createNotificationChannel(NotificationChannel("taste", tr(ctx, R.string.b_ch_taste), NotificationManager.IMPORTANCE_DEFAULT))
        // A fixed request code with FLAG_UPDATE_CURRENT means each nudge overwrites the nudge_kind
        // extra of the previous pending intent.
        val tap = android.app.PendingIntent.getActivity(ctx, 31, Trusted.main(ctx)
            .putExtra("nudge_kind", nudge.kind).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE)
        // Any kind not listed gets the trip title.
        val title = when (nudge.kind) { "season" -> R.string.b_tn_season
            "weekend" -> R.string.b_tn_weekend; "dinner" -> R.string.b_tn_dinner; "lunch" -> R.string.b_tn_lunch
            "restock" -> R.string.b_tn_restock; else -> R.string.b_tn_trip }.let { tr(ctx, it) }
        // The fixed id 2301 makes each nudge replace the previous notification. A failed notify is
        // swallowed, and the reply is still returned.
        runCatching { nm.notify(2301, NotificationCompat.Builder(ctx, "taste")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(if (Lang.isKo(ctx)) "$title · ${nudge.why}" else title)
            .setStyle(NotificationCompat.BigTextStyle().bigText(r.say))
            .setContentIntent(tap).setAutoCancel(true).build()) }
        return r.say
    }
}
