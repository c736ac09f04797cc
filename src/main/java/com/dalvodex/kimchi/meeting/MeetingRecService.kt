/*
 * Records one meeting at a time from the microphone into a mono 16 kHz AAC MPEG-4 file, then hands
 * the recording id and its length in seconds to the registered callback or to
 * MeetingWork.afterStop. Start and stop both arrive as startService intents, and a "stop" extra
 * ends the take. The max-duration info and onDestroy end it the same way, through finishRec. The
 * id, start time and callback live in the companion as volatile static fields, so screens can read
 * running and elapsed without binding to the service.
 */
package com.dalvodex.kimchi.meeting

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr

/**
 * 회의 녹음을 맡는 서비스. 최대 [MAX_MS] 까지 m4a(AAC)로 녹음하고, 멈추면 전사로 넘긴다.
 */
class MeetingRecService : Service() {

    /**
     * While a recorder is live, a repeated start intent returns START_STICKY and leaves the
     * current take alone. The id is the start time in milliseconds as a string, and it also names
     * the audio file.
     */
    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        if (i?.getBooleanExtra("stop", false) == true) { finishRec(); return START_NOT_STICKY }
        if (rec != null) return START_STICKY
        val rid = System.currentTimeMillis().toString()
        val file = MeetingNotes.audio(this, rid)
        runCatching {
            // MediaRecorder(Context) exists from API 31, so older devices use the deprecated
            // no-argument constructor. A throw from any setup step, prepare or start is caught by
            // runCatching and falls through to stopSelf.
            val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioChannels(1)
            r.setAudioEncodingBitRate(24_000)
            r.setAudioSamplingRate(16_000)
            r.setMaxDuration(MAX_MS); r.setOutputFile(file.absolutePath)
            r.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) finishRec()
            }
            r.prepare(); r.start(); r
        }.onSuccess {
            // State is published only after start succeeds, so running stays false when the
            // microphone could not be opened.
            rec = it; id = rid; startAt = System.currentTimeMillis()
            // From API 30 the microphone type keeps the recording alive once the user leaves the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startForeground(NOTE_ID, note(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            else startForeground(NOTE_ID, note())
            // onSuccess is inline, so this return leaves onStartCommand and skips the stopSelf
            // below.
            return START_STICKY
        }
        stopSelf()   // 마이크를 못 잡으면 서비스를 남기지 않는다
        return START_NOT_STICKY
    }

    private fun finishRec() {
        // Seconds are taken before startAt is cleared; 90,500 ms elapsed gives 90.
        val r = rec; val rid = id; val secs = (elapsed() / 1000).toInt()
        // Fields are cleared before stopSelf, so the onDestroy that follows sees rec as null and
        // does not hand the recording off a second time.
        rec = null; id = null; startAt = 0L
        // stop can throw when almost nothing was recorded, and the recorder is still released
        // afterwards.
        if (r != null) runCatching { r.stop() }
        r?.release()
        stopSelf()
        // 화면이 콜백을 쥐고 있지 않으면 작업으로 전사를 넘긴다.
        if (rid != null) (onStopped?.invoke(rid, secs)) ?: MeetingWork.afterStop(applicationContext, rid, secs)
    }

    override fun onDestroy() { if (rec != null) finishRec(); super.onDestroy() }

    private fun note(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating the channel again with the same id on every call is allowed.
        nm.createNotificationChannel(NotificationChannel("meeting", tr(R.string.mt_title), NotificationManager.IMPORTANCE_LOW))
        // Request codes 41 and 42 keep the tap and stop PendingIntents distinct.
        fun pi(code: Int, tap: Intent) = PendingIntent.getActivity(
            this, code, tap.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, "meeting")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(tr(R.string.mt_recording))
            .setUsesChronometer(true)
            .setWhen(System.currentTimeMillis())
            .setOngoing(true).setSilent(true)
            // 누르면 회의 화면으로 돌아간다.
            .setContentIntent(pi(41, Intent(this, MeetingActivity::class.java)))
            .addAction(0, tr(R.string.mt_stop),
                PendingIntent.getService(this, 42, Intent(this, MeetingRecService::class.java).putExtra("stop", true),
                    PendingIntent.FLAG_IMMUTABLE))
            .build()
    }

    override fun onBind(i: Intent?): IBinder? = null

    companion object {
        /**
         * At 7,200,000 ms the recorder raises MAX_DURATION_REACHED and finishRec ends the take.
         */
        const val MAX_MS = 2 * 60 * 60 * 1000   // 녹음 최대 길이(2시간)
        private const val NOTE_ID = 43

        /** 지금 돌고 있는 녹음의 id. 녹음 중이 아니면 null. */
        @Volatile var id: String? = null
            private set
        /** 녹음이 멈출 때 id 와 길이(초)로 불린다. 없으면 MeetingWork.afterStop 이 이어받는다. */
        @Volatile var onStopped: ((String, Int) -> Unit)? = null
        @Volatile var startAt = 0L
            private set

        val running get() = id != null
        fun start(ctx: Context) { ctx.startService(Intent(ctx, MeetingRecService::class.java)) }
        fun stop(ctx: Context): ComponentName? = ctx.startService(Intent(ctx, MeetingRecService::class.java).putExtra("stop", true))
        /**
         * Returns 0 when idle; during a take, it returns now minus startAt.
         */
        fun elapsed() = if (startAt != 0L) System.currentTimeMillis() - startAt else 0L
    }

    /**
     * Non-null only between a successful start and finishRec.
     */
    private var rec: MediaRecorder? = null
}
