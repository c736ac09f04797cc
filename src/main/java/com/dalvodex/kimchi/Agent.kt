package com.dalvodex.kimchi

import android.content.Context
import android.util.Log
import com.dalvodex.kimchi.friends.Skills
import com.dalvodex.kimchi.phone.Vision
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolRegistry
import com.dalvodex.kimchi.tools.ToolRouter
import java.io.InterruptedIOException
import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 에이전트 — 대화 기록을 받아 AI 에 묻고, AI 가 부른 도구를 돌려 결과를 되돌려 주기를 답이 나올 때까지 되풀이한다.
 * OpenAI 는 Responses API(스트리밍), 다른 회사는 OpenAI 호환 chat/completions 로 부른다.
 */
class Agent(private val ctx: Context, private val store: Store) {

    /** 이 실행을 멈춘다 — 다음 AI 호출·도구 실행 전에 확인한다. */
    @Volatile var cancel: Boolean = false

    /** 도구가 카드를 낼 때마다 지금까지의 카드 전체를 받는다. */
    var onCards: ((JSONArray) -> Unit)? = null

    /** 마지막 실행에서 쓴 도구 이름(순서대로, 겹침 없음). */
    val lastTools: List<String> get() = used.toList()
    private val used = LinkedHashSet<String>()

    @Volatile private var call: Call? = null

    companion object {
        /** 모든 에이전트를 멈춘다(알림의 그만 버튼·총무 화면). 새 실행이 시작되면 풀린다. */
        @Volatile var stopAll: Boolean = false

        private val running: MutableSet<Agent> = Collections.synchronizedSet(HashSet())

        fun stopRunning() {
            stopAll = true
            synchronized(running) { running.forEach { it.cancel = true; it.call?.cancel() } }
        }

        private const val MAX_ROUNDS = 40
        private const val STOPPED = "그만했어요."

        private val http = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    private fun stopped() = cancel || stopAll

    /** 한 번의 부탁을 끝까지 처리한다. [onStep] 은 도구마다 한 줄 진행 상황을 받는다. */
    fun run(history: List<Msg>, onStep: (String) -> Unit): Reply {
        stopAll = false
        running.add(this)
        used.clear()
        Recorder.begin()
        try {
            return runInner(history, onStep).also { it.replay = Recorder.end(ctx) }
        } finally {
            Recorder.end(ctx)   // 예외로 끝나도 기록을 닫는다(이미 닫혔으면 아무것도 안 함)
            running.remove(this)
        }
    }

    private fun runInner(history: List<Msg>, onStep: (String) -> Unit): Reply {
        val env = ToolEnv(ctx, store)
        val text = history.lastOrNull { it.role == "user" }?.text.orEmpty()
        env.guard.userText = text
        Lang.talkFrom(ctx, text)
        val steps = ArrayList<String>()
        val step: (String) -> Unit = { s -> steps.add(s); onStep(s) }
        val cancelled = SendCancelCheck(this)

        // ── AI 없이 바로 하는 일 ──
        WifiDesk.parse(text)?.let { return WifiDesk.run(ctx, it, onStep) }
        AiCallDesk.parse(text)?.let { return AiCallDesk.run(ctx, it, onStep) }
        BookingModeDesk.parse(text, Shop.on(ctx))?.let { return BookingModeDesk.run(ctx, it, onStep) }
        if (GasNearby.wants(text)) GasNearby.run(env, text, onStep)?.let { return it }
        CoupangQuickBuy.query(text)?.let { return CoupangQuickBuy.run(it, onStep, cancelled) }
        OrderHistory.parse(text)?.let { return OrderHistory.run(it, onStep, cancelled) }
        OrderCancel.parse(text)?.let { return OrderCancel.run(text, it, onStep, cancelled) }

        if (TestFlags.fakeAi == null && !AiProviders.connected(ctx)) return Reply(notConnected(), JSONArray(), emptyList())

        // ── 도구 고르기와 지시문 ──
        val skills = Skills.prompt(ctx, text)
        var pick: Set<String>? = ToolRouter.pick(text, skills, ToolRegistry.getNames())
        fun instructions() = AgentPrompt.build(ctx, pick, SiteMap.TEXT) + Capability.prompt(ctx) + skills
        var system = instructions()

        val input = JSONArray()
        for (m in history.takeLast(30)) item(m)?.let { input.put(it) }
        Vision.drain()?.let { input.put(visible(it)) }

        val guard = RepeatGuard()
        var repeats = 0
        var nudged = false
        var rounds = 0
        while (true) {
            if (stopped()) return Reply(STOPPED, env.cards, steps)
            // 같은 결과가 되풀이되거나 너무 오래 돌면 도구 없이 답만 받는다.
            val withTools = rounds++ < MAX_ROUNDS && repeats < 3
            val out = try {
                ask(system, input, if (withTools) tools(pick) else null)
            } catch (e: Throwable) {
                if (stopped()) return Reply(STOPPED, env.cards, steps)
                if (e is InterruptedException || (e is InterruptedIOException && Thread.currentThread().isInterrupted)) throw e
                Log.w("KB", "agent: ${e.message}")
                return Reply(failed(e), env.cards, steps)
            }
            if (stopped()) return Reply(STOPPED, env.cards, steps)
            val calls = (0 until out.length()).map { out.getJSONObject(it) }.filter { it.optString("type") == "function_call" }
            // 받은 항목(생각·도구 호출 포함)은 그대로 다음 입력에 잇는다.
            for (i in 0 until out.length()) input.put(out.getJSONObject(i))
            if (calls.isEmpty()) {
                val say = say(out)
                // 실행을 부탁했는데 조회만 하고 끝내려 하면 한 번 더 이어서 하게 한다.
                if (!nudged && withTools && used.isNotEmpty() && env.cards.length() == 0 &&
                    ExecutionRequest.matches(text) && used.all { ExecutionRequest.isLookup(it) }) {
                    nudged = true
                    input.put(userItem("[앱 알림] 부탁은 실행인데 아직 조회만 했다. 실행 단계(카드·승인 카드)까지 진행하거나, 못 하는 이유를 한 줄로 말해라."))
                    continue
                }
                return Reply(say, env.cards, steps)
            }
            for (c in calls) {
                if (stopped()) return Reply(STOPPED, env.cards, steps)
                val name = c.optString("name")
                val raw = c.optString("arguments").ifBlank { "{}" }
                val args = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
                val result = if (name == ToolRouter.MORE) {
                    // 전체 도구를 연다.
                    pick = null
                    system = instructions()
                    "전체 도구를 열었음. 이제 필요한 도구를 바로 불러라."
                } else {
                    used.add(name)
                    step(ToolRegistry.label(name, args))
                    TestFlags.onTool?.invoke(name)
                    val before = env.cards.length()
                    val o = runCatching { ToolRegistry.run(env, name, args) }
                        .getOrElse { e -> if (e is InterruptedException) throw e; "도구 오류: ${e.message}" }
                    if (env.cards.length() != before) onCards?.invoke(env.cards)
                    o + guard.note(name, raw, o)
                }
                repeats += guard.takeHits()
                input.put(JSONObject().put("type", "function_call_output")
                    .put("call_id", c.optString("call_id")).put("output", result))
            }
        }
    }

    /** 도구 없이 한 번 묻고 답 글만 돌려준다. 연결이 없거나 실패하면 예외. */
    fun text(system: String, input: JSONArray): String {
        if (TestFlags.fakeAi == null && !AiProviders.connected(ctx)) error(notConnected())
        val items = JSONArray()
        for (i in 0 until input.length()) items.put(visible(input.getJSONObject(i)))
        return say(ask(system, items, null))
    }

    // 60자 안쪽 — TasteNudge 는 이런 짧은 안내를 추천으로 남기지 않는다.
    private fun notConnected(): String =
        "AI(${AiProviders.label(ctx)}) 연결이 필요해요. 설정 › AI 연결에서 로그인하거나 API 키를 넣어 주세요."

    private fun failed(e: Throwable): String {
        val m = e.message.orEmpty()
        return if (Regex("\\b401\\b|\\b403\\b|invalid.*key|Incorrect API key", RegexOption.IGNORE_CASE).containsMatchIn(m))
            "AI(${AiProviders.label(ctx)})가 API 키나 로그인을 받아 주지 않아요. 설정 › AI 연결을 확인해 주세요."
        else "AI 응답을 받지 못했어요: ${m.take(160)}"
    }

    // ── 입력 항목 ──

    private fun userItem(t: String) = JSONObject().put("role", "user")
        .put("content", JSONArray().put(JSONObject().put("type", "input_text").put("text", t)))

    private fun item(m: Msg): JSONObject? {
        if (m.text.isBlank()) return null
        val asst = m.role == "assistant"
        return JSONObject().put("role", if (asst) "assistant" else "user").put("content", JSONArray()
            .put(JSONObject().put("type", if (asst) "output_text" else "input_text").put("text", m.text)))
    }

    /** 사진을 볼 수 없는 AI 면 사진 조각을 빼고 그렇다고 적는다. */
    private fun visible(item: JSONObject): JSONObject {
        val content = item.optJSONArray("content") ?: return item
        if (Capability.canSee(ctx)) return item
        val kept = JSONArray()
        var dropped = false
        for (i in 0 until content.length()) {
            val p = content.getJSONObject(i)
            if (p.optString("type") == "input_image") dropped = true else kept.put(p)
        }
        if (!dropped) return item
        kept.put(JSONObject().put("type", "input_text").put("text", "[사진은 이 AI 가 볼 수 없음]"))
        return JSONObject(item.toString()).put("content", kept)
    }

    private fun tools(pick: Set<String>?): JSONArray {
        val t = ToolRegistry.schema(pick)
        // 외부 크롬(MCP)이 살아 있으면 그 도구도 붙인다 — Responses API 만.
        if (AiProviders.current(ctx) == "openai" && ExternalChrome.alive(ctx)) t.put(JSONObject()
            .put("type", "mcp").put("server_label", "chrome").put("server_url", Prefs.getMcpUrl(ctx))
            .put("headers", JSONObject().put("Authorization", "Bearer " + Prefs.getMcpToken(ctx)))
            .put("require_approval", "never"))
        return t
    }

    /** 출력 항목 중 message 의 글을 잇는다. */
    private fun say(out: JSONArray): String {
        val sb = StringBuilder()
        for (i in 0 until out.length()) {
            val o = out.getJSONObject(i)
            if (o.optString("type") != "message") continue
            val c = o.optJSONArray("content") ?: continue
            for (j in 0 until c.length()) {
                val p = c.getJSONObject(j)
                if (p.optString("type") == "output_text") sb.append(p.optString("text"))
            }
        }
        return sb.toString().trim()
    }

    // ── AI 호출 ──

    /** 한 번 묻고 출력 항목(Responses 형식)을 돌려준다. tools 가 null 이면 도구 없이. */
    private fun ask(system: String, input: JSONArray, tools: JSONArray?): JSONArray {
        TestFlags.fakeAi?.let { return it(input, tools != null) }
        val id = AiProviders.current(ctx)
        return if (id == "openai") responses(system, input, tools) else chat(id, system, input, tools)
    }

    private fun bearer(): String = when {
        Prefs.getGptKey(ctx).isNotEmpty() -> Prefs.getGptKey(ctx)
        Prefs.getOauthLoggedIn(ctx) -> OAuthManager.validAccessToken(ctx)
            ?: error("로그인이 만료됐어요. 설정 › AI 연결에서 다시 로그인해 주세요")
        else -> error(notConnected())
    }

    private fun execute(req: Request): okhttp3.Response {
        val c = http.newCall(req)
        call = c
        if (stopped()) c.cancel()
        return c.execute()
    }

    /** OpenAI Responses API — 스트리밍 이벤트에서 끝난 항목을 모은다. */
    private fun responses(system: String, input: JSONArray, tools: JSONArray?): JSONArray {
        val body = JSONObject().put("model", AiProviders.model(ctx, "openai")).put("store", false).put("stream", true)
            .put("instructions", system).put("input", input)
        if (tools != null && tools.length() > 0) body.put("tools", tools).put("tool_choice", "auto")
        if (ReasoningFlag.on) body.put("reasoning", JSONObject().put("effort", "medium"))
            .put("include", JSONArray().put("reasoning.encrypted_content"))
        val req = Request.Builder().url(AiProviders.base(ctx, "openai") + "/responses")
            .addHeader("Authorization", "Bearer ${bearer()}")
            .addHeader("Accept", "text/event-stream")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        return execute(req).use { resp ->
            if (!resp.isSuccessful) {
                val x = resp.body?.string().orEmpty()
                error("${resp.code} ${runCatching { JSONObject(x).optJSONObject("error")?.optString("message") }.getOrNull() ?: x.take(160)}")
            }
            // 스트리밍이 아닌 답({output:[…]})도 받는다.
            if (resp.header("Content-Type").orEmpty().contains("json"))
                return@use JSONObject(resp.body?.string().orEmpty()).optJSONArray("output") ?: JSONArray()
            val items = JSONArray()
            val src = resp.body?.source() ?: return@use items
            while (!src.exhausted()) {
                if (stopped()) break
                val l = src.readUtf8Line() ?: break
                if (!l.startsWith("data:")) continue
                val ev = runCatching { JSONObject(l.removePrefix("data:").trim()) }.getOrNull() ?: continue
                when (ev.optString("type")) {
                    "response.output_item.done" -> ev.optJSONObject("item")?.let { items.put(it) }
                    "response.failed", "error" ->
                        error(ev.optJSONObject("response")?.optJSONObject("error")?.optString("message")
                            ?: ev.optString("message", "AI 오류"))
                    "response.completed" -> {
                        // 항목 이벤트를 못 받았으면 완료 이벤트의 output 을 쓴다.
                        if (items.length() == 0) ev.optJSONObject("response")?.optJSONArray("output")?.let { return@use it }
                        return@use items
                    }
                }
            }
            items
        }
    }

    /** 다른 회사 — OpenAI 호환 chat/completions. 입력·도구·답을 Responses 형식과 서로 바꾼다. */
    private fun chat(id: String, system: String, input: JSONArray, tools: JSONArray?): JSONArray {
        val key = AiProviders.key(ctx, id).ifEmpty { error(notConnected()) }
        val msgs = JSONArray().put(JSONObject().put("role", "system").put("content", system))
        var pending: JSONObject? = null   // 이어지는 function_call 들을 한 assistant 메시지로 묶는다
        for (i in 0 until input.length()) {
            val it = input.getJSONObject(i)
            when (it.optString("type")) {
                "function_call" -> {
                    val m = pending ?: JSONObject().put("role", "assistant").put("content", JSONObject.NULL)
                        .put("tool_calls", JSONArray()).also { p -> pending = p; msgs.put(p) }
                    m.getJSONArray("tool_calls").put(JSONObject().put("id", it.optString("call_id")).put("type", "function")
                        .put("function", JSONObject().put("name", it.optString("name")).put("arguments", it.optString("arguments"))))
                    continue
                }
                "function_call_output" -> msgs.put(JSONObject().put("role", "tool")
                    .put("tool_call_id", it.optString("call_id")).put("content", it.optString("output")))
                "message", "" -> {
                    val c = it.optJSONArray("content") ?: JSONArray()
                    val parts = JSONArray()
                    val sb = StringBuilder()
                    var image = false
                    for (j in 0 until c.length()) {
                        val p = c.getJSONObject(j)
                        when (p.optString("type")) {
                            "input_text", "output_text" -> { sb.append(p.optString("text")); parts.put(JSONObject().put("type", "text").put("text", p.optString("text"))) }
                            "input_image" -> { image = true; parts.put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", p.optString("image_url")))) }
                        }
                    }
                    msgs.put(JSONObject().put("role", it.optString("role", "assistant")).put("content", if (image) parts else sb.toString()))
                }
            }
            pending = null
        }
        val body = JSONObject().put("model", AiProviders.model(ctx, id)).put("messages", msgs)
        if (tools != null) {
            val t = JSONArray()
            for (i in 0 until tools.length()) {
                val f = tools.getJSONObject(i)
                if (f.optString("type") != "function") continue
                t.put(JSONObject().put("type", "function").put("function", JSONObject().put("name", f.optString("name"))
                    .put("description", f.optString("description")).put("parameters", f.optJSONObject("parameters") ?: JSONObject())))
            }
            if (t.length() > 0) body.put("tools", t)
        }
        val path = if (id == "gemini") "/openai/chat/completions" else "/chat/completions"
        val req = Request.Builder().url(AiProviders.base(ctx, id) + path)
            .addHeader("Authorization", "Bearer $key")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val root = execute(req).use { resp ->
            val x = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("${resp.code} ${runCatching { JSONObject(x).optJSONObject("error")?.optString("message") }.getOrNull() ?: x.take(160)}")
            JSONObject(x)
        }
        val msg = root.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message") ?: error("빈 응답")
        val out = JSONArray()
        val content = msg.optString("content").takeIf { !msg.isNull("content") }.orEmpty()
        if (content.isNotBlank()) out.put(JSONObject().put("type", "message").put("role", "assistant")
            .put("content", JSONArray().put(JSONObject().put("type", "output_text").put("text", content))))
        val tc = msg.optJSONArray("tool_calls") ?: JSONArray()
        for (i in 0 until tc.length()) {
            val c = tc.getJSONObject(i)
            val f = c.optJSONObject("function") ?: continue
            out.put(JSONObject().put("type", "function_call").put("call_id", c.optString("id").ifEmpty { "call_$i" })
                .put("name", f.optString("name")).put("arguments", f.optString("arguments", "{}")))
        }
        return out
    }
}
