/*
 * Sends one message body to a list of recipients by saving the job in shared preferences and
 * queuing a unique background worker, and keeps a running count of messages sent each day. start
 * trims the recipient list to the batch limit and to what is left of today's allowance, stores the
 * job, resets the progress values and queues the worker. The worker then reads the job through
 * job, reports its progress through setDone and adds its successful sends with countDone. progress
 * and stop read and clear the same running flag that the worker sets.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.content.SharedPreferences
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 다건 문자 발송 + 일일 총량 기록. */
object BulkSms {
    const val MAX_BATCH = 100    // 한 번에 받는 수신자 상한
    const val MAX_DAY = 300      // 전체 단체 문자 하루 총량
    const val WORK = "bulk_sms"

    private fun sp(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    private fun today() = SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(Date())

    /**
     * The stored count applies only when the stored day equals today's date string, so on a new
     * day this returns 0 even though the old count is never cleared.
     */
    fun sentToday(ctx: Context): Int =
        if (sp(ctx).getString("bulk_day", "") == today()) sp(ctx).getInt("bulk_count", 0) else 0

    private fun addToday(ctx: Context, n: Int) {
        // The new total is today's count plus n, so the first call on a new day starts the count
        // again at n and moves the stored day forward.
        sp(ctx).edit().putString("bulk_day", today()).putInt("bulk_count", sentToday(ctx) + n).apply()
    }

    /** 이름이 있으면 치환, 없으면 {이름} 제거(공백 정리) */
    fun personalize(body: String, name: String): String {
        val n = name.ifBlank { "" }
        // Runs of two or more whitespace characters, newlines included, become one space, so "안녕
        // {이름} 님" with a blank name becomes "안녕 님".
        return body.replace("{이름}", n).replace(Regex("\\s{2,}"), " ").trim()
    }

    /**
     * 수신자들에게 본문을 발송. 총량을 넘어서는 인원은 잘라낸다.
     * recipients: [{"name":"","number":""}, ...]
     * @return 안내 문구(시작 인원수·예상 시간, 또는 한도 초과 안내)
     */
    fun start(ctx: Context, recipients: JSONArray, body: String): String {
        val capped = minOf(recipients.length(), MAX_BATCH)
        val remain = MAX_DAY - sentToday(ctx)
        // Returns before storing anything when today's allowance is already used up.
        if (remain <= 0) return "오늘 보낼 수 있는 단체 문자(300건)를 다 썼어요. 내일 다시 해 주세요"
        // With 150 recipients and 250 already sent today, capped is 100, remain is 50, real is 50
        // and pending is 100.
        val real = minOf(capped, remain)
        val targets = (0 until real).map { recipients.getJSONObject(it) }.let { JSONArray(it) }
        sp(ctx).edit().putString("bulk_job",
            JSONObject().put("to", targets).put("body", body).toString()).apply()
        sp(ctx).edit().putInt("bulk_done", 0).putInt("bulk_total", real).putBoolean("bulk_running", true).apply()
        // REPLACE cancels any worker already queued or running under this name, so the next run
        // reads the job that was just stored.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            WORK, ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(BulkSmsWorker::class.java)
                .setInputData(workDataOf("n" to real)).build())
        val pending = recipients.length() - real
        // Integer division plus one minute: 50 recipients take 150 s, 150 / 60 is 2, and the
        // message shows about 3 minutes.
        val mins = (real * 3) / 60 + 1    // 3초 간격이라 대략의 소요 시간
        return "${real}명에게 3초 간격으로 보내기 시작했어요(약 ${mins}분)" +
            if (pending > 0) " · 나머지 ${pending}명은 한도 때문에 빠졌어요" else ""
    }

    /** 진행 중이면 (완료수, 전체) */
    fun progress(ctx: Context): Pair<Int, Int>? =
        if (sp(ctx).getBoolean("bulk_running", false))
            sp(ctx).getInt("bulk_done", 0) to sp(ctx).getInt("bulk_total", 0) else null

    internal fun setDone(ctx: Context, done: Int, running: Boolean) {
        sp(ctx).edit().putInt("bulk_done", done).putBoolean("bulk_running", running).apply()
    }

    fun stop(ctx: Context) {
        WorkManager.getInstance(ctx).cancelUniqueWork(WORK)
        // The running flag is cleared right away, so progress returns null before the worker has
        // reacted to the cancel.
        sp(ctx).edit().putBoolean("bulk_running", false).apply()
    }

    /** 워커가 읽는 작업 */
    fun job(ctx: Context): org.json.JSONObject? {
        val s = sp(ctx).getString("bulk_job", null) ?: return null
        // Malformed stored JSON returns null, the same as when no job is stored.
        return runCatching { org.json.JSONObject(s) }.getOrNull()
    }

    fun countDone(ctx: Context, n: Int) = addToday(ctx, n)
}
