/*
 * Exercises AI phone calls through AiTel against a Python HTTP stub started once for the class
 * with short ring and talk times. Before each test the stub address is stored under AiTel.PREF, a
 * fresh random API key and account id are set, and then a number is issued, an agent is created
 * and the number is routed to it, in that order. Tests drive an outgoing call card, the
 * answer_mode tool, an inbound worker run after the stub rings the number, and the AiTelActivity
 * screen. Results arrive asynchronously, so each test polls the chat store or the screen until
 * they show or a deadline passes.
 */
package com.dalvodex.kimchi

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolRegistry
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * AI phone calls against the stand-in AI-phone API (stubs/aitel_stub.py, started here on 127.0.0.1
 * at a free port): the account, 070 number and agent are set up through AiTel's own calls.
 */
@RunWith(RobolectricTestRunner::class)
class AiTelTest {
    /**
     * Stub process and its base URL, shared by every test in the class.
     */
    companion object {
        private lateinit var stub: Process
        private var base = ""

        @BeforeClass @JvmStatic fun startStub() {
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            // Walks up from the working directory to the folder that holds the stub script.
            while (dir != null && !File(dir, "stubs/aitel_stub.py").exists()) dir = dir.parentFile
            stub = ProcessBuilder("python3", File(dir, "stubs/aitel_stub.py").path,
                "--ring-ms", "300", "--talk-ms", "700", "--auto-results").start()
            base = "http://127.0.0.1:" + stub.inputStream.bufferedReader().readLine().substringAfter("LISTENING ").trim()
        }

        @AfterClass @JvmStatic fun stopStub() { stub.destroy() }
    }

    /**
     * Taken once per test instance, since JUnit builds a new instance for each test.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before fun link() {
        // Test WorkManager, so workers can be enqueued and run without a real scheduler.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit().putString(AiTel.PREF, base).commit()
        // A random key and account id per test, so values from an earlier test are not reused.
        AiTel.setApiKey(ctx, "kat_" + UUID.randomUUID())
        AiTel.setAccountId(ctx, "AC" + UUID.randomUUID().toString().replace("-", ""))
        AiTel.issueNumber(ctx); AiTel.createAgent(ctx, "김치닷"); AiTel.routeToAgent(ctx)
    }

    /** Someone calls [to] and says [text] (the stand-in's simulated caller). */
    private fun ring(to: String, from: String, text: String) {
        // POSTs the callee, caller and spoken text as JSON to the stub's ring endpoint.
        val c = URL("$base/_stub/ring").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(JSONObject().put("to", to).put("from", from).put("text", text).toString().toByteArray()) }
        // A 201 status confirms the stub accepted the simulated call before the test goes on.
        assertEquals(201, c.responseCode)
    }

    /**
     * Text of the newest stored chat message, or an empty string when there is none.
     */
    private fun lastChat(): String = Store(ctx).messages().lastOrNull()?.text.orEmpty()

    @Test fun aiCallCardPostsItsResultToChat() {
        // An ai_call card, run the way the chat runs a tapped card.
        val card = JSONObject().put("type", "ai_call").put("number", "02-1234-5678").put("to", "김밥천국")
            .put("goal", "오늘 저녁 7시 4명 예약").put("body", "창가 자리 되나요?")
        // Actions.run answers at once with the requesting text; the call result comes later in
        // chat.
        assertEquals(tr(ctx, R.string.b_at_requesting), Actions.run(ctx, card, Store(ctx)))
        val end = System.currentTimeMillis() + 30_000
        // Polls the store every 200 ms for up to 30 s until a message names the callee.
        while (!lastChat().contains("김밥천국") && System.currentTimeMillis() < end) Thread.sleep(200)
        val post = lastChat()
        // Only the text before the first "(" of the done string is compared, so whatever it
        // formats there from its second argument, here 0, is left out.
        assertTrue(post, post.startsWith(tr(ctx, R.string.b_at_done, "김밥천국", 0).substringBefore("(")))
        assertTrue(post, post.contains(tr(ctx, R.string.b_at_summary, "목표 '오늘 저녁 7시 4명 예약'")))
        assertTrue(post, post.contains("🤖 AI: 안녕하세요"))
        // The agent's own look-up of the last call reads the same record.
        val report = ToolRegistry.run(ToolEnv(ctx, Store(ctx)), "ai_call_result", JSONObject())
        // Its report must show the completed state and the body line given in the card.
        assertTrue(report, report.contains("상태=completed") && report.contains("창가 자리 되나요?"))
    }

    @Test fun answerModeBusyFillsTheBusyForwardingCode() {
        val out = ToolRegistry.run(ToolEnv(ctx, Store(ctx)), "answer_mode", JSONObject().put("action", "busy"))
        // The busy action's output must contain the code AnswerMode.onBusy builds for the issued
        // number.
        assertTrue(out, out.contains(AnswerMode.onBusy(AiTel.fromNumber(ctx))))
    }

    @Test fun salesCallerGetsTheSpamNotice() {
        // Rings the issued number from a caller whose words read as a sales pitch.
        ring(AiTel.fromNumber(ctx), "010-9876-5432", "안녕하세요 고객님, 저금리 대출 상품 안내드리려고 연락드렸습니다")
        // Runs the inbound worker once, synchronously, instead of waiting for it to be scheduled.
        runBlocking { TestListenableWorkerBuilder<AiTelInboundWorker>(ctx).build().doWork() }
        val hint = tr(ctx, R.string.b_at_spam_hint, "010-9876-5432")
        assertTrue(lastChat(), lastChat().contains(hint))
        // The same spam hint is expected in a posted notification's text as in the chat.
        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(shown.any { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(hint) })
        // A second check finds nothing new.
        assertEquals(0, AiTel.checkInbound(ctx))
    }

    /**
     * Collects every TextView, EditText included; a TextView is matched before the ViewGroup case,
     * so only non-text groups are descended into.
     */
    private fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Idles the screen until a view whose text (or hint) passes [p] shows, within [ms]. */
    private fun AiTelActivity.waitFor(s: String, ms: Long = 15_000, p: (TextView) -> Boolean = { it.text.toString() == s }): TextView {
        // Each pass idles the main looper, scans the screen and sleeps 100 ms, until ms runs out.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            texts(window.decorView).firstOrNull(p)?.let { return it }
            Thread.sleep(100)
        }
        // fail always throws, but it is declared as returning nothing, so the extra throw gives
        // the function an ending the compiler accepts for its TextView return type.
        fail("no '$s' on screen: " + texts(window.decorView).joinToString(" | ") { it.text }); throw AssertionError()
    }

    @Test fun testCallSaysWhetherTheCallWentThrough() {
        val act = Robolectric.buildActivity(AiTelActivity::class.java).setup().get()
        // The phone field is found by its hint, not its text, and then filled.
        act.waitFor("내 휴대폰 번호 (010…)") { it.hint?.toString() == "내 휴대폰 번호 (010…)" }.text = "010-2222-3333"
        act.waitFor("내 폰으로 시험 전화 걸기").performClick()
        // The screen follows the call every 5 s until it ends, then tells how it went.
        act.waitFor("✔ 걸기 성공", 30_000) { it.text.startsWith("✔ 걸기 성공") }
        // The number is expected to be saved with its hyphens removed: "010-2222-3333" becomes
        // "01022223333".
        assertEquals("01022223333", act.sp.getString("aitel_test_to", ""))
    }

    @Test fun screenChecksThatTheAiAnsweredTheTestCall() {
        val act = Robolectric.buildActivity(AiTelActivity::class.java).setup().get()
        // Waits for the account card's routing line.
        act.waitFor("AI가 받음")   // the account card read the number's routing from the stand-in
        act.waitFor("070 으로 걸기").performClick()
        // The simulated caller rings the 070 number after the call button is tapped.
        ring(AiTel.fromNumber(ctx), "01033334444", "테스트 전화예요")
        act.waitFor("받았는지 확인").performClick()
        // Polls up to 15 s for a line ending in the answered text, idling the looper each 100 ms.
        val end = System.currentTimeMillis() + 15_000
        while (texts(act.window.decorView).none { it.text.endsWith("AI가 받았어요") } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100)
        }
        assertTrue(texts(act.window.decorView).any { it.text.endsWith("AI가 받았어요") })
    }
}
