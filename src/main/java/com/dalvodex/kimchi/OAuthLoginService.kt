package com.dalvodex.kimchi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

// ChatGPT 로그인 콜백(루프백)을 기다리는 동안만 프로세스를 살려 두는 짧은 전경서비스.
class OAuthLoginService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CH, "로그인", NotificationManager.IMPORTANCE_LOW))
        val notif = NotificationCompat.Builder(this, CH)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("로그인 기다리는 중…")
            .setOngoing(true).setOnlyAlertOnce(true)
            .build()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
            else startForeground(ID, notif)
        } catch (t: Throwable) {
            // Without the foreground state the login still goes on; only the keep-alive is lost.
            stopSelf()
        }
        return START_NOT_STICKY
    }

    // A short service must stop when its time is up.
    override fun onTimeout(startId: Int) = stopSelf()

    companion object {
        private const val CH = "oauth_wait"
        private const val ID = 7403

        fun start(ctx: Context) {
            runCatching { ctx.startForegroundService(Intent(ctx, OAuthLoginService::class.java)) }
        }

        fun stop(ctx: Context) {
            runCatching { ctx.stopService(Intent(ctx, OAuthLoginService::class.java)) }
        }
    }
}
