/*
 * Runs DataWatch.check once per work run and posts each returned line as its own notification on
 * the "data_watch" channel, all sharing one tap intent. An empty result posts nothing and creates
 * no channel.
 */
package com.dalvodex.kimchi.tools.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Trusted
import com.dalvodex.kimchi.tr

/** 한 시간마다 DataWatch.check 를 돌려, 새로 맞은 변화마다 알림 하나. 실패해도 기록만 하고 성공으로 끝냄 */
class DataWatchWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // The outer runCatching covers check and channel setup, while each notify has its own, so
        // one failed notice does not stop the rest.
        runCatching {
            val lines = DataWatch.check(ctx)
            if (lines.isEmpty()) return@runCatching
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel("data_watch", tr(ctx, R.string.b_ch_remind), NotificationManager.IMPORTANCE_DEFAULT))
            val pi = PendingIntent.getActivity(ctx, 23, Trusted.main(ctx), PendingIntent.FLAG_IMMUTABLE)
            // Each line gets its own id, so notices of one run do not replace each other.
            val base = (System.currentTimeMillis() / 1000 % 100000).toInt() * 10
            lines.forEachIndexed { i, line ->
                runCatching { nm.notify(4100000 + (base + i) % 900000, NotificationCompat.Builder(ctx, "data_watch")
                    .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(tr(ctx, R.string.app_name))
                    .setContentText(line).setStyle(NotificationCompat.BigTextStyle().bigText(line))
                    .setContentIntent(pi).setAutoCancel(true).build()) }
            }
        }.onFailure { Log.w("KB", "data watch: ${it.message}") }
        // Success is returned even after a logged failure, so WorkManager does not retry the run.
        return Result.success()
    }
}
