/*
 * Runs one check of a single long-term goal. It reads the goal id from the input data and looks up
 * the matching active goal in Goals. It sends that goal and its full log to Agent as one user
 * message. Unless the reply contains the exact "nothing to report" phrase, it appends the reply to
 * the stored chat through Store and posts a notification that opens the main screen.
 */
package com.dalvodex.kimchi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * 장기 목표 한 건의 주기 점검.
 * 에이전트에게 목표+기록을 읽히고, 직접 다음 수순을 진행하게 한 다음 상태 변화를 알림으로 푸시한다.
 */
class GoalWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        // A request with no id fails. An unknown or inactive goal returns success without running
        // the agent.
        val id = inputData.getString("id") ?: return Result.failure()
        val goal = Goals.all(applicationContext).firstOrNull {
            // Goals marked done are skipped here, so a one-time runNow request for a finished goal
            // does nothing.
            it.optString("id") == id && it.optString("status") == "active"
        } ?: return Result.success()

        Schedules.ensureBrowser(applicationContext)
        val store = Store(applicationContext)
        val msg = Msg(
            role = "user",
            text = "[🎯 장기 목표 점검] (목표 번호 $id)\n${Goals.full(goal)}\n\n" +
                "지난 기록을 읽고, 목표에 다가가는 다음 한 걸음을 직접 진행해라(검색·가격 확인·정보 찾기·할 일 정리 등).\n" +
                "한 일과 알게 된 것을 goal_note(id=$id)로 꼭 기록하고, 목표를 이뤘으면 status=done 으로 기록한다.\n" +
                "사용자에게 알릴 만한 변화(가격 하락, 예약 가능, 마감 임박, 목표 달성)가 있으면 짧게 말하고, " +
                "없으면 정확히 \"알릴 것 없음\"이라고만 답한다.",
        )
        // The empty lambda ignores progress updates. Only the final reply's say, actions and steps
        // are used below.
        val reply = Agent(applicationContext, store).run(listOf(msg)) { }

        // The prompt asks for that exact phrase when nothing changed. A reply that contains it
        // anywhere, even inside a longer text, skips both the chat entry and the notification.
        if (!reply.say.contains("알릴 것 없음")) {
            // The whole message list is read, extended by one entry and written back.
            val msgs = store.messages()
            msgs.add(
                Msg(
                    role = "assistant",
                    text = "🎯 ${goal.optString("title")}\n${reply.say}",
                    actions = reply.actions,
                    steps = reply.steps.joinToString("\n").let { if (it.isEmpty()) "" else "$it\n\n" },
                ),
            )
            store.saveMessages(msgs)

            // The channel must exist before notify on Android 8 and later. Creating it again on
            // every run is allowed.
            val nm = applicationContext.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel("goal", tr(applicationContext, R.string.b_ch_goal), NotificationManager.IMPORTANCE_DEFAULT),
            )
            val open = PendingIntent.getActivity(
                applicationContext, 6, Trusted.main(applicationContext),
                PendingIntent.FLAG_IMMUTABLE,
            )
            runCatching {
                // Example: an id ending in "123456" gives 123456 + 7 = 123463. Goals whose ids
                // share the last six digits replace each other's notification. A non-numeric id
                // throws here, and runCatching then skips the notification.
                val notifId = id.takeLast(6).toInt() + 7
                nm.notify(
                    notifId,
                    NotificationCompat.Builder(applicationContext, "goal")
                        .setSmallIcon(android.R.drawable.star_on)
                        .setContentTitle("🎯 ${goal.optString("title").take(30)}")
                        .setContentText(reply.say.take(80))
                        .setStyle(NotificationCompat.BigTextStyle().bigText(reply.say))
                        .setContentIntent(open)
                        .setAutoCancel(true)
                        .build(),
                )
            }
        }
        // Both branches return success, so the periodic schedule goes on unchanged.
        return Result.success()
    }
}
