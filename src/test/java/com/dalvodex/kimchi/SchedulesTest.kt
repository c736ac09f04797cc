/*
 * Runs Schedules end to end on a test WorkManager with a synchronous executor. Adding a schedule
 * enqueues unique work named sched-<id>, with an initial delay up to its time. The test driver
 * then marks that delay met, and the worker posts the task and the agent's reply into the Store
 * chat. TestFlags.fakeAi echoes the last user text, so the reply can be matched against the task.
 * A daily entry then moves a day on and waits again, and a one-off entry is removed.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.webkit.WebView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A schedule runs ScheduleWorker at its time through WorkManager, the agent's reply lands in the chat. */
@RunWith(RobolectricTestRunner::class)
class SchedulesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks for the WorkManager instance that setUp installed.
     */
    private val wm get() = WorkManager.getInstance(ctx)

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Browser.web = WebView(ctx)
        // The agent's model answers with a message quoting what it was asked.
        TestFlags.fakeAi = { input, _ ->
            val asked = input.getJSONObject(input.length() - 1).getJSONArray("content").getJSONObject(0).optString("text")
            JSONArray().put(JSONObject().put("type", "message").put("content", JSONArray()
                .put(JSONObject().put("type", "output_text").put("text", "확인했어요: $asked"))))
        }
    }

    @After fun tearDown() { TestFlags.fakeAi = null; Browser.web = null }

    /**
     * single() fails if the unique name holds no work item or more than one.
     */
    private fun work(id: String): WorkInfo = wm.getWorkInfosForUniqueWork("sched-$id").get().single()

    private fun runDue(id: String) {
        val w = work(id).id
        // Marking the delay met runs the work at once instead of after hours. The loop then polls
        // every 20 ms for up to 20 seconds, and on timeout it returns quietly, leaving the asserts
        // to fail.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setInitialDelayMet(w)
        // The coroutine worker finishes on a background thread.
        val end = System.currentTimeMillis() + 20_000
        while (wm.getWorkInfoById(w).get()?.state?.isFinished == false && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    private fun ms(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test fun dailyScheduleRunsAtItsTimeSavesTheReplyAndMovesADayOn() {
        // Seconds and nanos are zeroed because the time goes in as yyyy-MM-dd HH:mm text, while
        // next is compared to the exact millis.
        val at = LocalDateTime.now().plusHours(2).withSecond(0).withNano(0)
        Schedules.add(ctx, "우유 최저가 확인", at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")), "daily")
        val s = Schedules.all(ctx).single()
        val id = s.getString("id")
        assertEquals(ms(at), s.getLong("next"))
        // Waiting for its time, and nothing ran yet.
        val before = work(id)
        assertEquals(WorkInfo.State.ENQUEUED, before.state)
        // The delay was taken when the work was enqueued, so it is only checked to within a minute
        // of the time still left.
        assertTrue(abs(before.initialDelayMillis - (ms(at) - System.currentTimeMillis())) < 60_000)
        assertTrue(Store(ctx).messages().isEmpty())

        runDue(id)

        val chat = Store(ctx).messages()
        // The task line sits second to last, just before the assistant's reply.
        assertEquals("[⏰ 예약 작업] 우유 최저가 확인", chat[chat.size - 2].text)
        assertEquals("assistant", chat.last().role)
        assertTrue(chat.last().text, chat.last().text.contains("우유 최저가 확인"))
        // Done: the daily entry moves a day on and waits again.
        assertEquals(ms(at.plusDays(1)), Schedules.all(ctx).single().getLong("next"))
        assertEquals(WorkInfo.State.ENQUEUED, work(id).state)
    }

    @Test fun oneOffScheduleIsGoneAfterItsRun() {
        Schedules.add(ctx, "택배 조회", LocalDateTime.now().plusMinutes(30)
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")), "none")
        val id = Schedules.all(ctx).single().getString("id")
        assertTrue(Schedules.listText(ctx).startsWith("[$id]"))
        runDue(id)
        assertTrue(Store(ctx).messages().last().text.contains("택배 조회"))
        // A run without repeat deletes the entry instead of moving it on.
        assertTrue(Schedules.all(ctx).isEmpty())
    }
}
