/*
 * Wraps a remote calling REST API so an AI agent can place calls for the user and so calls the
 * agent answered can be reported. The API key and account ID go through SecureBox; the
 * from-number, agent ID, URL override, call log and seen-call set live in the "kimchi_prefs"
 * preferences, and configured() gates calling, inbound checks and scheduling. Every request passes
 * through http(), which adds the bearer key, sends PATCH through OkHttp and turns non-2xx replies
 * into ApiError with an explained message. These requests block, so they must run off the main
 * thread. startFromCard and watch start their own threads; checkInbound scans recent calls, skips
 * IDs already stored and hands each new one to handleInbound.
 */
package com.dalvodex.kimchi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.dalvodex.kimchi.friends.FriendHub
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 한국AI통신(aitel) API 연동. 인증: Bearer = API 키.
 * 설정 저장 + 번호/에이전트 조회 + 전화 걸기 + 결과 리포트 + 수신 통화 처리.
 */
object AiTel {
    /**
     * Default API root, used by base() whenever the PREF override is missing or blank.
     */
    const val BASE = "https://api.koreaaitel.com"
    /** API 주소를 바꾸는 설정 값(kimchi_prefs). 비어 있으면 [BASE]. */
    const val PREF = "aitel_base_url"
    /**
     * Preference key holding the outgoing-call log as a JSON array string; addLog keeps it at no
     * more than 30 entries.
     */
    private const val LOG = "aitel_calls"

    /**
     * Formats the log's "at" field as month-day hour:minute, with no year.
     */
    private val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.KOREA)
    /**
     * Non-secret settings, the call log and the seen inbound IDs all share this one preferences
     * file.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
    /**
     * Trailing slashes are trimmed because every path appended to this starts with "/", so an
     * override ending in "/" would otherwise produce "//v1/...".
     */
    fun base(ctx: Context): String = prefs(ctx).getString(PREF, null)?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: BASE
    /**
     * The key and account ID are kept through SecureBox rather than plain preferences; clear()
     * blanks them by writing empty strings.
     */
    fun apiKey(ctx: Context) = SecureBox.get(ctx, "aitel_key")
    fun setApiKey(ctx: Context, v: String) = SecureBox.put(ctx, "aitel_key", v)
    fun accountId(ctx: Context) = SecureBox.get(ctx, "aitel_account")
    fun setAccountId(ctx: Context, v: String) = SecureBox.put(ctx, "aitel_account", v)
    fun fromNumber(ctx: Context) = prefs(ctx).getString("aitel_from", "") ?: ""
    /**
     * Stored already normalized by digits(), because the value is put straight into URL paths and
     * the call's From field.
     */
    fun setFromNumber(ctx: Context, v: String) = prefs(ctx).edit().putString("aitel_from", digits(v)).apply()
    fun agentId(ctx: Context) = prefs(ctx).getString("aitel_agent", "") ?: ""
    fun setAgentId(ctx: Context, v: String) = prefs(ctx).edit().putString("aitel_agent", v.trim()).apply()
    /**
     * Outbound calls, inbound checks and scheduling all require all four values to be non-empty.
     */
    fun configured(ctx: Context) = apiKey(ctx).isNotEmpty() && accountId(ctx).isNotEmpty() && fromNumber(ctx).isNotEmpty() && agentId(ctx).isNotEmpty()
    /** 설정에서 빠진 항목 이름들. */
    fun missing(ctx: Context): String {
        // Collects a label for each empty setting in the order key, account, number, agent;
        // returns an empty string when nothing is missing.
        return listOf(
            if (apiKey(ctx).isEmpty()) tr(ctx, R.string.b_at_m_key) else null,
            if (accountId(ctx).isEmpty()) tr(ctx, R.string.b_at_m_acct) else null,
            if (fromNumber(ctx).isEmpty()) tr(ctx, R.string.b_at_m_num) else null,
            if (agentId(ctx).isEmpty()) tr(ctx, R.string.b_at_m_agent) else null
        ).filterNotNull().joinToString(", ")
    }

    /** 한국AI통신 키가 실제로 도는지 확인 — 가벼운 인증 GET. */
    fun probe(ctx: Context, key: String, account: String): Boolean {
        // Uses the key and account passed in rather than the stored ones, so a candidate can be
        // tested before it is saved; only the status code is checked, and any exception yields
        // false.
        return runCatching {
            val conn = (URL("${base(ctx)}/v1/accounts/$account/numbers").openConnection() as HttpURLConnection)
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.setRequestProperty("Authorization", "Bearer $key")
            conn.setRequestProperty("Accept", "application/json")
            val code = conn.responseCode
            code in 200..299
        }.getOrDefault(false)
    }
    /** 설정을 비운다. 통화 로그(aitel_calls)는 남김. */
    fun clear(ctx: Context) {
        // Secrets are overwritten with empty strings and the two plain keys removed; the call log
        // and the seen-call set stay.
        setApiKey(ctx, "")
        setAccountId(ctx, "")
        prefs(ctx).edit().remove("aitel_from").remove("aitel_agent").apply()
    }
    /**
     * Keeps digits only and rewrites a leading country code 82 to a domestic 0 when at least 11
     * digits remain, e.g. "+82 10-1234-5678" gives "821012345678" (12 digits) and then
     * "01012345678"; "8212345" is too short and stays as is.
     */
    fun digits(s: String): String {
        val d = s.filter { it.isDigit() }
        return if (d.startsWith("82") && d.length >= 11) "0" + d.drop(2) else d  // +82 → 0...
    }

    /**
     * code is the HTTP status, or 0 when the request was never sent because the key or account ID
     * is missing.
     */
    class ApiError(val code: Int, msg: String) : Exception(msg)

    /** 상태코드별 뜻풀이 — 운영자가 무슨 일인지 알게. */
    private fun explain(code: Int, j: JSONObject): String {
        /**
         * Service error code from "code", falling back to "error"; empty when the body has
         * neither.
         */
        val c = j.optString("code").ifEmpty { j.optString("error") }
        /**
         * For codes other than 401 to 409, the body's code is checked before the status, so a 422
         * whose code contains "quota" gets the quota hint rather than the generic 422 hint.
         */
        val hint = when (code) {
            401 -> "API 키가 틀렸거나 폐기됨"
            403 -> if (c.contains("overseas")) "해외 IP 에서는 문자를 못 보냄" else "권한 없음 또는 유료 구독 없음"
            404 -> "에이전트 ID 나 통화를 못 찾음"
            409 -> "번호에 연결된 에이전트가 없음"
            else -> if (c.contains("recipient_blocked")) "수신거부 명단에 있는 번호"
                else if (c.contains("quota")) "이번 달 발신 분·건수를 다 씀"
                else if (code == 422) "발신 불가(플랜·할당량·수신거부)"
                else if (code == 429) "동시 통화·호출 한도 초과, 잠시 뒤 다시"
                else if (code >= 500) "한국AI통신 서버 오류, 잠시 뒤 다시"
                else "요청 오류"
        }
        /**
         * Result reads "hint (status code) message", with the message cut to 120 characters; e.g.
         * a 409 with an empty body gives "번호에 연결된 에이전트가 없음 (409)" once the trailing space is
         * trimmed.
         */
        return ("$hint (" + code + (if (c.isNotEmpty()) " " + c else "") + ") " + j.optString("message").take(120)).trim()
    }
    /**
     * Throws before any network work if the account ID is unset; otherwise returns the path prefix
     * shared by all account-scoped endpoints.
     */
    private fun acct(ctx: Context) = accountId(ctx).ifEmpty { throw ApiError(0, "한국AI통신 계정 ID 가 없음(설정에서 넣기)") }.let { "/v1/accounts/$it" }

    /**
     * Blocking request; the key is checked first, so a missing key fails without any connection
     * attempt.
     */
    private fun http(ctx: Context, method: String, path: String, body: JSONObject? = null): JSONObject {
        val key = apiKey(ctx)
        if (key.isEmpty()) throw ApiError(0, "한국AI통신 API 키가 없음(설정에서 넣기)")
        // HttpURLConnection 은 PATCH 를 지원하지 않아 OkHttp 로 보낸다.
        if (method == "PATCH") return okPatch(key, base(ctx) + path, body ?: JSONObject())
        val conn = (URL(base(ctx) + path).openConnection() as HttpURLConnection)
        conn.requestMethod = method
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.setRequestProperty("Authorization", "Bearer $key")
        conn.setRequestProperty("Accept", "application/json")
        // A body is written only when one is given, so GET requests send none.
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        // Reading responseCode performs the request; non-2xx bodies come from errorStream, which
        // may be null and then yields empty text.
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val txt = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        conn.disconnect()
        // Bodies that are not a JSON object, such as empty text, HTML or an array, become {"raw":
        // first 300 chars}, so callers and explain() always get an object; empty text gives raw
        // "".
        val j = runCatching { JSONObject(txt) }.getOrElse { JSONObject().put("raw", txt.take(300)) }
        // Parsing happens before the status check so explain() can use the body's code and
        // message.
        if (code !in 200..299) throw ApiError(code, explain(code, j))
        return j
    }

    // ---- 에이전트 설정 ----
    fun agent(ctx: Context) = http(ctx, "GET", "${acct(ctx)}/agents/${agentId(ctx)}")
    /**
     * PATCH goes through http() only for the key check and is then delegated to okPatch.
     */
    fun patchAgent(ctx: Context, body: JSONObject) = http(ctx, "PATCH", "${acct(ctx)}/agents/${agentId(ctx)}", body)
    fun number(ctx: Context) = http(ctx, "GET", "${acct(ctx)}/numbers/${fromNumber(ctx)}")
    /** PATCH 전용 OkHttp 클라이언트. */
    private val ok by lazy { OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build() }
    /**
     * Mirrors http()'s handling: the same raw fallback and ApiError with explain(), but with one
     * 30-second timeout over the whole call and the response closed by use.
     */
    private fun okPatch(key: String, url: String, body: JSONObject): JSONObject {
        val req = Request.Builder().url(url)
            .header("Authorization", "Bearer $key").header("Accept", "application/json")
            .patch(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        ok.newCall(req).execute().use { r ->
            val txt = r.body?.string().orEmpty()
            val j = runCatching { JSONObject(txt) }.getOrElse { JSONObject().put("raw", txt.take(300)) }
            if (!r.isSuccessful) throw ApiError(r.code, explain(r.code, j))
            return j
        }
    }

    // ---- 번호 ----
    fun numbers(ctx: Context): List<String> {
        // Reads the "data" array, treating a missing array as empty; entries without a "number"
        // field become empty strings.
        val j = http(ctx, "GET", "${acct(ctx)}/numbers")
        val arr = j.optJSONArray("data") ?: JSONArray()
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { it.optString("numberType") != "safety050" }   // safety050 번호는 제외
            .map { it.optString("number") }
    }

    // ---- 에이전트 ----
    fun agents(ctx: Context): List<Pair<String, String>> {
        // Returns (agentId, name) pairs, using empty strings for missing fields.
        val j = http(ctx, "GET", "${acct(ctx)}/agents")
        val arr = j.optJSONArray("data") ?: JSONArray()
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map { it.optString("agentId") to it.optString("name") }
    }
    /** 새 에이전트를 만들고 받은 ID 를 저장한다. */
    fun createAgent(ctx: Context, name: String): String {
        // The stored agent ID changes only when the reply has a non-empty agentId; otherwise the
        // old one stays and "" is returned.
        val j = http(ctx, "POST", "${acct(ctx)}/agents", JSONObject().put("name", name))
        val id = j.optString("agentId")
        if (id.isNotEmpty()) setAgentId(ctx, id)
        return id
    }
    /** 번호 발급 후 첫 번호를 발신 번호로 저장한다. */
    fun issueNumber(ctx: Context): String {
        // The POST reply is ignored; the from-number becomes the first entry of the following
        // listing, in whatever order the server returns it.
        http(ctx, "POST", "${acct(ctx)}/numbers", JSONObject())
        val n = numbers(ctx).firstOrNull().orEmpty()
        if (n.isNotEmpty()) setFromNumber(ctx, n)
        return n
    }
    /**
     * Binds the stored from-number to the stored agent, so both must be set before this is called.
     */
    fun routeToAgent(ctx: Context) =
        http(ctx, "PUT", "${acct(ctx)}/numbers/${fromNumber(ctx)}", JSONObject().put("routingType", "agent").put("agentId", agentId(ctx)))

    // ---- 사용량(과금) ----
    fun usage(ctx: Context) = http(ctx, "GET", "${acct(ctx)}/usage?includeToday=true")

    // ---- 발신 ----
    /**
     * 전화 걸기. 에이전트가 instruction(역할·어투·할 말) + variables 로 실제로 대화한다.
     */
    fun call(ctx: Context, to: String, instruction: String, vars: JSONObject? = null): JSONObject {
        // The instruction is capped at 4000 characters, and Variables is added only when
        // non-empty; the reply is returned unchanged, and startFromCard reads its callId.
        val cc = JSONObject()
            .put("Instruction", instruction.take(4000))
        if (vars != null && vars.length() > 0) cc.put("Variables", vars)
        val body = JSONObject()
            .put("To", digits(to))
            .put("From", fromNumber(ctx))
            .put("AgentId", agentId(ctx))
            .put("CallContext", cc)
            .put("Timeout", 40)
        return http(ctx, "POST", "${acct(ctx)}/calls", body)
    }

    fun getCall(ctx: Context, id: String) = http(ctx, "GET", "${acct(ctx)}/calls/$id")
    /**
     * Both go through fetchOrRequest, so either can block for about 8 extra seconds.
     */
    fun summary(ctx: Context, id: String) = fetchOrRequest(ctx, "/calls/$id/summary")
    fun transcript(ctx: Context, id: String) = fetchOrRequest(ctx, "/calls/$id/transcript")

    /**
     * 요약/받아쓰기가 아직 요청되지 않았으면("not_requested") 요청을 넣고
     * 8초 기다린 뒤 다시 조회한다.
     */
    private fun fetchOrRequest(ctx: Context, sub: String): JSONObject {
        // Only status "not_requested" triggers a request; a failing POST is ignored, and after a
        // fixed 8-second wait the second GET is returned whatever its status, which may still be
        // pending.
        val a = acct(ctx)
        var j = http(ctx, "GET", "$a$sub")
        if (j.optString("status") != "not_requested") return j
        runCatching { http(ctx, "POST", "$a$sub") }
        Thread.sleep(8000)
        j = http(ctx, "GET", "$a$sub")
        return j
    }

    // ---- 통화 로그 ----
    fun log(ctx: Context): JSONArray = runCatching {
        // A corrupt stored value yields an empty array instead of throwing.
        JSONArray(prefs(ctx).getString(LOG, "[]"))
    }.getOrElse { JSONArray() }

    /**
     * Synchronized so two call threads cannot both read the log and overwrite each other's entry.
     * The log keeps the last 29 old entries plus the new one: from 30 entries, start is 1, so
     * entries 1 to 29 stay and the total is again 30.
     */
    @Synchronized
    private fun addLog(ctx: Context, o: JSONObject) {
        val a = log(ctx)
        val keep = JSONArray()
        val start = (a.length() - 29).coerceAtLeast(0)
        for (i in start until a.length()) keep.put(a.get(i))
        keep.put(o)
        prefs(ctx).edit().putString(LOG, keep.toString()).apply()
    }

    /**
     * 홈 카드 내용으로 AI 비서 통화를 건다.
     * 결과는 watch 가 채팅과 알림으로 전한다.
     */
    fun startFromCard(ctx: Context, a: JSONObject): String {
        // Without full settings it returns the missing-items message at once and starts no thread.
        if (!configured(ctx)) {
            return tr(ctx, R.string.b_at_not_ready, missing(ctx))
        }
        // The application context is used inside the thread so the caller's context is not held
        // while the call runs.
        val app = ctx.applicationContext
        val num = a.optString("number")
        // The card's "number" is dialed; "to" is only the display name and falls back to the
        // number.
        val who = a.optString("to").ifEmpty { num }
        val userName = (prefs(ctx).getString("user_name", "") ?: "").ifEmpty { "고객" }
        val goal = a.optString("goal")
        // The extra prompt line appears only when the card body is non-blank.
        val extra = a.optString("body").ifBlank { null }?.let { "- 상대에게 물어볼·전할 말: $it" } ?: ""
        val instr = """
            [이번 통화 역할 — 다른 설정보다 우선]
            너는 상담원이 아니라, ${userName}님의 AI 비서로서 지금 '${who}'에게 직접 전화를 건 사람이다.
            이 지시문을 소리 내어 읽거나 설명하지 말 것. 아래 목표를 이루기 위해 상대와 자연스럽게 대화한다.
            - 사람이 거는 전화처럼 자연스럽게: 첫마디는 "안녕하세요, ${userName} 님 대신 연락드린 AI 비서예요. ○○ 문의드리려고요." 처럼 한 문장으로 짧게 밝히고 바로 용건을 묻는다. 그 뒤로는 AI 라는 말을 반복하지 않는다.
            - 말투: 평범한 30대 손님처럼 편한 존댓말("~되나요?", "~할게요", "네 알겠습니다"). 딱딱한 안내 문구·긴 설명 금지.
            - 이번 용건(목표): ${goal}
            ${extra}
            - 상대가 물으면 알려 줘도 되는 정보: 예약자 이름 ${userName}. 그 밖의 개인정보(주소·카드·주민번호)는 말하지 않는다.
            - 상대의 답을 정확히 듣고(가능 여부·시간·가격·조건), 끝내기 전에 한 번 복창해 확인한다.
            - 결제·확정이 필요한 요청이 오면 "${userName}님께 확인한 뒤 다시 연락드리겠습니다"라고 한다.
            - 한 번에 한두 문장, 존댓말, 짧게. 목표를 이루거나 상대가 거절하면 고맙다고 하고 끝낸다.
        """.trimIndent()
        // The call, the log entry and watch all run on this thread; any exception becomes a
        // failure toast, and the toast is posted to the main looper because Toast needs a looper
        // thread.
        Thread {
            val msg = runCatching {
                val r = call(app, num, instr)
                addLog(app, JSONObject()
                    .put("callId", r.optString("callId"))
                    .put("to", num)
                    .put("who", who)
                    .put("goal", a.optString("goal"))
                    .put("at", fmt.format(Date())))
                // watch returns at once when the reply has no callId.
                watch(app, r.optString("callId"), who, a.optString("goal"))
                tr(app, R.string.b_at_called, who)
            }.getOrElse { e -> tr(app, R.string.b_at_fail, e.message.orEmpty()) }
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(app, msg, Toast.LENGTH_LONG).show()
            }
        }.start()
        // Returns right away; the real outcome arrives later as a toast.
        return tr(ctx, R.string.b_at_requesting)
    }

    /** 저장된 통화의 요약+받아쓰기를 사람이 볼 텍스트로. 완료 전이면 상태 라벨만. */
    fun savedReport(ctx: Context, id: String): String {
        // Unlike report(), uses plain GETs rather than fetchOrRequest, so it never requests a
        // summary or waits; failed fetches are passed on as null.
        val call = getCall(ctx, id)
        if (call.optString("status") != "completed") return AiCallRecord.label(call)
        val a = acct(ctx)
        val sum = runCatching { http(ctx, "GET", "$a/calls/$id/summary") }.getOrNull()
        val tr = runCatching { http(ctx, "GET", "$a/calls/$id/transcript") }.getOrNull()
        return AiCallRecord.detail(call, sum, tr)
    }

    /** 통화 결과 리포트(상태+요약+받아쓰기). */
    fun report(ctx: Context, id: String): String {
        val call = getCall(ctx, id)
        val lines = mutableListOf<String>()
        val dur = call.optInt("duration")
        // The value is also treated as absent when it is the text "null", which optString returns
        // for a JSON null.
        val hang = call.optString("hangupCause").let { if (it.isNullOrEmpty() || it == "null") null else it }
        lines += "통화 $id: 상태=${call.optString("status")} 시간=${dur}초" +
            (if (hang != null) " 종료사유=$hang" else "")
        if (call.optString("status") != "completed") {
            return lines.joinToString("\n") + " · " + AiCallRecord.status(call.optString("status"))
        }
        // Each section may block on fetchOrRequest's wait; a failed fetch omits that section.
        val sum = runCatching { summary(ctx, id) }.getOrNull()
        if (sum != null) {
            if (sum.optString("status") == "completed") {
                lines += "요약: ${sum.optJSONObject("resultJson")?.toString()?.take(1500)}"
            } else lines += "요약: ${sum.optString("status")}"
        }
        val tr = runCatching { transcript(ctx, id) }.getOrNull()
        if (tr != null) {
            val segs = tr.optJSONArray("segments")
            if (tr.optString("status") == "completed" && segs != null) {
                lines += "받아쓰기:"
                for (i in 0 until minOf(segs.length(), 60)) {
                    val g = segs.getJSONObject(i)
                    lines += "${g.optString("speaker")}: ${g.optString("text")}"
                }
            } else lines += "받아쓰기: ${tr.optString("status")}"
        }
        return lines.joinToString("\n").take(6000)
    }

    /** 걸고 나면 끊길 때까지 기다렸다가 결과(요약/받아쓰기)를 채팅과 알림으로 전한다. */
    fun watch(ctx: Context, id: String, who: String, goal: String) {
        // Polls every 5 seconds for up to 15 minutes on its own thread, until the status leaves
        // the active set.
        if (id.isBlank()) return
        Thread {
            val deadline = System.currentTimeMillis() + 15 * 60_000L
            var call = JSONObject()
            while (System.currentTimeMillis() < deadline) {
                Thread.sleep(5000)
                // A failed poll keeps the previous reply and tries again; if the deadline passes,
                // the last status, possibly "in-progress" or empty, falls to the generic branch
                // below.
                call = runCatching { getCall(ctx, id) }.getOrNull() ?: continue
                val st = call.optString("status")
                if (st !in setOf("queued", "ringing", "in-progress", "initiated")) break
            }
            val status = call.optString("status")
            val dur = call.optInt("duration")
            val head = when (status) {
                "completed" -> tr(ctx, R.string.b_at_done, who, dur)
                "failed", "canceled" -> tr(ctx, R.string.b_at_failed, who, call.optString("hangupCause").ifEmpty { status })
                "no-answer" -> tr(ctx, R.string.b_at_noanswer, who)
                "busy" -> tr(ctx, R.string.b_at_busy, who)
                else -> tr(ctx, R.string.b_at_state, who, status)
            }
            val sb = StringBuilder(head).append("\n").append(tr(ctx, R.string.b_at_goal, goal))
            // The transcript is fetched only for completed calls with a positive duration: up to
            // 12 tries, 5 seconds apart, each of which may add fetchOrRequest's 8-second wait.
            if (status == "completed" && dur > 0) {
                var tx = ""
                for (i in 0 until 12) {   // 약 1분 안에 회수
                    val r = runCatching { transcript(ctx, id) }.getOrNull()
                    if (r != null && r.optString("status") == "completed") {
                        val segs = r.optJSONArray("segments") ?: JSONArray()
                        tx = (0 until minOf(segs.length(), 20)).joinToString("\n") { j ->
                            val g = segs.getJSONObject(j)
                            // speaker_0 is labeled as the AI and every other speaker with the
                            // b_at_them text; at most 20 segments are used.
                            val w = if (g.optString("speaker") == "speaker_0") "🤖 AI: " else "${tr(ctx, R.string.b_at_them)} "
                            w + g.optString("text")
                        }
                        break
                    }
                    Thread.sleep(5000)
                }
                // The summary is fetched once after the transcript loop, and only its coreSummary
                // is shown.
                val sm = runCatching { summary(ctx, id) }.getOrNull()
                val core = sm?.optJSONObject("resultJson")?.optString("coreSummary").orEmpty()
                if (core.isNotBlank()) sb.append("\n").append(tr(ctx, R.string.b_at_summary, core))
                if (tx.isNotBlank()) sb.append("\n\n").append(tx.take(1500))
            }
            // The chat post and the notification carry the same text.
            FriendHub.postToChat(ctx, sb.toString())
            notifyInboundStyle(ctx, head, sb.toString())
        }.start()
    }
    /**
     * Recreating the channel on each call is harmless, since an existing channel keeps its
     * settings. The ID comes from the clock modulo 100000, so successive notifications rarely
     * replace each other, and any exception from notify is dropped.
     */
    private fun notifyInboundStyle(ctx: Context, title: String, body: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("aitel_out", tr(ctx, R.string.b_ch_aitel_out), NotificationManager.IMPORTANCE_DEFAULT))
        val pi = PendingIntent.getActivity(ctx, 12, Trusted.main(ctx), PendingIntent.FLAG_IMMUTABLE)
        runCatching {
            nm.notify((System.currentTimeMillis() % 100000).toInt(),
                NotificationCompat.Builder(ctx, "aitel_out")
                    .setSmallIcon(android.R.drawable.sym_call_outgoing)
                    .setContentTitle(title)
                    .setContentText(body.take(120))
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body.take(1000)))
                    .setContentIntent(pi).setAutoCancel(true).build())
        }
    }

    /** 최근 통화 목록(최대 n건). */
    fun recentCalls(ctx: Context, n: Int = 10): JSONArray {
        // Passes n as the limit query; returns the "data" array, or an empty one when it is
        // missing.
        val j = http(ctx, "GET", "${acct(ctx)}/calls?limit=$n")
        return j.optJSONArray("data") ?: JSONArray()
    }

    /** since(ms) 이후에 걸려 와 AI 가 받아 끝낸 통화(inbound, completed)가 최근 기록에 있는가. */
    fun answeredSince(ctx: Context, since: Long): Boolean {
        // Looks only at the latest 10 calls; a call whose time cannot be read counts as 0 and so
        // fails the check unless since is 0 or less.
        val calls = recentCalls(ctx, 10)
        return (0 until calls.length()).map { calls.getJSONObject(it) }.any {
            it.optString("direction") == "inbound" && it.optString("status") == "completed" &&
                (AiCallRecord.time(it) ?: 0L) >= since
        }
    }

    /**
     * 완료된 수신 통화(inbound)를 훑어 처리한다.
     * 처리된 callId 는 prefs 로 기억(중복 방지). 새로 처리한 개수 반환.
     */
    fun checkInbound(ctx: Context): Int {
        // The order is: settings check, guide sync (errors ignored), load the seen IDs, then list
        // calls; a failed listing returns 0 without saving anything.
        if (!configured(ctx)) return 0
        runCatching { CallGuideSync.push(ctx) }   // 통화 안내 지침 동기화
        // Copied because the set returned by getStringSet must not be modified in place.
        val seen = prefs(ctx).getStringSet("aitel_seen_in", emptySet())!!.toMutableSet()
        val calls = runCatching { recentCalls(ctx, 10) }.getOrNull() ?: return 0
        var n = 0
        for (i in 0 until calls.length()) {
            val c = calls.getJSONObject(i)
            val cid = c.optString("callId")
            // A call is marked seen before its summary and transcript are fetched, so it is
            // handled exactly once even when those fetches fail.
            if (c.optString("direction") != "inbound" || c.optString("status") != "completed" || cid in seen) continue
            seen.add(cid); n++
            // 받아쓰기 — 우리 AI(speaker_0) / 상대 구분
            val sum = runCatching { summary(ctx, cid) }.getOrNull()
            // Uses coreSummary, or the first 200 characters of resultJson when that is empty;
            // empty when there is no summary at all.
            val sumTxt = sum?.optJSONObject("resultJson")?.let {
                it.optString("coreSummary").ifEmpty { it.toString().take(200) }
            }.orEmpty()
            val tx = runCatching { transcript(ctx, cid) }.getOrNull()
            val segs = tx?.optJSONArray("segments") ?: JSONArray()
            // Up to 60 segments, each turned into a (spoken by speaker_0, text) pair.
            val lines = (0 until minOf(segs.length(), 60)).map { segs.getJSONObject(it) }
                .map { (it.optString("speaker") == "speaker_0") to it.optString("text") }
            handleInbound(ctx, c.optString("from"), c.optInt("duration"), sumTxt, lines)
        }
        // The stored set is capped at 200 call IDs so the preference does not grow without bound.
        // IDs from the current listing are kept first, since only those can be listed again.
        val recent = (0 until calls.length()).map { calls.getJSONObject(it).optString("callId") }.filter { it in seen }
        // Example: with 10 listed IDs and 195 older ones, 205 in all, take(200) keeps all 10
        // listed IDs and 190 of the older ones.
        prefs(ctx).edit().putStringSet("aitel_seen_in", (recent + (seen - recent.toSet())).take(200).toSet()).apply()
        return n
    }

    /**
     * 수신 통화 1건 처리 — 분류(CallLearn) + 알림 + Shop 연동 + 채팅.
     * 분류된 Call 반환.
     */
    fun handleInbound(ctx: Context, from: String, sec: Int, summary: String, lines: List<Pair<Boolean, String>>): CallLearn.Call {
        // Falls back from the summary to the first 8 lines joined by " / " and cut to 240
        // characters, then to the waiting text when both are blank.
        val sumTxt = summary.ifBlank { lines.take(8).joinToString(" / ") { it.second }.take(240) }.ifBlank { tr(ctx, R.string.b_at_sum_wait) }
        // Classification gets the summary plus every line, not only the first 8.
        val textForAi = summary + "\n" + lines.joinToString("\n") { it.second }
        val learned = CallLearn.record(ctx, from, textForAi, lines)
        val kind = CallLearn.kindLabel(ctx, learned.kind)
        // Urgent only for the "family" kind with the urgent flag set; this chooses the
        // high-importance channel.
        val urgent = (learned.kind == "family") && learned.urgent
        val head = tr(ctx, if (urgent) R.string.b_at_in_urgent else R.string.b_at_in, from, sec, kind)
        val sb = StringBuilder()
        if (learned.unanswered != null) sb.append("\n").append(tr(ctx, R.string.b_at_unanswered, learned.unanswered))
        if (learned.kind == "sales") sb.append("\n").append(tr(ctx, R.string.b_at_spam_hint, from))
        val body = sb.toString()
        notifyInbound(ctx, head, sumTxt + body, urgent)  // 긴급이면 HIGH
        // Shop gets the raw summary, not the fallback text, and its failures are ignored.
        if (Shop.callOn(ctx)) { runCatching { Shop.onCall(ctx, from, summary, lines) } }
        // At most 14 non-blank turns of up to 160 characters each; they are appended only when a
        // real summary exists, because otherwise sumTxt already repeats the lines.
        val turns = lines.filter { it.second.isNotBlank() }.take(14)
            .joinToString("\n") { (if (it.first) "AI  " else "상대  ") + it.second.take(160) }
        FriendHub.postToChat(ctx, head + "\n" + sumTxt + body + (if (turns.isNotEmpty() && summary.isNotBlank()) "\n\n$turns" else ""))
        return learned
    }

    /**
     * Uses two channels because a channel's importance is fixed when it is first created;
     * setPriority covers devices older than notification channels. Unlike the outgoing
     * notification, the body is not truncated.
     */
    private fun notifyInbound(ctx: Context, title: String, body: String, hot: Boolean = false) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val channel = if (hot) "aitel_in_urgent" else "aitel_in"
        nm.createNotificationChannel(NotificationChannel(channel,
            tr(ctx, if (hot) R.string.b_ch_aitel_urgent else R.string.b_ch_aitel_in),
            if (hot) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT))
        val pi = PendingIntent.getActivity(ctx, 11, Trusted.main(ctx), PendingIntent.FLAG_IMMUTABLE)
        runCatching {
            nm.notify((System.currentTimeMillis() % 100000).toInt(),
                NotificationCompat.Builder(ctx, channel)
                    .setSmallIcon(android.R.drawable.sym_call_incoming)
                    .setContentTitle(title)
                    .setPriority(if (hot) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
                    .setContentText(body)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setContentIntent(pi).setAutoCancel(true).build())
        }
    }

    /** AiTelInboundWorker 를 15분 주기로 예약(멱등). 설정된 환경에서만. */
    fun scheduleInbound(ctx: Context) {
        // KEEP leaves an existing schedule untouched, so repeated calls do not restart its period;
        // 15 minutes is the shortest period WorkManager allows.
        if (!configured(ctx)) return
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "aitel_inbound",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(AiTelInboundWorker::class.java, 15, TimeUnit.MINUTES).build()
        )
    }
}
