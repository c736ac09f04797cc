package com.dalvodex.kimchi.friends

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.os.Build
import android.os.IBinder
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Trusted
import com.dalvodex.kimchi.tr

import org.json.JSONObject

/**
 * An optional foreground service that keeps the call signalling connection open while the user
 * has "Always listen for calls" turned on.
 *
 * It shows the required ongoing notification with an Off action. It also handles the Decline
 * action of the ringing notification.
 */
class CallListenService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A Decline is handled before the listening check, so tapping it still ends the ring and tells
     * the caller even when listening is off.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // "Decline" on the ringing notification: stop the ring, drop the pending offer and tell
        // the caller the call is over.
        val decline = intent?.getStringExtra("decline")
        if (decline != null) {
            stopRing(this)
            RtcSignal.pendingOffer.remove(decline)
            // The bye is sent off the main thread. runCatching swallows any failure, so a failed
            // send never crashes the service.
            Thread { runCatching { RtcSignal.send(this, decline, JSONObject().put("t", "bye")) } }.start()
        }
        // With listening off or no own id, the service stops itself. START_NOT_STICKY keeps the
        // system from restarting it.
        if (!on(this) || Friends.myId(this).isEmpty()) {
            stopSelf(); return START_NOT_STICKY
        }

        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH, tr(R.string.f_ch_listen),
                NotificationManager.IMPORTANCE_MIN).apply { setShowBadge(false) }
        )
        // Request codes 7307 and 7308 differ from the ring's 7303 to 7306, so these PendingIntents
        // never replace the ring's.
        val open = PendingIntent.getActivity(this, 7307, Trusted.main(this),
            PendingIntent.FLAG_IMMUTABLE)
        val offIntent = PendingIntent.getService(this, 7308,
            Intent(this, CallListenService::class.java).putExtra("off", true),
            PendingIntent.FLAG_IMMUTABLE)

        // The Off action lands here. set(false) stores the preference and stops the service before
        // any foreground notification is posted.
        if (intent != null && intent.getBooleanExtra("off", false)) {
            set(this, false); return START_NOT_STICKY
        }
        val notif: Notification = NotificationCompat.Builder(this, CH)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(tr(R.string.f_listen_title))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true).setSilent(true)
            .setContentIntent(open)
            .addAction(0, tr(R.string.f_turn_off), offIntent)
            .build()
        // From API 34 on, startForeground must name a foreground service type. Special use is the
        // type declared here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else startForeground(ID, notif)
        // Keep the signalling connection open while this service runs.
        RtcSignal.keepOpen(this, true)
        // START_STICKY asks the system to restart the service after killing it. A restart brings a
        // null intent, which skips the decline and off handling.
        return START_STICKY
    }

    override fun onDestroy() {
        RtcSignal.keepOpen(this, false)
        super.onDestroy()
    }

    companion object {
        private const val CH = "call_listen"
        private const val ID = 7301

        const val PREF = "call_listen"

        fun on(ctx: Context): Boolean =
            ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).getBoolean(PREF, false)

        fun set(ctx: Context, on: Boolean) {
            ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean(PREF, on).apply()
            // The preference is written first, so the running service sees the new value.
            if (on) start(ctx) else ctx.stopService(Intent(ctx, CallListenService::class.java))
        }

        /**
         * Starts the service only when it will stay (listening on and an own id), since a foreground
         * start that stops before startForeground is an error. A refused background start is dropped.
         */
        fun start(ctx: Context) {
            if (!on(ctx) || Friends.myId(ctx).isEmpty()) return
            runCatching { ContextCompat.startForegroundService(ctx, Intent(ctx, CallListenService::class.java)) }
        }

        // ── The ring ──────────────────────────────────────────────────────────────────────────
        //
        // The ringing surface is a high-priority notification with a full-screen intent, so the
        // system shows it as an incoming-call screen over the lock screen, or as a heads-up banner
        // when the user is active.
        private const val CH_RING = "call_ring"
        const val RING_ID = 7302

        /** Shows the incoming-call notification for [friendId]. */
        fun ring(ctx: Context, friendId: String, label: String, video: Boolean) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // The channel is created only once. A channel's sound and vibration cannot be changed
            // by the app afterwards, so edits here reach only fresh installs.
            if (nm.getNotificationChannel(CH_RING) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CH_RING, ctx.tr(R.string.f_ch_ring),
                        NotificationManager.IMPORTANCE_HIGH).apply {
                        setSound(
                            Settings.System.DEFAULT_RINGTONE_URI,
                            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build(),
                        )
                        enableVibration(true)
                        // No initial delay, then three 800 ms buzzes with 600 ms pauses between
                        // them.
                        vibrationPattern = longArrayOf(0, 800, 600, 800, 600, 800)
                    }
                )
            }
            // Decline goes through the service, which ends the ring and tells the caller.
            val declineIntent = PendingIntent.getService(ctx, 7303,
                Intent(ctx, CallListenService::class.java).putExtra("decline", friendId),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val notif = NotificationCompat.Builder(ctx, CH_RING)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(ctx.tr(if (video) R.string.f_ring_title_video else R.string.f_ring_title_voice, label))
                .setContentText(ctx.tr(R.string.f_ring_text))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true).setAutoCancel(true)
                .setTimeoutAfter(45_000)                      // unanswered → the system ends it anyway
                // Tapping the body opens the call without accepting it. The tap and the
                // full-screen intent use separate request codes, so they are separate PendingIntents.
                .setContentIntent(ringOpen(ctx, friendId, 7304, accept = false))
                .setFullScreenIntent(ringOpen(ctx, friendId, 7305, accept = false), true)
                .addAction(0, ctx.tr(R.string.f_decline), declineIntent)
                .addAction(0, ctx.tr(R.string.f_accept), ringOpen(ctx, friendId, 7306, accept = true))
                .build()
            // repeat the ringtone until the notification is answered or cancelled
            notif.flags = notif.flags or Notification.FLAG_INSISTENT
            // The fixed RING_ID means a new ring replaces the previous one, and stopRing cancels
            // whichever ring is showing.
            nm.notify(RING_ID, notif)
        }

        /**
         * With FLAG_UPDATE_CURRENT, each new ring overwrites the friend and accept extras of the
         * earlier PendingIntent that used the same code.
         */
        private fun ringOpen(ctx: Context, friendId: String, code: Int, accept: Boolean): PendingIntent =
            PendingIntent.getActivity(ctx, code,
                Intent(ctx, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("friend", friendId).putExtra("incoming", true).putExtra("accept", accept),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        /** Stop ringing. */
        fun stopRing(ctx: Context) {
            // Cancelling the notification also ends its insistent ringtone.
            ctx.getSystemService(NotificationManager::class.java).cancel(RING_ID)
        }
    }
}
