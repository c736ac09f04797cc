/*
 * Runs the daily morning briefing as periodic background work. schedule works out the delay to the
 * next configured hour and enqueues one unique 24-hour job, or cancels it when the briefing is
 * off. Each run asks the agent for the briefing, appends the reply to the stored conversation and
 * posts it as a notification. The on/off setting is checked again at run time, so a job already
 * queued does nothing after the briefing is switched off.
 */
package com.dalvodex.kimchi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * kimchi: 설정한 시각에 매일 아침 브리핑을 만들어 대화 기록에 남기고 알림으로 띄우는 워커.
 */
class BriefingWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val c = applicationContext
        if (!Prefs.getBriefingOn(c)) return Result.success() // 브리핑이 꺼져 있으면 아무 일도 하지 않는다.

        // 에이전트에게 아침 브리핑을 맡기는 요청.
        val ask = Msg(
            "user",
            "[자동 아침 브리핑] daily_brief 로 날씨·미세먼지·우산·오늘 일정·할 일·곧 만료 기프티콘·택배·환율·관심 종목·응원 팀 경기·좋아하는 가수 오늘 일정을 모으고, 좋아하는 가수 일정이 있으면 '오늘 OO 일정' 한 줄을 넣고, 출근 정류장 저장돼 있으면 transit 로 도착도 확인해서 5줄 이내로 아침 인사와 함께 정리해 줘. 카드는 만들지 마."
        )
        val store = Store(c)
        val reply = Agent(c, store).run(listOf(ask)) { }
        // A blank reply returns retry, so WorkManager runs the job again later under its backoff
        // rule and no empty message is saved.
        if (reply.say.isBlank()) return Result.retry()

        // 브리핑을 대화 기록에 남기고 알림으로 띄운다.
        val msgs = store.messages()
        // The whole history is loaded, the briefing is appended at the end and the full list is
        // written back.
        msgs += Msg("assistant", "☀️ ${reply.say}")
        store.saveMessages(msgs)
        notify(c, reply.say)
        return Result.success()
    }

    companion object {
        private const val NAME = "kimchi-briefing"

        /** 브리핑 내용을 알림으로 띄운다. */
        fun notify(ctx: Context, text: String) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // Creating a channel that already exists with the same id does not add a second one,
            // so this is repeated on every call.
            nm.createNotificationChannel(NotificationChannel("brief", tr(ctx, R.string.b_ch_brief),
                NotificationManager.IMPORTANCE_DEFAULT))
            val open = PendingIntent.getActivity(
                ctx, 1, Trusted.main(ctx), PendingIntent.FLAG_IMMUTABLE)
            // The collapsed view shows the first 80 characters; BigTextStyle shows the full text
            // when expanded.
            val n = NotificationCompat.Builder(ctx, "brief")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(tr(ctx, R.string.b_brief_title))
                .setContentText(text.take(80))
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(open).setAutoCancel(true).build()
            // The fixed id 2001 makes each new briefing replace the previous briefing notification
            // instead of adding another.
            runCatching { nm.notify(2001, n) } // 알림을 보내지 못해도 조용히 넘긴다.
        }

        /** 설정한 시각에 맞춰 매일 브리핑을 예약하고, 꺼져 있으면 취소한다. */
        fun schedule(ctx: Context) {
            val wm = WorkManager.getInstance(ctx)
            if (!Prefs.getBriefingOn(ctx)) { wm.cancelUniqueWork(NAME); return }
            val hour = Prefs.getBriefingHour(ctx)
            val now = Calendar.getInstance()
            val first = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
                // With the hour set to 7 and the time now 09:30, today's 07:00 is already past, so
                // first becomes tomorrow at 07:00 and delay is 21.5 hours.
                if (before(now)) add(Calendar.DAY_OF_MONTH, 1)      // 이미 지난 시각이면 내일 아침부터
            }
            val delay = first.timeInMillis - now.timeInMillis
            val req = PeriodicWorkRequestBuilder<BriefingWorker>(24, TimeUnit.HOURS)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS).build()
            // UPDATE keeps a single job under NAME and swaps in this request, so changing the hour
            // takes effect on the next call.
            wm.enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.UPDATE, req)
        }
    }
}
