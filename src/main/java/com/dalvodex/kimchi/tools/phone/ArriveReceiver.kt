/*
 * Handles geofence broadcasts. It collects the request ids that fired, rereads the saved entries
 * from `ArriveTool.list`, and posts a high-importance notification for each entry whose id fired.
 * All notifications share one `PendingIntent` that opens the main screen. Titles combine the place
 * with arrival or departure.
 */
package com.dalvodex.kimchi.tools.phone

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.GeofencingEvent
import com.dalvodex.kimchi.Trusted

/**
 * 도착 알림 받는 곳.
 * 발동 때마다 등록 목록을 다시 읽어 알림을 띄운다.
 */
class ArriveReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        // Intents that are not geofencing events, or that carry an error, are dropped without
        // notifying.
        val event = GeofencingEvent.fromIntent(i) ?: return
        if (event.hasError()) return
        val fired = event.triggeringGeofences?.map { it.requestId } ?: emptyList()
        val list = ArriveTool.list(ctx)
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // The channel must exist before `notify`, so it is created on every broadcast.
        nm.createNotificationChannel(
            NotificationChannel("arrive", "도착 알림", NotificationManager.IMPORTANCE_HIGH),
        )
        val pi = PendingIntent.getActivity(
            ctx, 32, Trusted.main(ctx),
            PendingIntent.FLAG_IMMUTABLE,
        )
        for (k in 0 until list.length()) {
            val it = list.getJSONObject(k)
            // Entries whose id did not fire are skipped, and fired ids with no saved entry produce
            // nothing.
            if (it.optString("id") !in fired) continue
            // A failure while posting one entry is swallowed, so the remaining fired entries still
            // get notified.
            runCatching {
                // The id comes from the entry id's hash, so when the same geofence fires again it
                // replaces its earlier notification instead of stacking a new one.
                nm.notify(
                    it.optString("id").hashCode(),
                    NotificationCompat.Builder(ctx, "arrive")
                        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                        .setContentTitle(
                            "📍 " + it.optString("place") +
                                (if (it.optString("on") == "exit") " 떠남" else " 도착"),
                        )
                        .setContentText(it.optString("text"))
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .build(),
                )
            }
        }
    }
}
