/*
 * Posts two kinds of notification. The ongoing "work" notice uses a fixed ID, so each show call
 * replaces it and done removes it. Per-request "results" notices are keyed by the caller's id.
 * show also stores the cleaned title in step, which done clears, so other code can read the
 * current stage. Both post calls run inside runCatching, so a failed notify does not reach the
 * caller.
 */
package com.dalvodex.kimchi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

// 일하는 중 상태알림 + 빠른 중지버튼 — 일하는 동안 떠있어서
// 폰 안만져도 뭐하는지 보이고 즉시 중단 가능해요.
internal object WorkNotice {

    private const val ID = 4401

    // 현재 단계 — 알림 제목과 같은 값.
    @Volatile
    var step: String = ""
        private set

    fun show(ctx: Context, step: String, sec: Long) {
        // Stored through title, so step equals the shown title: newlines flattened, trimmed, a
        // default when empty, and at most 40 chars.
        this.step = title(step)
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel("work", "일하는 중", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            ctx, 21, Trusted.main(ctx).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        // The stop action broadcasts to WorkStopReceiver, which ends the running request.
        val stop = PendingIntent.getBroadcast(
            ctx, 22, Intent(ctx, WorkStopReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // 알림은 부가장식 — 권한없으면 조용히 통과, 일꾼을 막진 않아요.
        runCatching {
            nm.notify(
                ID, NotificationCompat.Builder(ctx, "work")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle(title(step))
                    .setContentText(sub(sec))
                    .setOngoing(true).setOnlyAlertOnce(true)
                    .setProgress(0, 0, true)
                    .setContentIntent(open)
                    .addAction(0, ctx.getString(R.string.m_stop), stop)
                    .build()
            )
        }
    }

    fun result(ctx: Context, id: String, request: String, result: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel("results", "부탁 결과", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val open = PendingIntent.getActivity(
            ctx, 21, Trusted.main(ctx).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )

        runCatching {
            nm.notify(
                id, 1, NotificationCompat.Builder(ctx, "results")
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(request.lineSequence().first().take(60))
                    .setContentText(result)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setAutoCancel(true)
                    .setContentIntent(open)
                    .build()
            )
        }
    }

    fun done(ctx: Context) {
        step = ""
        runCatching { ctx.getSystemService(NotificationManager::class.java).cancel(ID) }
    }

    fun title(step: String) = step.replace("\n", " ").trim().ifEmpty { "일하는 중" }.take(40)
    /**
     * For example, sec=45 gives "45초째" and sec=125 gives "2분 5초째".
     */
    fun sub(sec: Long) = if (sec < 60) "${sec}초째" else "${sec / 60}분 ${sec % 60}초째"
}
