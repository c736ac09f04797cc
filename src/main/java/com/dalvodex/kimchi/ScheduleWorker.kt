/*
 * Runs one stored schedule, looked up by the id in its input data, as a user message through
 * Agent. It then appends the request and the agent's reply to the chat history, posts a
 * notification with the reply and finally calls Schedules.done. A missing id fails the work, while
 * an id no longer in Schedules.all succeeds without running anything.
 */
package com.dalvodex.kimchi

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** 예약 한 건을 실행하는 등록형 작업. */
class ScheduleWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        val id = inputData.getString("id") ?: return Result.failure()
        val list = Schedules.all(applicationContext)
        // Returning success for a vanished schedule ends the work rather than failing it.
        val s = list.firstOrNull { it.optString("id") == id } ?: return Result.success()
        Schedules.ensureBrowser(applicationContext)
        val store = Store(applicationContext)
        val prompt = s.optString("prompt")
        val msg = Msg(role = "user", text = "[⏰ 예약 작업] $prompt")
        // The progress callback is empty, so only the final result is used.
        val r = Agent(applicationContext, store).run(listOf(msg)) { }
        // 요청과 결과를 채팅 기록에 남긴다. 실행 단계가 있으면 빈 줄을 덧붙여 함께 저장한다.
        run {
            val msgs = store.messages()
            val steps = r.steps.joinToString("\n")
            // Steps a and b become a, a newline, b and then a blank line, while no steps give an
            // empty string.
            val execText = if (steps.isEmpty()) "" else steps + "\n\n"
            msgs.add(msg)
            msgs.add(Msg(role = "assistant", text = r.say, actions = r.actions,
                steps = execText))
            store.saveMessages(msgs)
        }
        // 결과 알림
        val ch = "sched"
        val nm = applicationContext.getSystemService(android.app.NotificationManager::class.java)
        nm.createNotificationChannel(android.app.NotificationChannel(
            ch, tr(applicationContext, R.string.b_ch_sched), android.app.NotificationManager.IMPORTANCE_DEFAULT))
        // 알림을 누르면 메인 화면을 연다.
        val pi = android.app.PendingIntent.getActivity(
            applicationContext, 5, Trusted.main(applicationContext),
            android.app.PendingIntent.FLAG_IMMUTABLE)
        // 알림 id는 예약 id 끝 여섯 자리; 숫자가 아니면 알림을 건너뛴다.
        runCatching { nm.notify(id.takeLast(6).toInt(),
            androidx.core.app.NotificationCompat.Builder(applicationContext, ch)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("⏰ " + prompt.take(30))
                .setContentText(r.say.take(80))
                .setStyle(androidx.core.app.NotificationCompat.BigTextStyle().bigText(r.say))
                .setContentIntent(pi).setAutoCancel(true).build()) }
        // Reached even when the notification is skipped, because the runCatching above absorbs a
        // non-numeric id.
        Schedules.done(applicationContext, id)
        return Result.success()
    }
}
