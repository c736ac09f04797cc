/*
 * Runs Agent end to end under Robolectric against a Python LLM stub process that is started once
 * for the class; its port is read from the stub's first output line and written into the app's
 * prefs before each test. Tests register a provider key through AiProviders and may hook
 * TestFlags.onTool to watch or interrupt tool calls. They then check the reply text, its action
 * cards and the state stored afterwards. The stub must print its LISTENING line before any test
 * runs, and onTool is cleared before and after each test so that one test's hook never reaches the
 * next.
 */
package com.dalvodex.kimchi

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalvodex.kimchi.tools.ToolRegistry
import com.dalvodex.kimchi.tools.ToolRouter
import java.io.File
import org.json.JSONArray
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The agent as MainActivity and ScheduleWorker make it (Agent(ctx, Store(ctx))), talking to the
 * local LLM stand-in stubs/llm_stub.py through the llm_base_url setting.
 */
@RunWith(RobolectricTestRunner::class)
class AgentTest {
    /**
     * Class-wide state: one stub process and its port, shared by every test, set by startStub and
     * read by pointAtStub.
     */
    companion object {
        private lateinit var stub: Process
        private var port = 0

        @BeforeClass @JvmStatic fun startStub() {
            // Walks up from the working directory to the first folder holding stubs/llm_stub.py,
            // so the tests run from the module or the project root; if none is found dir ends null
            // and File(null, path) falls back to the relative path.
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null && !File(dir, "stubs/llm_stub.py").exists()) dir = dir.parentFile
            // Port 0 leaves the port choice to the stub; stderr is inherited so the stub's errors
            // show in the test log, while stdout is kept for the port line.
            stub = ProcessBuilder("python3", File(dir, "stubs/llm_stub.py").path, "--port", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start()
            // Blocks until the stub prints its first line, e.g. "LISTENING 51234" gives 51234; if
            // the process exits first, the class setup fails here.
            port = stub.inputStream.bufferedReader().readLine().removePrefix("LISTENING ").trim().toInt()
        }

        /**
         * Kills the stub after the last test so no process outlives the run.
         */
        @AfterClass @JvmStatic fun stopStub() { stub.destroy() }
    }

    /**
     * Read on each use from Robolectric's current application rather than stored.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before fun pointAtStub() {
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit()
            .putString("llm_base_url", "http://127.0.0.1:$port")
            .putString("deepseek_base_url", "http://127.0.0.1:$port").commit()
        TestFlags.onTool = null
    }

    @After fun clearHook() { TestFlags.onTool = null }

    /**
     * Sends one user message with a no-op trailing lambda and returns the agent's result.
     */
    private fun ask(agent: Agent, text: String) = agent.run(listOf(Msg("user", text))) {}

    @Test fun namedToolRunsThroughRegistryAndReplyCarriesItsOutputAndCard() {
        AiProviders.setKey(ctx, "openai", "sk-test-key")
        val ran = mutableListOf<String>()
        TestFlags.onTool = { ran.add(it) }
        val agent = Agent(ctx, Store(ctx))
        var shown: JSONArray? = null
        agent.onCards = { shown = it }
        // The message is a tool name followed by its JSON arguments; the test expects exactly one
        // call, to show_info, and a reply naming the shown info card.
        val r = ask(agent, """show_info {"title":"환율","rows":[{"label":"USD","value":"1,380원"}]}""")
        assertEquals(listOf("show_info"), ran)
        assertTrue(r.say, r.say.contains("정보 카드를 보여 줌"))
        assertEquals("info", r.actions.getJSONObject(0).getString("type"))
        assertEquals("환율", r.actions.getJSONObject(0).getString("title"))
        // onCards is expected to receive a one-element array, the same card that is in r.actions.
        assertEquals(1, shown?.length())
        assertEquals(listOf("show_info"), agent.lastTools)
    }

    @Test fun toolOutsideThePickOpensAllToolsFirst() {
        AiProviders.setKey(ctx, "openai", "sk-test-key")
        val store = Store(ctx)
        store.addTask("우유 사기")
        val req = """task_done {"text":"우유"}"""
        // ToolRouter.pick leaves task_done out for this request, so the run can only pass if the
        // agent goes beyond the picked tools.
        assertFalse("task_done" in ToolRouter.pick(req, "", ToolRegistry.getNames()))
        val r = ask(Agent(ctx, store), req)
        assertEquals("도구 결과: 완료 표시함", r.say)
        // A fresh Store reads the task back, so the done flag must have been persisted.
        assertTrue(Store(ctx).tasks().first { it.text == "우유 사기" }.done)
    }

    @Test fun noKeyGivesNotConnectedReply() {
        // An empty key is the not-connected case.
        AiProviders.setKey(ctx, "openai", "")
        val r = ask(Agent(ctx, Store(ctx)), "오늘 날씨 어때?")
        // TasteNudge drops a short reply naming "API 키"/"로그인" instead of keeping it as advice.
        assertTrue(r.say, r.say.contains("API 키") && r.say.contains("로그인") && r.say.length < 60)
        assertEquals(0, r.actions.length())
    }

    @Test fun cancelStopsTheLoop() {
        AiProviders.setKey(ctx, "openai", "sk-test-key")
        val agent = Agent(ctx, Store(ctx))
        // Setting cancel from inside the first tool call must make the run end with the fixed stop
        // reply instead of the tool's output.
        TestFlags.onTool = { agent.cancel = true }
        val r = ask(agent, """show_info {"title":"t","rows":[]}""")
        assertEquals("그만했어요.", r.say)
    }

    @Test fun storedKeyReadsBackAndIsNotPlainText() {
        AiProviders.setKey(ctx, "gemini", "AIzaSecret-gemini-0123456789")
        AiProviders.setKey(ctx, "openai", "sk-secret-openai-0123456789")
        assertEquals("AIzaSecret-gemini-0123456789", AiProviders.key(ctx, "gemini"))
        assertEquals("sk-secret-openai-0123456789", AiProviders.key(ctx, "openai"))
        val dir = File(ctx.applicationInfo.dataDir, "shared_prefs")
        // Every prefs file on disk plus three names that may not yet be written; reading a missing
        // one just gives an empty map.
        val names = (dir.list()?.map { it.removeSuffix(".xml") } ?: emptyList()) + listOf("kimchi_prefs", "kimchi_box", "kimchi_box_key")
        for (n in names.distinct()) {
            val all = ctx.getSharedPreferences(n, Context.MODE_PRIVATE).all.values.joinToString("\n")
            // The prefs name is the failure message, so a failing run names the file that holds
            // the raw key text.
            assertFalse(n, all.contains("Secret-gemini") || all.contains("secret-openai"))
        }
    }

    @Test fun promptBlockForPickedToolNamesThatTool() {
        // One picked tool and an empty last argument: only that tool's section heading and name
        // are expected, not another tool's name or section.
        val p = AgentPrompt.build(ctx, setOf("route_find"), "")
        assertTrue(p.contains("[길]") && p.contains("route_find"))
        assertFalse(p.contains("find_route") || p.contains("[쇼핑]"))
    }

    /**
     * Depth-first flattening of the view tree, root included.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test fun pastedKeyIsCheckedWithTheProviderThenSavedAndClipboardCleared() {
        AiProviders.setCurrent(ctx, "deepseek")
        // "sk-" followed by 32 characters.
        val key = "sk-" + "a1b2c3d4".repeat(4)
        val cm = ctx.getSystemService(ClipboardManager::class.java)
        // The clipboard holds the key inside other text, and only the key itself is expected to be
        // saved.
        cm.setPrimaryClip(ClipData.newPlainText("key", "내 키: $key"))
        val a = Robolectric.buildActivity(AiModelActivity::class.java).setup().get()
        views(a.window.decorView).filterIsInstance<TextView>()
            .first { it.text.toString() == tr(a, R.string.ak_paste) }.performClick()
        // connect checks the key off the main thread and posts its toast back when all is saved.
        val done = tr(a, R.string.ak_done, "DeepSeek", "gpt-6.1-sol")
        // Polls for up to 10 s, idling the main looper every 50 ms so the toast posted back from
        // the worker thread can run.
        val until = System.currentTimeMillis() + 10_000
        while (!ShadowToast.showedToast(done) && System.currentTimeMillis() < until) {
            Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(ShadowToast.showedToast(done))
        assertEquals(key, AiProviders.key(ctx, "deepseek"))
        // A missing clip item turns into the text "null" here, so an emptied clipboard also
        // passes.
        assertFalse(cm.primaryClip?.getItemAt(0)?.text.toString().contains(key))
    }
}
