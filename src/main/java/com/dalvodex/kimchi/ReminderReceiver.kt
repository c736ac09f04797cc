/*
 * Posts a high-importance reminder notification on each broadcast, using the intent's "text" extra
 * or a default string; tapping it opens the main screen.
 */
package com.dalvodex.kimchi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Calling this again with an existing channel id does not create a second channel.
        nm.createNotificationChannel(NotificationChannel("remind", tr(ctx, R.string.b_ch_remind),
            NotificationManager.IMPORTANCE_HIGH))
        val open = PendingIntent.getActivity(ctx, 0, Trusted.main(ctx),
            PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, "remind").setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(tr(ctx, R.string.b_name))
            .setContentText(intent.getStringExtra("text") ?: tr(ctx, R.string.b_reminder))
            .setContentIntent(open).setAutoCancel(true).build()
        // The id is the current time cut to Int, so separate reminders usually stay as separate
        // notifications.
        runCatching { nm.notify(System.currentTimeMillis().toInt(), n) }   // 실패하면 조용히 무시
    }
}
