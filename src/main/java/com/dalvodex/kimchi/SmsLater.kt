package com.dalvodex.kimchi

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** 예약 문자: 사용자가 카드의 '예약하기'를 누르면 걸리고, 정한 시각에 Sms.send 로 나간다. */
object SmsLater {
    private const val KEY = "sms_later"
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    /** {id, number, to, body, at, t(ms)} 목록. */
    fun all(ctx: Context): List<JSONObject> {
        val a = runCatching { JSONArray(prefs(ctx).getString(KEY, "[]")) }.getOrDefault(JSONArray())
        return List(a.length()) { a.getJSONObject(it) }
    }

    private fun save(ctx: Context, l: List<JSONObject>) {
        prefs(ctx).edit().putString(KEY, JSONArray(l).toString()).apply()
    }

    private fun work(id: String) = "smsl-$id"

    @Synchronized fun add(ctx: Context, number: String, to: String, body: String, at: String): String {
        val t = runCatching {
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA).apply { isLenient = false }.parse(at.trim())?.time
        }.getOrNull() ?: return "시각을 못 읽었어요(yyyy-MM-dd HH:mm): $at"
        val now = System.currentTimeMillis()
        if (t <= now) return "이미 지난 시각이에요: $at"
        if (body.isBlank()) return "보낼 글이 없어요"
        val l = all(ctx).toMutableList()
        var id = now.toString()
        while (l.any { it.optString("id") == id }) id = (id.toLong() + 1).toString()
        l.add(JSONObject().put("id", id).put("number", number).put("to", to).put("body", body)
            .put("at", at.trim()).put("t", t))
        save(ctx, l)
        WorkManager.getInstance(ctx).enqueueUniqueWork(work(id), ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(SmsLaterWorker::class.java)
                .setInitialDelay(t - now, TimeUnit.MILLISECONDS)
                .setInputData(Data.Builder().putString("id", id).build()).build())
        return "${to.ifBlank { number }}에 ${at.trim()} 예약 문자를 걸었어요 [$id]"
    }

    @Synchronized fun cancel(ctx: Context, id: String): String {
        val l = all(ctx).toMutableList()
        val o = l.firstOrNull { it.optString("id") == id.trim() } ?: return "그런 예약 문자가 없어요: $id"
        WorkManager.getInstance(ctx).cancelUniqueWork(work(o.optString("id")))
        l.remove(o); save(ctx, l)
        return "예약 문자를 지웠어요: ${o.optString("to").ifBlank { o.optString("number") }} · ${o.optString("at")}"
    }

    fun listText(ctx: Context): String = all(ctx).sortedBy { it.optLong("t") }.joinToString("\n") {
        "[${it.optString("id")}] ${it.optString("at")} → ${it.optString("to")}(${it.optString("number")}): ${it.optString("body").take(60)}"
    }.ifEmpty { "(예약 문자 없음)" }

    /** 시각이 된 한 건을 목록에서 빼고 보낸다. 취소된 건은 목록에 없으니 보내지 않는다. */
    fun fire(ctx: Context, id: String): String? {
        val o = synchronized(this) {
            val l = all(ctx).toMutableList()
            val o = l.firstOrNull { it.optString("id") == id } ?: return null
            l.remove(o); save(ctx, l); o
        }
        return Sms.send(ctx, o.optString("number"), o.optString("body"))
    }
}

/** 예약 문자 한 건을 제 시각에 보내는 작업. */
class SmsLaterWorker(ctx: Context, p: WorkerParameters) : Worker(ctx, p) {
    override fun doWork(): Result {
        val id = inputData.getString("id") ?: return Result.failure()
        runCatching { SmsLater.fire(applicationContext, id) }
        return Result.success()
    }
}
