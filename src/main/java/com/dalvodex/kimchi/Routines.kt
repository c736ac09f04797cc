/*
 * Keeps named routines as a JSON array in shared preferences and runs each one as a unique
 * one-time WorkManager job named "rt-" plus its id. Save, delete, pause and completion each reload
 * the whole list, change it, write it back (which also refreshes the widget) and then reschedule
 * or cancel that job. Loose Korean text for times and days becomes "HH:mm" and a digit string of
 * 1–7, and nextAt turns these into the next firing instant. Because each job fires once, the next
 * occurrence is only queued when completed or another save reschedules it.
 */
package com.dalvodex.kimchi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object Routines {
    private const val KEY = "routines"
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
    fun all(ctx: Context): MutableList<JSONObject> {
        // A stored value that fails to parse reads as an empty list.
        val a = runCatching { JSONArray(prefs(ctx).getString(KEY, "[]")) }.getOrDefault(JSONArray())
        return MutableList(a.length()) { a.getJSONObject(it) }
    }
    private fun save(ctx: Context, l: List<JSONObject>) {
        prefs(ctx).edit().putString(KEY, JSONArray(l).toString()).apply()
        KimchiWidget.refresh(ctx)
    }
    fun find(ctx: Context, key: String): JSONObject? {
        // Lookup order is exact id, then exact name with the "루틴" suffix stripped, then a
        // substring match in either direction. For example, "운동 루틴" becomes "운동" and can match
        // "아침운동" in the last pass.
        val k = key.trim().removeSuffix("루틴").trim()
        all(ctx).firstOrNull { it.optString("id") == key }?.let { return it }
        all(ctx).firstOrNull { it.optString("name") == k }?.let { return it }
        // The isNotEmpty check stops an empty key from matching every name through contains.
        all(ctx).firstOrNull { k.isNotEmpty() && (it.optString("name").contains(k) || k.contains(it.optString("name"))) }?.let { return it }
        return null
    }
    /**
     * Routines are keyed by name, so saving an existing name updates it in place and keeps its id.
     * A blank time is stored as "" and makes a button-only routine, because nextAt rejects "" and
     * schedule then cancels the job.
     */
    @Synchronized fun save(ctx: Context, name: String, prompt: String, time: String, days: String): String {
        // An empty name falls back to the first 8 characters of the prompt.
        val n = name.trim().removeSuffix("루틴").trim().ifEmpty { prompt.take(8) }
        val t = normTime(time)
        if (time.isNotBlank() && t == null) return "시각을 못 읽었어요(예: 18:30)"
        val d = parseDays(days)
        val l = all(ctx)
        val obj = l.firstOrNull { it.optString("name") == n } ?: JSONObject().also {
            it.put("id", System.currentTimeMillis().toString()); l.add(it)
        }
        // Days are stored as sorted digits; for example "평일" is stored as "12345".
        obj.put("name", n).put("prompt", prompt.trim()).put("time", t ?: "").put("days", d.sorted().joinToString(""))
        save(ctx, l); schedule(ctx, obj)
        return "루틴 '$n' 저장: ${label(obj)}"
    }
    @Synchronized fun delete(ctx: Context, key: String): String {
        val obj = find(ctx, key) ?: return "그런 루틴이 없어요"
        WorkManager.getInstance(ctx).cancelUniqueWork("rt-${obj.optString("id")}")
        val l = all(ctx); l.removeAll { it.optString("id") == obj.optString("id") }; save(ctx, l)
        return "루틴 '${obj.optString("name")}' 지웠어요"
    }
    @Synchronized fun setPaused(ctx: Context, id: String, paused: Boolean) {
        // An unknown id is ignored. Rescheduling afterwards cancels the job when paused and queues
        // it again when resumed.
        val l = all(ctx); l.firstOrNull { it.optString("id") == id } ?: return
        l.first { it.optString("id") == id }.put("paused", paused)
        save(ctx, l); schedule(ctx, l.first { it.optString("id") == id })
    }
    @Synchronized fun completed(ctx: Context, id: String) {
        val l = all(ctx); val obj = l.firstOrNull { it.optString("id") == id } ?: return
        obj.put("lastRun", System.currentTimeMillis())
        save(ctx, l)
        // lastRun is written before rescheduling, and a paused routine gets no new job.
        if (!obj.optBoolean("paused")) schedule(ctx, obj)
    }
    fun label(o: JSONObject): String {
        val t = o.optString("time")
        val timeText = if (t.isEmpty()) "버튼으로" else "${daysLabel(o.optString("days"))} $t"
        val paused = if (o.optBoolean("paused")) "일시정지 · " else ""
        val lastRun = o.optLong("lastRun")
        val last = if (lastRun > 0) " · 최근 실행 ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(lastRun))}" else ""
        return "$paused$timeText$last · ${o.optString("prompt").take(50)}"
    }
    fun listText(ctx: Context): String = all(ctx).joinToString("\n") { "• ${it.optString("name")}: ${label(it)}" }.ifEmpty { "(루틴 없음)" }

    // "18시", "18:30", "오후6시" -> "HH:mm"
    fun normTime(s: String): String? {
        // Example: "오후 6시 30" gives h=6 and m=30, and "오후" makes it 18, so the result is "18:30".
        // An hour of 12 or more is never shifted, and the range check rejects input like "25:00".
        val r = Regex("(\\d{1,2})\\s*[:시]\\s*(\\d{1,2})?").find(s) ?: return null
        var h = r.groupValues[1].toInt(); val m = r.groupValues[2].toIntOrNull() ?: 0
        if (Regex("오후|저녁|밤").containsMatchIn(s) && h < 12) h += 12
        if (h !in 0..23 || m !in 0..59) return null
        return "%02d:%02d".format(h, m)
    }
    // "매일"|"평일"|"주말"|"월수금" -> 요일집합(1=월..7=일)
    fun parseDays(s: String): Set<Int> {
        // Checks run in order, so "매일" wins over the other keywords. "요일" is removed before the
        // weekday scan because its "일" would otherwise add Sunday. Weekday characters and digits
        // combine, so "월수금" gives {1,3,5}. Input with no recognised day means every day.
        val x = s.replace(" ", "")
        if (x.isEmpty() || x.contains("매일")) return (1..7).toSet()
        if (x.contains("평일")) return (1..5).toSet()
        if (x.contains("주말")) return setOf(6, 7)
        val set = mutableSetOf<Int>()
        "월화수목금토일".forEachIndexed { i, c -> if (x.replace("요일", "").contains(c)) set.add(i + 1) }
        x.filter { it in '1'..'7' }.forEach { set.add(it - '0') }
        return if (set.isEmpty()) (1..7).toSet() else set
    }
    fun daysLabel(days: String): String {
        val d = days.filter { it in '1'..'7' }.map { it - '0' }.toSet()
        // Inverse of parseDays: an empty set or all seven days shows as "매일", and other sets spell
        // out the weekday characters.
        return when { d.isEmpty() || d.size == 7 -> "매일"; d == (1..5).toSet() -> "평일"; d == setOf(6, 7) -> "주말"; else -> d.sorted().joinToString("") { "월화수목금토일"[it - 1].toString() } }
    }
    // 다음 발화 시각(ms). 오늘 해당 요일이고 아직 안 지났으면 오늘 아니면 다음 매칭 요일.
    fun nextAt(time: String, days: Set<Int>, now: Long): Long? {
        // Only strict two-digit "HH:mm" matches, so a blank or unnormalised time yields null.
        val m = Regex("^(\\d{2}):(\\d{2})$").find(time) ?: return null
        val cal = Calendar.getInstance().apply { timeInMillis = now
            set(Calendar.HOUR_OF_DAY, m.groupValues[1].toInt()); set(Calendar.MINUTE, m.groupValues[2].toInt()); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        val ds = days.ifEmpty { (1..7).toSet() }
        // Eight passes cover today through the same weekday next week, which is needed when
        // today's slot has already passed.
        repeat(8) {
            // Maps Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7: Sunday 1 gives 6%7+1=7,
            // and Monday 2 gives 7%7+1=1.
            val dow = ((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1
            if (cal.timeInMillis > now && ds.contains(dow)) return cal.timeInMillis
            cal.add(Calendar.DAY_OF_MONTH, 1)
        }
        return null
    }
    fun schedule(ctx: Context, o: JSONObject) {
        val wm = WorkManager.getInstance(ctx); val id = o.optString("id")
        val t = o.optString("time"); val d = o.optString("days")
        val next = nextAt(t, parseDays(d), System.currentTimeMillis())
        if (next == null || o.optBoolean("paused")) { wm.cancelUniqueWork("rt-$id"); return }
        // REPLACE makes every reschedule supersede any pending job with the same name.
        wm.enqueueUniqueWork("rt-$id", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(RoutineWorker::class.java).setInitialDelay(next - System.currentTimeMillis(), TimeUnit.MILLISECONDS).setInputData(Data.Builder().putString("id", id).build()).build())
    }
    // 프롬프트를 에이전트로 실행 -> 대화 저장 -> 알림.
    fun runPrompt(ctx: Context, tag: String, prompt: String, notifyId: Int): Reply {
        // Without a connected provider, the notice is posted at most once per calendar day,
        // tracked by the stored date string, and the returned reply carries no actions.
        if (!AiProviders.connected(ctx)) {
            val sp = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(Date())
            if (sp.getString("ai_need_noted", "") != today) {
                sp.edit().putString("ai_need_noted", today).apply()
                notify(ctx, 7301, ctx.tr(R.string.ai_need_title), ctx.tr(R.string.ai_need_text))
            }
            return Reply(ctx.tr(R.string.ai_need_title), JSONArray(), emptyList())
        }
        Schedules.ensureBrowser(ctx)
        val store = Store(ctx)
        val msg = Msg("user", "[${tag}] $prompt")
        // An agent exception becomes a failure reply instead of propagating, so the exchange is
        // still saved and notified.
        val reply = runCatching { Agent(ctx, store).run(listOf(msg)) {} }
            .getOrElse { Reply(ctx.tr(R.string.b_failed, it.message ?: ""), JSONArray(), emptyList()) }
        // Both turns are appended to the existing conversation. Agent steps, if any, are kept as a
        // text prefix on the assistant message.
        val conv = store.messages(); conv.add(msg)
        val steps = if (reply.steps.isNotEmpty()) reply.steps.joinToString("\n") + "\n\n" else ""
        conv.add(Msg("assistant", reply.say, reply.actions, steps = steps))
        store.saveMessages(conv)
        notify(ctx, notifyId, "$tag · ${prompt.take(24)}", reply.say)
        return reply
    }
    fun notify(ctx: Context, id: Int, title: String, body: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists does not create a duplicate, so this runs on
        // every notify.
        nm.createNotificationChannel(NotificationChannel("routine", ctx.tr(R.string.b_ch_routine), NotificationManager.IMPORTANCE_DEFAULT))
        val pi = PendingIntent.getActivity(ctx, 7, Trusted.main(ctx), PendingIntent.FLAG_IMMUTABLE)
        // Any exception from posting is swallowed. The collapsed text is cut to 80 characters,
        // while the expanded style shows the full body.
        runCatching { nm.notify(id, NotificationCompat.Builder(ctx, "routine")
            .setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(title).setContentText(body.take(80))
            .setStyle(NotificationCompat.BigTextStyle().bigText(body)).setContentIntent(pi).setAutoCancel(true).build()) }
    }
}
