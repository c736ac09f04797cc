/*
 * Keeps long-term goals as one JSON array string in shared preferences, and ties each goal to a
 * unique periodic WorkManager job named "goal-<id>" that runs GoalWorker. add saves a new goal and
 * then schedules it. note appends to a goal's log, trims it, and cancels the job once the status
 * is no longer "active". remove cancels the job and then drops the goal. brief, full, listText and
 * promptBlock turn the stored goals into text for prompts and tool replies. Every write reads the
 * whole list, changes it and saves all of it; only note is @Synchronized.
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
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * 장기 목표. 워커가 주기적으로 검색·가격 확인·정보 수집을 이어가고
 * 진행 상황을 prompt 에 실어 다음 대화에서도 이어받는다.
 * 각 목표는 JSONObject:
 * {id, title, detail, log:[{t,note}], status: active|done, created, every}
 */
object Goals {
    private const val KEY = "goals"
    private val fmt = SimpleDateFormat("MM/dd HH:mm", Locale.KOREA)

    private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    /**
     * Each call parses new objects from the stored string. Changing them has no lasting effect
     * until the list is passed to save. With nothing stored, "[]" gives an empty list.
     */
    fun all(ctx: Context): List<JSONObject> =
        JSONArray(sp(ctx).getString(KEY, "[]")).let { arr ->
            List(arr.length()) { arr.getJSONObject(it) }
        }

    private fun save(ctx: Context, l: List<JSONObject>) =
        sp(ctx).edit().putString(KEY, JSONArray(l).toString()).apply()

    fun active(ctx: Context) = all(ctx).filter { it.optString("status") == "active" }

    fun add(ctx: Context, title: String, detail: String, everyHours: Int): String {
        val id = System.currentTimeMillis().toString()
        val g = JSONObject()
            .put("id", id)
            .put("title", title)
            .put("detail", detail)
            .put("every", everyHours.coerceIn(1, 168))
            .put("status", "active")
            .put("created", System.currentTimeMillis())
            .put("log", JSONArray().put(JSONObject().put("t", fmt.format(Date())).put("note", "목표 시작")))
        // The goal is saved before the job is scheduled, so the worker can find it by id.
        save(ctx, all(ctx) + g)
        schedule(ctx, g)
        return "장기 목표로 등록했어요(${everyHours}시간마다 챙김): $title"
    }

    @Synchronized
    fun note(ctx: Context, id: String, note: String, status: String?): String {
        val l = all(ctx)
        // g is an element of l, so the puts below change l and are written by save(l).
        val g = l.firstOrNull { it.optString("id") == id } ?: return "그런 목표가 없어요"
        val log = g.optJSONArray("log") ?: JSONArray()
        log.put(JSONObject().put("t", fmt.format(Date())).put("note", note.take(400)))
        // 최근 30개만 유지
        g.put("log", JSONArray(log.let { a -> List(a.length()) { a.get(it) }.takeLast(30) }))
        // Any non-blank status is stored as given. A blank or null status leaves the current one.
        if (!status.isNullOrBlank()) g.put("status", status)
        save(ctx, l)
        // Any status other than "active" stops the periodic job. GoalWorker also skips such goals.
        if (g.optString("status") != "active") {
            WorkManager.getInstance(ctx).cancelUniqueWork("goal-$id")
        }
        return "기록했어요"
    }

    fun remove(ctx: Context, id: String) {
        WorkManager.getInstance(ctx).cancelUniqueWork("goal-$id")
        save(ctx, all(ctx).filter { it.optString("id") != id })
    }

    /** 한 목표의 한 줄 요약(목표 번호는 goal_note 도구에 쓴다) */
    fun brief(o: JSONObject): String {
        val log = o.optJSONArray("log")
        // For an empty log the index is -1, so optJSONObject gives null. A missing log also gives
        // null. In both cases the "recent" part is left out.
        val last = log?.optJSONObject(log.length() - 1)
        return "[${o.optString("id")}] ${o.optString("title")} · ${o.optInt("every")}시간마다 · ${o.optString("status")}" +
            if (last != null) " · 최근(${last.optString("t")}): ${last.optString("note").take(60)}" else ""
    }

    /** 에이전트가 점검할 때 보는 상세(전체 기록) */
    fun full(o: JSONObject): String {
        val log = o.optJSONArray("log") ?: JSONArray()
        // Lists every kept entry, at most 30 after note, oldest first.
        val notes = (0 until log.length()).joinToString("\n") {
            val n = log.getJSONObject(it)
            "- ${n.optString("t")} ${n.optString("note")}"
        }
        return "목표: ${o.optString("title")}\n자세히: ${o.optString("detail")}\n지금까지 기록:\n$notes"
    }

    fun listText(ctx: Context): String =
        all(ctx).joinToString("\n") { brief(it) }.ifEmpty { "(장기 목표 없음)" }

    /** prompt 주입용 — 진행 중 목표만 */
    fun promptBlock(ctx: Context): String {
        val act = active(ctx)
        // An empty string lets callers add nothing to the prompt when no goal is active.
        if (act.isEmpty()) return ""
        return "진행 중인 장기 목표(관련 얘기가 나오면 이어서 챙기고 goal_note 로 기록):\n" +
            act.joinToString("\n") { "- " + brief(it) }
    }

    private fun schedule(ctx: Context, g: JSONObject) {
        // A goal with no "every" value falls back to 24 hours.
        val hours = g.optInt("every", 24).toLong()
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "goal-${g.optString("id")}",
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<GoalWorker>(hours, TimeUnit.HOURS)
                .setInitialDelay(hours, TimeUnit.HOURS)
                .setInputData(workDataOf("id" to g.optString("id")))
                .build(),
        )
    }

    /** 즉시 1회 실행 */
    fun runNow(ctx: Context, id: String) {
        // This one-time request is not unique. Each call adds another run and leaves the periodic
        // job as it is.
        WorkManager.getInstance(ctx).enqueue(
            OneTimeWorkRequestBuilder<GoalWorker>()
                .setInputData(workDataOf("id" to id))
                .build(),
        )
    }
}
