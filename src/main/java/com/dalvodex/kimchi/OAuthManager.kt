/*
 * Runs a PKCE authorization-code login in the browser and stores the resulting tokens in Prefs.
 * login bumps an attempt counter, binds a loopback ServerSocket on a worker thread, opens the
 * authorize URL and blocks in awaitCallback until the browser hits /auth/callback. The callback's
 * state and client_id are checked before exchangeCode posts the code with the verifier. saveTokens
 * writes the tokens plus an absolute expiry, which validAccessToken reads to decide whether to
 * refresh. The counter and the waiting socket are shared across threads, so a newer login closes
 * the older socket and silences the older attempt's result.
 */
package com.dalvodex.kimchi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * ChatGPT 계정 로그인(PKCE).
 *
 * - 콜백은 127.0.0.1 포트(1455~1459)로 받고, 브라우저 응답의 intent:// 딥링크로 kimchi 앱에 복귀한다.
 * - 공개 클라이언트(client_secret 없음) → dynamic_agent_client 등록으로 받은 client_id 로 PKCE 교환.
 */
object OAuthManager {

    /**
     * Both the authorization-code grant and the refresh grant post here, and RESOURCE is sent with
     * the authorize request and with both token requests.
     */
    private const val TOKEN_URL = "https://auth.openai.com/api/accounts/oauth/token"
    private const val AUTH_URL  = "https://auth.openai.com/api/accounts/authorize"
    private const val RESOURCE  = "https://api.openai.com/v1"
    private const val SCOPE     = "openid profile email offline_access resource.invoke chatgpt.tokens.use.direct"

    /**
     * bindLoopback tries these in order and keeps the first that binds, so the port in
     * redirect_uri depends on which ones are free.
     */
    private val PORTS = listOf(1455, 1456, 1457, 1458, 1459)
    /**
     * Target of the 302 Location header and of the fallback link and script in writeBack's page.
     */
    private const val BACK = "intent://oauth-done#Intent;scheme=kimchidot;package=com.dalvodex.kimchi.one;end"

    private val http = OkHttpClient()

    /** 브라우저를 연 액티비티 클래스(Activity 가 아닌 컨텍스트에서 열었으면 null). */
    @Volatile internal var launcher: Class<out Activity>? = null

    /** 코드 교환 네트워크 재시도 간격(ms). */
    private val NET_WAITS = longArrayOf(700, 1000, 1500, 2000, 3000, 4000, 5000, 6000, 7000, 7000, 8000)
    /**
     * Holds the newest attempt's socket; login closes it, so an older thread's accept fails with
     * the socket closed and that thread ends.
     */
    @Volatile private var waiting: ServerSocket? = null

    /** 로그인 시도 번호. 가장 최근 시도만 결과를 보고하고 정리한다. */
    private val attempt = AtomicInteger()
    /** 마지막 로그인 성공 시각. */
    @Volatile var doneAt = 0L
        private set

    /**
     * 로그인 시작. onResult(성공, 메시지)는 콜백 응답과 토큰 저장이 끝난 뒤에 호출된다.
     * 그 사이 새 로그인 시도가 시작됐으면 이전 시도의 결과는 호출하지 않는다.
     */
    fun login(ctx: Context, onResult: (Boolean, String) -> Unit) {
        // Incrementing and closing under the same lock as the worker's install check means an
        // older thread cannot install its socket after a newer attempt has begun.
        val my = synchronized(this) {
            val n = attempt.incrementAndGet()
            runCatching { waiting?.close() }            // 직전 콜백 대기 정리
            n
        }
        // Every exit of the worker goes through report, which drops the result once the counter
        // has moved on; e.g. attempt 1 still waiting when attempt 2 starts has its result
        // discarded.
        val report: (Boolean, String) -> Unit = { ok, msg ->
            if (attempt.get() == my) { if (ok) doneAt = System.currentTimeMillis(); onResult(ok, msg) }
        }
        thread {
            var server: ServerSocket? = null
            try {
                // Returning report(...) from the thread reports the failure and ends it; the
                // finally block still runs.
                server = bindLoopback() ?: return@thread report(false, "로컬 포트 바인드 실패")
                synchronized(this) {
                    // A newer login started while this one was binding, so this thread quits
                    // without reporting and finally skips the newer attempt's cleanup.
                    if (attempt.get() != my) return@thread
                    waiting = server
                }
                // The same string is passed to exchangeCode, because the token request repeats the
                // redirect_uri of the authorize request.
                val redirect = "http://127.0.0.1:${server.localPort}/auth/callback"

                // 64 random bytes give an 86-character unpadded base64url verifier; only its hash
                // goes into the URL, and the verifier itself waits for the exchange.
                val verifier = randomUrlSafe(64)
                val challenge = s256(verifier)
                val state = randomUrlSafe(24)
                val nonce = randomUrlSafe(24)
                // An empty stored client id selects the registration path: the authorize request
                // uses the fixed dynamic_agent_client id plus a name hint, and the real id must
                // come back in the callback.
                val dyn = Prefs.getOauthClientId(ctx).isEmpty()
                val clientIdForAuth = if (dyn) "dynamic_agent_client" else Prefs.getOauthClientId(ctx)

                val authUrl = buildString {
                    append("$AUTH_URL?response_type=code")
                    append("&client_id=${enc(clientIdForAuth)}")
                    if (dyn) append("&agent_name_hint=${enc("김치")}")
                    append("&ext_agent_host_id=${enc(hostId(ctx))}")
                    append("&redirect_uri=${enc(redirect)}")
                    append("&scope=${enc(SCOPE)}")
                    append("&resource=${enc(RESOURCE)}")
                    append("&state=${enc(state)}")
                    append("&nonce=${enc(nonce)}")
                    append("&code_challenge_method=S256")
                    append("&code_challenge=${enc(challenge)}")
                }

                // The service starts before the browser opens and is stopped in finally only by
                // the attempt that is still newest.
                OAuthLoginService.start(ctx)
                openBrowser(ctx, authUrl)

                // 콜백은 최대 600초 기다린다.
                val cb = awaitCallback(server, timeoutSec = 600)
                    ?: return@thread report(false, tr(ctx, R.string.oauth_err_timeout))

                // 콜백을 받은 직후(코드 교환 전) 앱 화면으로 복귀.
                runCatching {
                    // Brought forward before any checks, so the app returns to the front even when
                    // the result is an error; a failed start is ignored.
                    ctx.startActivity(Intent(ctx, OAuthReturnActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }

                cb.error?.let { return@thread report(false, "거부됨: $it") }
                if (cb.state != state) return@thread report(false, "state 불일치(보안)")
                // On the registration path the callback must carry a non-empty id; with a stored
                // id, a differing callback id is rejected and an absent one falls back to the
                // stored id.
                val clientId = cb.clientId ?: Prefs.getOauthClientId(ctx)
                if (dyn && cb.clientId.isNullOrEmpty()) return@thread report(false, "등록 미완료(client_id 없음)")
                if (!dyn && cb.clientId != null && cb.clientId != Prefs.getOauthClientId(ctx))
                    return@thread report(false, "client_id 불일치(보안)")
                // Saved before the exchange so later refreshes send the same id; exchangeCode
                // clears it again on 400 or 401.
                Prefs.setOauthClientId(ctx, clientId)

                // 코드 교환: IOException 이면 NET_WAITS 간격으로 재시도.
                val exErr = retryNet(NET_WAITS) { exchangeCode(ctx, clientId, cb.code!!, verifier, redirect) }
                // With 11 waits the exchange is tried up to 12 times with 45.2 s of sleeping in
                // total. On success the message is the stored email, or the fallback text when
                // none was decoded.
                report(exErr == null, exErr ?: Prefs.getOauthEmail(ctx).ifEmpty { "로그인 완료" })
            } catch (e: IOException) {
                // Reached when the last exchange retry still throws an IOException.
                report(false, tr(ctx, R.string.oauth_err_net))
            } catch (e: Exception) {
                report(false, "오류: ${e.message}")
            } finally {
                // Closing here ends any accept still pending and runs whether or not this attempt
                // is still the newest.
                runCatching { server?.close() }
                // 아직 최신 시도일 때만 대기 소켓·서비스를 정리한다.
                synchronized(this) { if (attempt.get() == my) { waiting = null; OAuthLoginService.stop(ctx) } }
            }
        }
    }

    /** IOException 이면 waits 간격만큼 쉬고 재시도하고, 마지막엔 한 번 더 그대로 시도한다. */
    internal fun <T> retryNet(waits: LongArray, block: () -> T): T {
        // Each element is one failed try followed by that many ms of sleep; e.g. waits [700, 1000]
        // mean at most three calls. Only IOException is retried, and other exceptions propagate at
        // once.
        for (w in waits) {
            try { return block() } catch (e: IOException) { Thread.sleep(w) }
        }
        return block()
    }

    // ── 루프백 수신 ──
    data class Callback(val code: String?, val state: String?, val clientId: String?, val error: String?)

    /**
     * Binding to the IPv4 loopback with a backlog of 16 means only this device can connect; the
     * result is null when every port in PORTS fails.
     */
    private fun bindLoopback(): ServerSocket? {
        val lo = InetAddress.getByName("127.0.0.1")
        /**
         * A successful bind returns straight out of the function from inside runCatching, while a
         * failed bind is swallowed and the next port is tried.
         */
        for (p in PORTS) runCatching { return ServerSocket(p, 16, lo) }
        return null
    }

    /**
     * Keeps accepting until a connection yields a Callback; returns null once the deadline passes
     * or the socket is closed.
     */
    internal fun awaitCallback(server: ServerSocket, timeoutSec: Int): Callback? {
        val deadline = System.currentTimeMillis() + timeoutSec * 1000L
        while (true) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) return null
            // The accept timeout is the time left, kept at 1 ms or more because 0 would mean
            // waiting forever; with 600 s the first pass waits up to 600000 ms.
            server.soTimeout = left.coerceAtMost(Int.MAX_VALUE.toLong()).toInt().coerceAtLeast(1)
            // Other accept errors loop again unless the socket was closed by a newer login or by
            // cleanup.
            val sock = try { server.accept() } catch (e: SocketTimeoutException) { return null } catch (e: Exception) { if (server.isClosed) return null else continue }
            // Any failure while reading or answering one connection yields null, so the loop goes
            // back to accept.
            val cb = runCatching {
                sock.use { s ->
                    s.soTimeout = 4000
                    // Only the request line is read; the 4 s read timeout stops a silent client
                    // from holding the loop.
                    val line = BufferedReader(InputStreamReader(s.getInputStream())).readLine() ?: return@runCatching null
                    // Any other path gets a short page and the wait goes on.
                    if (!line.startsWith("GET /auth/callback")) {
                        runCatching { writeHtml(s, "다른 요청입니다.") }
                        return@runCatching null
                    }
                    // e.g. 'GET /auth/callback?code=a&state=b HTTP/1.1' yields 'code=a&state=b'.
                    val qs = line.substringAfter("?", "").substringBefore(" ")
                    val p = parseQuery(qs)
                    // The browser's reply is written before the Callback is returned; an error
                    // parameter switches the page to the cancelled text.
                    runCatching { writeBack(s, p["error"] == null) }   // intent:// 복귀
                    Callback(p["code"], p["state"], p["client_id"], p["error"])
                }
            }.getOrNull()
            if (cb != null) return cb
        }
    }

    // ── 토큰 교환 ──
    /** 기기별로 한 번 만들어 저장해 두는 호스트 식별자(urn:uuid). */
    private fun hostId(ctx: Context): String {
        // Created once and then reused, so every authorize request from this device sends the same
        // host id.
        if (Prefs.getOauthHostId(ctx).isEmpty()) Prefs.setOauthHostId(ctx, "urn:uuid:${UUID.randomUUID()}")
        return Prefs.getOauthHostId(ctx)
    }

    /** 성공 시 null, 실패 시 오류 메시지. */
    private fun exchangeCode(ctx: Context, clientId: String, code: String, verifier: String, redirect: String): String? {
        val body = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("client_id", clientId)
            .add("code", code)
            .add("code_verifier", verifier)
            .add("redirect_uri", redirect)
            .add("resource", RESOURCE)
            .build()
        // execute() blocks and throws IOException on network failure, which is what retryNet
        // retries.
        val resp = http.newCall(Request.Builder().url(TOKEN_URL).post(body).build()).execute()
        resp.use {
            val body = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                Log.w("KB", "token exchange ${it.code}: ${body.take(300)}")
                // 400/401 이면 client_id 캐시를 비워 다음 시도 때 재등록하게 함
                if (it.code in 400..401) Prefs.setOauthClientId(ctx, "")
                // Prefers error_description from the body, else the first 80 characters of the
                // body; an empty body is parsed as {}.
                return "토큰 교환 실패(${it.code}): " + JSONObject(body.ifEmpty { "{}" }).optString("error_description", body.take(80))
            }
            saveTokens(ctx, JSONObject(body))
            return null
        }
    }

    /** 만료 임박 시 갱신. 성공 시 access_token, 실패 시 null. */
    @Synchronized
    fun validAccessToken(ctx: Context): String? {
        if (Prefs.getOauthRefreshToken(ctx).isEmpty()) return null
        // Reuses the stored token until 60 s before expiry; with expiry T it is returned only
        // while now < T - 60000.
        if (System.currentTimeMillis() < Prefs.getOauthExpiresAt(ctx) - 60_000
            && Prefs.getOauthAccessToken(ctx).isNotEmpty()) return Prefs.getOauthAccessToken(ctx)
        val body = FormBody.Builder()
            .add("grant_type", "refresh_token")
            .add("client_id", Prefs.getOauthClientId(ctx))
            .add("refresh_token", Prefs.getOauthRefreshToken(ctx))
            .add("resource", RESOURCE)
            .build()
        // Any exception or non-success status gives null and leaves the stored tokens as they
        // were; @Synchronized keeps two threads from refreshing at once.
        return runCatching {
            http.newCall(Request.Builder().url(TOKEN_URL).post(body).build()).execute().use {
                val s = it.body?.string() ?: return null
                if (!it.isSuccessful) return null
                saveTokens(ctx, JSONObject(s))
                Prefs.getOauthAccessToken(ctx)
            }
        }.getOrNull()
    }

    /**
     * Missing fields keep their stored values: the access token falls back to the current one, the
     * refresh and id tokens are written only when present, and expires_in defaults to 3600, giving
     * now + 3600000 ms.
     */
    private fun saveTokens(ctx: Context, o: JSONObject) {
        Prefs.setOauthAccessToken(ctx, o.optString("access_token", Prefs.getOauthAccessToken(ctx)))
        if (o.has("refresh_token")) Prefs.setOauthRefreshToken(ctx, o.getString("refresh_token"))
        if (o.has("id_token")) {
            Prefs.setOauthIdToken(ctx, o.getString("id_token"))
            emailFromIdToken(Prefs.getOauthIdToken(ctx))?.let { Prefs.setOauthEmail(ctx, it) }
        }
        val ttl = o.optLong("expires_in", 3600)
        Prefs.setOauthExpiresAt(ctx, System.currentTimeMillis() + ttl * 1000)
    }

    fun logout(ctx: Context) = Prefs.clearOAuth(ctx)

    // ── 내부 헬퍼 ──
    private fun emailFromIdToken(jwt: String): String? = runCatching {
        // The payload is the second dot-separated segment; a token with too few parts, bad base64
        // or bad JSON gives null.
        val payload = jwt.split(".")[1]
        val b = Base64.decode(payload, Base64.URL_SAFE)
        JSONObject(String(b, Charsets.UTF_8)).optString("email").ifEmpty { null }
    }.getOrNull()

    private fun openBrowser(ctx: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // The extras use Custom Tabs keys for a session and a toolbar color, and launcher
        // remembers which screen opened the browser.
        if (ctx is Activity) {
            // 브라우저를 연 화면을 기억해 둔다.
            launcher = ctx.javaClass
            val opts = Bundle().apply {
                putBinder("android.support.customtabs.extra.SESSION", null)
                putInt("android.support.customtabs.extra.TOOLBAR_COLOR",
                    Color.parseColor("#0E0F12"))
            }
            intent.putExtras(opts)
        } else {
            // Activity 가 아닌 컨텍스트에서는 새 태스크로 연다.
            launcher = null
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    }

    /**
     * Unpadded base64url output can go straight into a URL; e.g. 24 bytes encode to 32 characters.
     */
    private fun randomUrlSafe(bytes: Int): String {
        val b = ByteArray(bytes).also { SecureRandom().nextBytes(it) }
        return Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /**
     * The challenge is the base64url form of the SHA-256 of the verifier's ASCII bytes: 32 bytes,
     * giving 43 characters.
     */
    private fun s256(verifier: String): String {
        val h = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return Base64.encodeToString(h, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
    /**
     * Pairs without '=' are dropped and both sides are URL-decoded; when a key repeats, the last
     * value wins in toMap.
     */
    private fun parseQuery(q: String): Map<String, String> {
        if (q.isEmpty()) return emptyMap()
        return q.split("&").mapNotNull {
            val i = it.indexOf("="); if (i < 0) null
            else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
        }.toMap()
    }

    private fun writeBack(sock: Socket, ok: Boolean) {
        val title = if (ok) "로그인 완료. 김치닷으로 돌아가는 중…" else "로그인이 취소됐어요."
        val html = "<!doctype html><meta charset=utf-8>" +
            "<meta name=viewport content='width=device-width,initial-scale=1'>" +
            "<body style='font-family:sans-serif;padding:40px 24px;text-align:center;" +
            "background:#0e0f12;color:#f4f5f7'><p style='font-size:20px'>$title</p>" +
            "<a href='$BACK' style='display:block;margin-top:28px;padding:18px;" +
            "border-radius:28px;background:#f2452e;color:#fff;font-size:18px;text-decoration:none'>" +
            "김치닷으로 돌아가기</a><script>location.href='$BACK'</script></body>"
        // Content-Length counts UTF-8 bytes rather than characters, because the page holds
        // non-ASCII text.
        val body = html.toByteArray(Charsets.UTF_8)
        val out = sock.getOutputStream()
        // 302 로 intent:// 딥링크에 보내고, 본문에도 같은 링크를 둔다.
        out.write((
            "HTTP/1.1 302 Found\r\nLocation: $BACK\r\n" +
            "Content-Type: text/html; charset=utf-8\r\n" +
            "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.UTF_8))
        out.write(body)
        out.flush()
    }

    /**
     * Frames the reply like writeBack, but as a 200 with no redirect.
     */
    private fun writeHtml(sock: Socket, msg: String) {
        val html = "<!doctype html><meta charset=utf-8><body style='font-family:sans-serif;padding:40px'>$msg</body>"
        sock.getOutputStream().write((
            "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n" +
            "Content-Length: ${html.toByteArray(Charsets.UTF_8).size}\r\nConnection: close\r\n\r\n" +
            html).toByteArray(Charsets.UTF_8))
        sock.getOutputStream().flush()
    }
}
