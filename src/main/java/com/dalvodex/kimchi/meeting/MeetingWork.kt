/*
 * Runs a meeting's post-recording work on a background thread. afterStop saves the meeting record,
 * then run transcribes it if it has no lines and summarizes it if its minutes are blank or a
 * resummary is asked for. Progress goes out through status and listener, and busy lets only one
 * meeting be processed at a time. On success it may flag pendingNotion and posts a completion
 * notification only when no listener is attached.
 */
package com.dalvodex.kimchi.meeting

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MeetingWork {
    /**
     * Set while the UI is showing, and also used in notifyDone as the foreground check.
     */
    @Volatile var listener: (() -> Unit)? = null
    /**
     * Empty means idle or that the last run succeeded; otherwise it holds a progress or failure
     * message.
     */
    @Volatile var status: String = ""
        private set
    @Volatile var busy: String? = null
        private set
    @Volatile var pendingNotion: String? = null  // auto 모드 백그라운드 성공을 UI가 비우도록

    fun afterStop(ctx: Context, id: String, sec: Int, title: String = "") {
        val c = ctx.applicationContext
        // A meeting that is already saved keeps its own title and duration; otherwise the id is
        // parsed as the start time passed to Date.
        val m = MeetingNotes.get(c, id) ?: MeetingNotes.Meeting(
            id, id.toLong(), sec,
            title.ifBlank { defaultTitle(c, id.toLong()) }, emptyMap(), emptyList())
        MeetingNotes.save(c, m)
        run(c, id)
    }

    fun run(ctx: Context, id: String, resummarize: Boolean = false) {
        // While another meeting is being processed, this call returns without doing anything.
        if (busy != null) return
        busy = id
        tell(ctx.tr(R.string.mt_st_transcribing))
        Thread {
            val r = runCatching {
                var m = MeetingNotes.get(ctx, id) ?: error(ctx.tr(R.string.mt_err_none))
                if (m.lines.isEmpty())
                    m = MeetingNotes.transcribe(ctx, id, m.at, m.dur, m.title)
                // Transcription is skipped when lines already exist, so a rerun after a failed
                // summary goes straight to summarizing.
                if (m.minutes.isBlank() || resummarize) {
                    tell(ctx.tr(R.string.mt_st_summarizing))
                    MeetingNotes.summarize(ctx, id)
                }
            }
            // Cleared before the final tell so that the listener sees the job as finished.
            busy = null
            tell(r.exceptionOrNull()?.let { ctx.tr(R.string.mt_st_fail, it.message ?: "") } ?: "")
            // 성공 시에만 Notion 자동내보내기
            if (r.isSuccess) {
                if (MeetingNotes.notionCfg(ctx).auto) {
                    val m = MeetingNotes.get(ctx, id)
                    // Only meetings with no export URL yet are flagged for the UI to export.
                    if (m != null && MeetingNotes.notionUrl(ctx, m).isBlank())
                        pendingNotion = id
                }
                notifyDone(ctx, id)
                listener?.invoke()
            }
        }.start()
    }

    fun defaultTitle(ctx: Context, at: Long) =
        ctx.tr(R.string.mt_default_title,
            SimpleDateFormat("M/d HH:mm", Locale.US).format(Date(at)))

    private fun tell(s: String) { status = s; listener?.invoke() }

    private fun notifyDone(ctx: Context, id: String) {
        if (listener != null) return  // 앱이 포그라운드면 인앱 갱신으로 충분
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(
            "meeting_done", ctx.tr(R.string.mt_title), NotificationManager.IMPORTANCE_DEFAULT))
        // Request code and notification id are both fixed at 43, so each completion replaces the
        // previous notification, and FLAG_UPDATE_CURRENT puts the newest meeting id in the intent.
        val pi = PendingIntent.getActivity(ctx, 43,
            Intent(ctx, MeetingActivity::class.java).putExtra("id", id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Any failure while posting is swallowed, so the finished job is not affected.
        runCatching {
            nm.notify(43, NotificationCompat.Builder(ctx, "meeting_done")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(ctx.tr(R.string.mt_done))
                .setContentText(MeetingNotes.get(ctx, id)
                    ?.let { MeetingNotes.titleOf(it.minutes, it.title) } ?: "")
                .setContentIntent(pi).setAutoCancel(true).build())
        }
    }
}
