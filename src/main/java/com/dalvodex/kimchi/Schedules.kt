package com.dalvodex.kimchi

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** 예약 작업: 정한 시각에 김치가 prompt 를 스스로 실행한다. 한 건마다 ScheduleWorker 하나. */
object Schedules {
    private const val KEY = "schedules"
    private val REPEATS = listOf("none", "hourly", "daily", "weekly")
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
    private fun fmt() = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA).apply { isLenient = false }

    /** {id, prompt, repeat, next(ms)} 목록. id 는 만든 시각(ms) 문자열. */
    fun all(ctx: Context): List<JSONObject> {
        val a = runCatching { JSONArray(prefs(ctx).getString(KEY, "[]")) }.getOrDefault(JSONArray())
        return List(a.length()) { a.getJSONObject(it) }
    }

    private fun save(ctx: Context, l: List<JSONObject>) {
        prefs(ctx).edit().putString(KEY, JSONArray(l).toString()).apply()
    }

    // "yyyy-MM-dd HH:mm" 또는 "HH:mm"(오늘, 지났으면 내일; 반복이면 다음 차례는 add 가 정한다) -> ms
    private fun parseAt(at: String, now: Long, repeat: String): Long? {
        val s = at.trim()
        runCatching { fmt().parse(s) }.getOrNull()?.let { return it.time }
        val m = Regex("^(\\d{1,2}):(\\d{2})$").find(s) ?: return null
        val h = m.groupValues[1].toInt(); val mi = m.groupValues[2].toInt()
        if (h !in 0..23 || mi !in 0..59) return null
        val cal = Calendar.getInstance().apply { timeInMillis = now
            set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, mi); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        if (cal.timeInMillis <= now && repeat == "none") cal.add(Calendar.DAY_OF_MONTH, 1)
        return cal.timeInMillis
    }

    // 반복 한 번만큼 뒤로.
    private fun step(t: Long, repeat: String): Long {
        val cal = Calendar.getInstance().apply { timeInMillis = t }
        when (repeat) {
            "hourly" -> cal.add(Calendar.HOUR_OF_DAY, 1)
            "daily" -> cal.add(Calendar.DAY_OF_MONTH, 1)
            "weekly" -> cal.add(Calendar.DAY_OF_MONTH, 7)
        }
        return cal.timeInMillis
    }

    private fun repeatLabel(r: String) = when (r) {
        "hourly" -> "매시간"; "daily" -> "매일"; "weekly" -> "매주"; else -> "한 번"
    }

    @Synchronized fun add(ctx: Context, prompt: String, at: String, repeat: String): String {
        val p = prompt.trim()
        if (p.isEmpty()) return "할 일(prompt)이 비었어요"
        if (repeat !in REPEATS) return "repeat 는 none|hourly|daily|weekly"
        val now = System.currentTimeMillis()
        var next = parseAt(at, now, repeat) ?: return "시각을 못 읽었어요(yyyy-MM-dd HH:mm 또는 HH:mm)"
        if (next <= now) {
            if (repeat == "none") return "이미 지난 시각이에요: $at"
            while (next <= now) next = step(next, repeat)
        }
        val l = all(ctx).toMutableList()
        var id = now.toString()
        // Two adds in the same millisecond would share an id, so the later one moves on by one.
        while (l.any { it.optString("id") == id }) id = (id.toLong() + 1).toString()
        val o = JSONObject().put("id", id).put("prompt", p).put("repeat", repeat).put("next", next)
        l.add(o); save(ctx, l); enqueue(ctx, o)
        return "예약했어요 [$id] ${fmt().format(Date(next))} (${repeatLabel(repeat)}) · ${p.take(50)}"
    }

    @Synchronized fun cancel(ctx: Context, id: String): String {
        val l = all(ctx).toMutableList()
        val o = l.firstOrNull { it.optString("id") == id.trim() } ?: return "그런 예약이 없어요: $id"
        WorkManager.getInstance(ctx).cancelUniqueWork(work(o.optString("id")))
        l.remove(o); save(ctx, l)
        return "예약을 지웠어요: ${o.optString("prompt").take(50)}"
    }

    fun listText(ctx: Context): String = all(ctx).sortedBy { it.optLong("next") }.joinToString("\n") {
        "[${it.optString("id")}] ${fmt().format(Date(it.optLong("next")))} (${repeatLabel(it.optString("repeat"))}) ${it.optString("prompt").take(80)}"
    }.ifEmpty { "(예약 없음)" }

    /** 실행을 마친 예약: 한 번짜리는 지우고, 반복은 다음 시각으로 옮겨 다시 건다. */
    @Synchronized fun done(ctx: Context, id: String) {
        val l = all(ctx).toMutableList()
        val o = l.firstOrNull { it.optString("id") == id } ?: return
        val repeat = o.optString("repeat")
        if (repeat !in REPEATS.drop(1)) { l.remove(o); save(ctx, l); return }
        val now = System.currentTimeMillis()
        var next = step(o.optLong("next"), repeat)
        // Missed runs (phone off, late worker) are skipped rather than fired one after another.
        while (next <= now) next = step(next, repeat)
        o.put("next", next)
        save(ctx, l); enqueue(ctx, o)
    }

    private fun work(id: String) = "sched-$id"

    private fun enqueue(ctx: Context, o: JSONObject) {
        val id = o.optString("id")
        val delay = (o.optLong("next") - System.currentTimeMillis()).coerceAtLeast(0)
        WorkManager.getInstance(ctx).enqueueUniqueWork(work(id), ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(ScheduleWorker::class.java)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setInputData(Data.Builder().putString("id", id).build()).build())
    }

    /** 화면 없이 에이전트를 돌리기 전에: 브라우저 WebView 가 없으면 메인 스레드에서 만들어 붙인다. */
    fun ensureBrowser(ctx: Context) {
        if (Browser.web != null) return
        val app = ctx.applicationContext
        val make = {
            if (Browser.web == null) {
                Browser.attach(WebView(app))
                Browser.sizeIfHidden()
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) { make(); return }
        val latch = CountDownLatch(1)
        var err: Throwable? = null
        Handler(Looper.getMainLooper()).post { try { make() } catch (e: Throwable) { err = e } finally { latch.countDown() } }
        latch.await()
        // A failure on the main thread is raised on the caller's thread, where the run is guarded.
        err?.let { throw it }
    }
}
