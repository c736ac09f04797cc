package com.dalvodex.kimchi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The start: the manifest's launcher opens the chat (or onboarding), and the chat answers through the LLM stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by tests that start the stub; null otherwise.
     */
    private var stub: Process? = null

    @Before fun setUp() {
        // Test WorkManager, so work enqueued at launch can be read back.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        // The lock stays on in the app; the tests turn it off as Settings does.
        Prefs.setAppLock(ctx, false)
        // Nothing here may reach a real server: an unused local port until a test starts the stand-in.
        // The taste nudge is off: at meal hours it would add its own exchange to the chat.
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit().putBoolean("taste_nudge_on", false)
            .putString("llm_base_url", "http://127.0.0.1:1").putString(SelfUpdate.BASE_PREF, "http://127.0.0.1:1").commit()
    }

    /**
     * Ends any stub this test started.
     */
    @After fun tearDown() { stub?.destroy() }

    /** Starts what the launcher entry of the manifest names, with the given extras. */
    private fun start(extras: Intent.() -> Unit = {}): ActivityController<Activity> {
        // The launcher intent from the package manager, so the test follows whichever activity the
        // manifest names.
        val i = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!.apply(extras)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(i.component!!.className) as Class<Activity>
        // Built and taken through create, start and resume by setup.
        return Robolectric.buildActivity(cls, i).setup()
    }

    private fun launch(extras: Intent.() -> Unit = {}): Activity = start(extras).get()

    private fun startStub(): Int {
        // The script path is tried one folder up first, then relative to the working directory.
        val p = ProcessBuilder("python3", File("../stubs/llm_stub.py").takeIf { it.exists() }?.path ?: "stubs/llm_stub.py")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        stub = p
        val line = p.inputStream.bufferedReader().readLine()
        // Port from the first line, e.g. "LISTENING 40123" gives 40123.
        return line.removePrefix("LISTENING ").trim().toInt()
    }

    /** The chat, onboarded, with its model answered by the LLM stand-in. */
    private fun chatWithStub() {
        Prefs.setOnboarded(ctx, true)
        val port = startStub()
        // Overrides the unused port set in setUp.
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit().putString("llm_base_url", "http://127.0.0.1:$port").commit()
        // A non-empty key, so the chat counts as connected.
        AiProviders.setKey(ctx, "openai", "test-key")
    }

    /**
     * Collects shown text depth-first; EditText contents are included.
     */
    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /**
     * Depth-first search that returns the first matching view, root included, or null.
     */
    private fun find(v: View, p: (View) -> Boolean): View? =
        if (p(v)) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), p) } }

    @Test fun typedRequestIsAnsweredWithCards() {
        chatWithStub()

        val a = launch() as MainActivity
        val root = a.window.decorView
        // The first shown text field is taken as the chat input.
        val input = find(root) { it is EditText && it.isShown } as EditText
        input.setText("show_links {\"title\":\"오늘 소식\",\"items\":[{\"title\":\"첫 기사\",\"url\":\"https://news.example/1\"}]}")
        // The send button is found by its content description.
        find(root) { it.contentDescription == a.getString(R.string.cm_send) }!!.performClick()

        // Waits for one assistant reply.
        waitIdle(a, 1)
        val reply = a.msgs.last()
        assertEquals("assistant", reply.role)
        assertTrue(reply.text, reply.text.startsWith("도구 결과:"))
        // The links card travels with the reply and is drawn by its renderer.
        assertEquals("links", reply.actions.getJSONObject(0).optString("type"))
        // The card must also be drawn in the list, not only carried on the message.
        val shown = texts(a.list)
        assertTrue(shown.toString(), shown.any { it.contains("오늘 소식") } && shown.any { it.contains("첫 기사") })
        // The reply must carry a request time.
        assertTrue(reply.requestTime > 0)
    }

    @Test fun deliveriesCardShowsEachItemsStatusDateAndArrival() {
        chatWithStub()
        val a = launch() as MainActivity
        // send is called directly instead of through the input field.
        a.send("show_deliveries {\"items\":[{\"title\":\"강아지 사료\",\"source\":\"쿠팡\",\"status\":\"배송중\",\"date\":\"12/18\",\"arrive\":\"내일 도착 예정\"}," +
            "{\"title\":\"우산\",\"status\":\"배송완료\",\"date\":\"12/15\"}]}")
        waitIdle(a, 1)
        val shown = texts(a.list)
        // Expected rows join status, date and arrival with " · "; the second item has no arrival,
        // so its row has two parts.
        assertTrue(shown.toString(), "배송중 · 12/18 · 내일 도착 예정" in shown && "배송완료 · 12/15" in shown)
    }

    private fun waitIdle(a: MainActivity, answers: Int) {
        val deadline = System.currentTimeMillis() + 20_000
        // Stops at the deadline, or once the chat is idle with at least answers assistant
        // messages.
        while (System.currentTimeMillis() < deadline && (a.busy || a.msgs.count { it.role == "assistant" } < answers)) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // One more idle so work posted after the last check is drawn.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun askWhileBusyIsQueuedThenAnswered() {
        chatWithStub()
        val a = launch() as MainActivity
        // The first ask starts a run, so the second comes while the chat is busy.
        a.send("첫 부탁")
        a.send("둘째 부탁")
        // The second waits in the queue instead of starting beside the first.
        assertEquals(listOf("둘째 부탁"), a.waiting.snapshot().map { it.message })
        // Only the first ask is in the chat so far; the second waits in the queue.
        assertEquals(1, a.msgs.count { it.role == "user" })
        waitIdle(a, 2)
        // Each ask must be followed by its own reply before the next ask is shown.
        assertEquals(listOf("첫 부탁", "말씀하신 것: 첫 부탁", "둘째 부탁", "말씀하신 것: 둘째 부탁"), a.msgs.map { it.text })
        assertTrue(a.waiting.snapshot().isEmpty())
    }

    @Test fun lockStaysOnByDefault() {
        Prefs.setOnboarded(ctx, true)
        // Removes the stored lock setting so the default applies.
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit().remove("app_lock").commit()
        val a = launch() as MainActivity
        shadowOf(Looper.getMainLooper()).idle()
        // Without a passed prompt the chat is never shown: it stays hidden, or closes when the prompt fails.
        assertTrue(a.isFinishing || (a.locking && a.window.decorView.alpha == 0f))
    }

    @Test fun firstStartGoesToOnboarding() {
        // Not onboarded: the launch must close the chat and start OnboardingActivity.
        Prefs.setOnboarded(ctx, false)
        val a = launch()
        assertTrue(a.isFinishing)
        assertEquals(OnboardingActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test fun nameTypedInOnboardingIsSaved() {
        Prefs.setOnboarded(ctx, false)
        // Set before the activity is built.
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit().putBoolean("access_notice_seen", true).commit()
        val a = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        fun view(p: (TextView) -> Boolean) = find(a.window.decorView) { it is TextView && p(it) } as TextView
        // Taps the later button, types the optional name, then taps the other later button; the
        // name must still be saved.
        view { it.text.toString() == a.getString(R.string.sg_later) }.performClick()
        view { it.hint?.toString() == a.getString(R.string.ob_name_opt) }.setText("지민")
        view { it.text.toString() == a.getString(R.string.l_ob_later) }.performClick()
        assertEquals("지민", Prefs.getUserName(ctx))
    }

    @Test fun scheduleReplyWrittenWhileTheChatIsOpenOutlivesTheNextSend() {
        chatWithStub()
        val a = launch() as MainActivity
        // A schedule comes due while the chat is open; its worker writes to the store.
        Schedules.add(ctx, "우유 최저가 확인", LocalDateTime.now().plusHours(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")), "none")
        // The schedule just added is the only one, so its id is read with single.
        val id = Schedules.all(ctx).single().getString("id")
        // Runs the worker synchronously with that id; get blocks until it has finished.
        TestListenableWorkerBuilder<ScheduleWorker>(ctx).setInputData(workDataOf("id" to id)).build().startWork().get()
        a.send("고마워")
        waitIdle(a, 2)
        val all = listOf("[⏰ 예약 작업] 우유 최저가 확인", "말씀하신 것: [⏰ 예약 작업] 우유 최저가 확인", "고마워", "말씀하신 것: 고마워")
        // The worker's exchange must stay in the store ahead of the later send, and the open
        // chat's list must match it.
        assertEquals(all, Store(ctx).messages().map { it.text })
        assertEquals(all, a.msgs.map { it.text })
    }

    @Test fun chatClearedInSettingsIsEmptyOnResumeAndStaysSo() {
        chatWithStub()
        // The controller is kept so the test can drive the activity's lifecycle.
        val c = start()
        val a = c.get() as MainActivity
        a.send("첫 부탁")
        waitIdle(a, 1)
        // Settings' 대화 기록 지우기 empties the store while the chat waits beneath.
        c.pause().stop()
        // Empties the stored chat while the activity is stopped.
        Prefs.setChatJson(ctx, "[]")
        // Brings the chat back through restart, start and resume.
        c.restart().start().resume()
        assertFalse(texts(a.list).toString(), texts(a.list).any { "첫 부탁" in it })
        a.send("둘째 부탁")
        waitIdle(a, 1)
        // Only the new exchange may be stored.
        assertEquals(listOf("둘째 부탁", "말씀하신 것: 둘째 부탁"), Store(ctx).messages().map { it.text })
    }

    @Test fun firstStartSchedulesTheMorningBriefing() {
        Prefs.setOnboarded(ctx, true)
        launch()
        // The briefing work is looked up by the tag BriefingWorker's class name.
        val briefing = androidx.work.WorkManager.getInstance(ctx).getWorkInfosByTag(BriefingWorker::class.java.name).get()
        // Exactly one briefing entry, enqueued, is expected.
        assertEquals(listOf(androidx.work.WorkInfo.State.ENQUEUED), briefing.map { it.state })
    }

    @Test fun askFromOutsideTheAppIsIgnored() {
        Prefs.setOnboarded(ctx, true)
        // An ask placed on the launcher intent must not be taken.
        val c = start { putExtra("do_ask", "바깥에서 온 부탁") }
        val a = c.get() as MainActivity
        assertFalse(a.msgs.any { it.text == "바깥에서 온 부탁" })
        assertFalse(a.busy)
        // The same ask from the app itself is taken.
        val own = Trusted.main(ctx).putExtra("do_ask", "앱 안에서 온 부탁")
        // Trusted.main builds the app's own intent; delivered through onNewIntent, its ask must be
        // added as a user message.
        c.newIntent(own)
        assertTrue(a.msgs.any { it.role == "user" && it.text == "앱 안에서 온 부탁" })
    }

    @Test fun coupangProductIsOrderedThroughItsOwnCheckout() {
        Prefs.setOnboarded(ctx, true)
        val a = launch() as MainActivity
        var accepted = false
        // CoupangCheckout checks the product address before it opens anything.
        a.prepareProductOrder(org.json.JSONObject().put("url", "https://www.coupang.com/vp/products/7").put("title", "물티슈").put("source", "쿠팡")) { accepted = true }
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s, idling the main looper every 20 ms.
        while (!accepted && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // For this product address the chat is expected to end with the message that the order
        // options could not be checked.
        assertEquals("구매할 상품 옵션을 확인할 수 없어요.", a.msgs.last().text)
    }
}
