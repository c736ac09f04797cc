/*
 * Foreground service that keeps the process alive while work runs, showing a notification with
 * open and stop actions. Callers go through the companion's start and stop, which share a volatile
 * running flag, so repeat starts are ignored and stop acts only after a start. The service itself
 * clears the flag when startForeground fails, on timeout, and in onDestroy. START_NOT_STICKY means
 * the system does not recreate the service after killing it.
 */
package com.dalvodex.kimchi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

// 어시가 일하는 동안만 프로세스를 유지하는 저전력 전경서비스.
class WorkService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    // 시간 제한에 걸리면 스스로 멈춰요.
    override fun onTimeout(startId: Int, fgsType: Int) {
        running = false
        stopSelf()
    }

    // startForeground를 못 켜면 스스로 멈춰 '원래 상태'로 돌아가요.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only when missing.
        if (nm.getNotificationChannel(CH) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CH, this@WorkService.tr(R.string.work_keep_ch), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val open = PendingIntent.getActivity(
            this, 23, Trusted.main(this).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        // Uses the same request code (22) and target as WorkNotice's stop action, so both
        // notifications' buttons reach WorkStopReceiver.
        val stop = PendingIntent.getBroadcast(
            this, 22, Intent(this, WorkStopReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(this, CH)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(this@WorkService.tr(R.string.work_keep_title))
            .setContentText(this@WorkService.tr(R.string.work_keep_text))
            .setOngoing(true).setOnlyAlertOnce(true)
            .setProgress(0, 0, true)
            .setContentIntent(open)
            .addAction(0, getString(R.string.m_stop), stop)
            .build()
        try {
            // From API 29, the data-sync foreground type is passed along with the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else startForeground(ID, notif)
        } catch (t: Throwable) {
            running = false
            stopSelf() // 못켜면 '원래 상태(비전경)'로
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    companion object {
        private const val CH = "work_keep"
        private const val ID = 7402
        @Volatile
        private var running = false // startForegroundService는 비동기라 중복호출을 직접 막아야 해요

        // 예외는 삼켜서 일을 막지 않아요.
        fun start(ctx: Context) {
            if (running) return
            try {
                ctx.startForegroundService(Intent(ctx, WorkService::class.java))
                // Set only after the call returns, so a throwing start leaves running false and a
                // later start tries again.
                running = true
            } catch (t: Throwable) {
                // '원래 상태'로 조용히 — 실패해도 일은 진행.
            }
        }

        // 안 켜졌으면 조용히.
        fun stop(ctx: Context) {
            if (!running) return
            // Cleared before stopService, so even a failing stop lets the next start proceed.
            running = false
            try {
                ctx.stopService(Intent(ctx, WorkService::class.java))
            } catch (t: Throwable) {
            }
        }
    }
}
