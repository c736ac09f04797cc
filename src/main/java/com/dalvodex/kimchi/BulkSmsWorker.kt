/*
 * Runs a stored bulk job in the background. It reads the recipients and the body from BulkSms.job,
 * sends each personalized message through Sms.send with a 3-second pause between sends, and
 * updates an ongoing progress notification that has a cancel action. After the loop it marks the
 * stored progress as finished and adds the successful sends to the day's count. It then posts a
 * summary notification and appends the same summary to the saved messages.
 */
package com.dalvodex.kimchi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * 다건 문자 발송 백그라운드 워커.
 *
 * 한 건씩 3초 간격으로 보내고, 진행 상황을 알림과 BulkSms 에 기록한다.
 */
class BulkSmsWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        val app = applicationContext
        // When no job is stored, or the stored job can't be parsed, the work ends as successful
        // without sending anything.
        val job = BulkSms.job(app) ?: return Result.success()
        val targets = job.getJSONArray("to")
        val body = job.getString("body")
        val nm = app.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("bulk", tr(app, R.string.b_ch_bulk), NotificationManager.IMPORTANCE_LOW))
        // 중간에 멈출 수 있게 "일시정지" 버튼을 알림에 붙인다
        val stopPi = WorkManager.getInstance(app).createCancelPendingIntent(id)

        var ok = 0
        var fail = 0
        delay(5_000) // 첫 건 전에 5초 쉬고 시작
        for (i in 0 until targets.length()) {
            if (isStopped) break          // "일시정지" 버튼을 누르면 멈춘다
            val r = targets.getJSONObject(i)
            // Any exception thrown while sending becomes the failure text "실패", so that recipient
            // is counted as failed.
            val one = runCatching {
                val num = r.optString("number")
                Sms.send(app, num, BulkSms.personalize(body, r.optString("name")))
            }.getOrElse { "실패" }
            // A send counts as failed when the returned text contains either marker word, and
            // every other result counts as sent.
            if (one.contains("실패") || one.contains("이상")) fail++ else ok++
            runCatching {
                nm.notify(4001, NotificationCompat.Builder(app, "bulk")
                    .setSmallIcon(android.R.drawable.sym_action_email)
                    .setContentTitle(tr(app, R.string.b_bulk_progress, i + 1, targets.length()))
                    .setProgress(targets.length(), i + 1, false).setOngoing(true)
                    .addAction(0, tr(app, R.string.b_pause), stopPi)
                    .build())
            }
            // The stored done count is the number of recipients attempted so far, and failures are
            // included in it.
            BulkSms.setDone(app, i + 1, true)
            // Catching the cancellation of this pause ends the loop, so the summary steps below
            // still run.
            try { delay(3_000) } catch (e: CancellationException) { break }  // 3초 간격
        }
        // After an early stop, ok + fail is the number of recipients attempted, which is less than
        // the total.
        BulkSms.setDone(app, ok + fail, false)
        // Only successful sends are added to the daily total that start checks.
        BulkSms.countDone(app, ok)
        nm.cancel(4001)
        // When paused, the number left is the total minus the recipients attempted: 50 targets
        // with 18 sent and 2 failed leaves 30.
        val msg = (if (isStopped) tr(app, R.string.b_bulk_paused, ok, targets.length() - ok - fail)
                  else tr(app, R.string.b_bulk_done, ok)) +
                  (if (fail > 0) tr(app, R.string.b_bulk_failed, fail) else "")
        runCatching {
            nm.notify(4002, NotificationCompat.Builder(app, "bulk")
                .setSmallIcon(android.R.drawable.sym_action_email)
                .setContentTitle(msg).setAutoCancel(true).build())
        }
        // Appends the summary as an assistant message to the saved message list.
        Store(app).let { s ->
            val m = s.messages(); m += Msg("assistant", msg); s.saveMessages(m)
        }
        return Result.success()
    }
}
