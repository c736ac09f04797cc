package com.dalvodex.kimchi

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import com.dalvodex.kimchi.tools.content.ContentJs
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * EXAONE API 키 자동 발급·갱신.
 *
 * 키 페이지를 브라우저로 열고 자동화 스크립트(exaone_key.js)로 단계별로
 * 상태 확인 / 삭제 / 생성 / 읽기를 진행한다.
 */
object ExaoneSetup {

    const val KEY_URL = "https://docs.exaone.ai/ko/my-profile/api-key"

    const val NEED_LOGIN = "need_login"

    private val active = AtomicBoolean(false)

    /** 대기 중 상태 안내 콜백 */
    @Volatile
    var onWait: ((String) -> Unit)? = null

    /** run이 이미 돌고 있는지 */
    val running: Boolean get() = active.get()

    /** 키 발급을 시작하는 메인 화면 Intent */
    fun startIntent(ctx: Context): Intent {
        sharedPrefs(ctx).edit().putBoolean("exaone_setup_requested", true).apply()
        return Trusted.main(ctx)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("exaone_setup", true)
    }

    /** 발급 요청 Intent인지 확인하고 한 번만 통과시킨다 */
    fun consumeStart(ctx: Context, intent: Intent): Boolean {
        if (!intent.getBooleanExtra("exaone_setup", false)) return false
        intent.removeExtra("exaone_setup")
        val requested = sharedPrefs(ctx).getBoolean("exaone_setup_requested", false)
        sharedPrefs(ctx).edit().remove("exaone_setup_requested").apply()
        return requested
    }

    private fun step(ctx: Context, s: String): String =
        ContentJs.call(ctx, "exaone_key.js", JSONObject().put("step", s).put("name", "kimchidot")).trim(*charArrayOf())

    private fun state(ctx: Context): JSONObject = runCatching { JSONObject(step(ctx, "state")) }.getOrDefault(JSONObject())

    private fun otherAiConnected(ctx: Context): Boolean =
        Prefs.getOauthLoggedIn(ctx) || Prefs.getGptKey(ctx).isNotEmpty() ||
            listOf("gemini", "claude", "deepseek").any { ai -> AiProviders.key(ctx, ai).isNotEmpty() }

    /**
     * 실행 본체. [say]로 안내하며 발급이 끝날 때까지 동기로 돈다.
     * @param loginEmail 비어 있지 않으면 로그인 화면에 이 이메일을 채운다.
     * @return 사용자에게 들려줄 결과 문장
     */
    fun run(ctx: Context, say: (String) -> Unit, loginEmail: String = "", confirmReplace: () -> Boolean): String {
        if (!active.compareAndSet(false, true)) return tr(ctx, R.string.ex_busy)
        try {
            // 숨김 모드를 풀고 키 페이지를 연다
            Browser.showNow()
            Browser.open(KEY_URL)
            say(tr(ctx, R.string.ex_login))
            val deadline = System.currentTimeMillis() + 15 * 60_000L
            var replies = 0
            // 시작 시점에 다른 AI가 연결돼 있지 않았는데 대기 중 연결되면 발급을 건너뛴다
            val skipBaseline = otherAiConnected(ctx)
            while (System.currentTimeMillis() <= deadline) {
                if (!skipBaseline && otherAiConnected(ctx)) return tr(ctx, R.string.ex_skipped)
                Thread.sleep(2000)
                onWait?.invoke(tr(ctx, R.string.ex_wait_bar))

                // 페이지가 열리지 않으면 더 기다리지 않는다
                if (Browser.currentPageFailed()) return tr(ctx, R.string.ex_page_unavailable)
                val s = state(ctx)
                // 로그인 모드: id.exaone.ai 로그인/가입 화면이면 이메일을 채운다
                if (loginEmail.isNotEmpty() && s.optBoolean("auth")) {
                    val url = Uri.parse(Browser.currentUrl())
                    val loginPage = url.scheme == "https" && url.host == "id.exaone.ai" &&
                        (url.port == -1 || url.port == 443) &&
                        url.path?.trimEnd(*charArrayOf()) in setOf("/login", "/signup")
                    if (loginPage) Browser.evalJs(ContentJs.load(ctx, "exaone_email.js") + "(${JSONObject.quote(loginEmail)})")
                }

                if (s.optBoolean("keyPage") && (s.optBoolean("canCreate") || s.optBoolean("canDelete"))) {
                    say(tr(ctx, R.string.ex_making))
                    onWait?.invoke(tr(ctx, R.string.ex_making))
                    val k = state(ctx)
                    if (!k.optBoolean("canCreate") && k.optBoolean("canDelete")) {
                        // 생성할 수 없으면 사용자 확인 후 기존 키를 지우고 다시 확인한다
                        if (!confirmReplace()) return tr(ctx, R.string.ex_kept)
                        step(ctx, "delete"); Thread.sleep(1200); step(ctx, "confirm")
                        Thread.sleep(2500)
                        if (!state(ctx).optBoolean("canCreate")) return tr(ctx, R.string.ex_fail, "delete")
                    }
                    if (step(ctx, "create") != "opened") return tr(ctx, R.string.ex_fail, "create")

                    Thread.sleep(1500)
                    if (step(ctx, "create") != "submitted") return tr(ctx, R.string.ex_fail, "submit")
                    // 새 키가 읽힐 때까지 최대 6번 시도한다
                    var key = ""
                    repeat(6) { if (key.isEmpty()) { Thread.sleep(1000); key = step(ctx, "read") } }
                    step(ctx, "close")
                    if (!key.startsWith("")) return tr(ctx, R.string.ex_fail, "read")

                    // 키 확인 후 저장하고 현재 AI로 지정한다
                    if (!AiProviders.check(ctx, "exaone", key)) return tr(ctx, R.string.ex_fail, "check")
                    AiProviders.setKey(ctx, "exaone", key)
                    AiProviders.setCurrent(ctx, "exaone")
                    // 발급 시각을 기록하고 만료 표시를 지운다
                    ctx.getSharedPreferences("kimchi_prefs", 0)
                        .edit().putLong("exaone_key_at", System.currentTimeMillis())
                        .putBoolean("exaone_expired", false).apply()
                    return tr(ctx, R.string.ex_done)
                }
                // 홈으로 빠졌으면 키 페이지를 다시 연다 (최대 5번)
                if (s.optBoolean("home")) {
                    if (replies++ < 5) Browser.open(KEY_URL)
                }
            }
            return tr(ctx, R.string.ex_timeout)
        } finally {
            active.set(false)
        }
    }

    private fun sharedPrefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("kimchi_prefs", 0)

    private const val TRY_KEY = "exaone_renew_try"
    private const val AT_KEY = "exaone_key_at"

    private const val RENEW_AFTER_MS = 25L * 86_400_000

    /** 키가 갈릴 때가 됐다 — 발급 시각으로 판정한다 (AiProviders.current 는 건드리지 않음) */
    fun dueForRenew(ctx: android.content.Context): Boolean {
        if (AiProviders.current(ctx) != "exaone" || AiProviders.key(ctx, "exaone").isEmpty() || running) return false
        val prefs = sharedPrefs(ctx)
        val now = System.currentTimeMillis()
        // 마지막 시도 후 6시간 안에는 다시 시도하지 않는다
        if (now - prefs.getLong(TRY_KEY, 0L) < 6 * 3_600_000L) return false
        val at = prefs.getLong(AT_KEY, 0L)
        // 만료 표시가 있거나 발급 후 기한이 지났으면 갱신한다
        return prefs.getBoolean("exaone_expired", false) || (at > 0L && now - at > RENEW_AFTER_MS)
    }

    /** 키가 만료됐다고 표시한다 — 다음 dueForRenew에서 갱신 대상이 된다 */
    fun markExpired(ctx: Context) = sharedPrefs(ctx).edit().putBoolean("exaone_expired", true).apply()

    /**
     * 기존 키를 지우고 새 키를 받아 갱신한다.
     * @return 사용자에게 들려줄 결과 문장, 로그인이 필요하면 [NEED_LOGIN]
     */
    fun renew(ctx: android.content.Context): String {
        if (!active.compareAndSet(false, true)) return tr(ctx, R.string.ex_busy)
        sharedPrefs(ctx).edit().putLong(TRY_KEY, System.currentTimeMillis()).apply()
        // 새 탭을 열었을 때만 끝난 뒤 닫는다
        var opened = false
        try {
            Browser.sizeIfHidden()
            opened = Browser.tab("new") == null
            Browser.open(KEY_URL)
            // 렌더 폴링 — open 직후 state는 아직 빈 페이지를 찍을 수 있다.
            var s = JSONObject()
            val renderDeadline = System.currentTimeMillis() + 25_000
            while (System.currentTimeMillis() < renderDeadline) {
                Thread.sleep(1500)
                s = state(ctx)
                if (s.optBoolean("auth") || (s.optBoolean("keyPage") && (s.optBoolean("canCreate") || s.optBoolean("canDelete")))) break
            }
            if (s.optBoolean("auth") || !s.optBoolean("keyPage")) return NEED_LOGIN

            // 생성 슬롯이 막혀 있으면 마지막 4자리로 우리 키를 식별해 지운다.
            // 식별 못 하면 건드리지 않는다.
            if (!s.optBoolean("canCreate")) {
                val ourTail = AiProviders.key(ctx, "exaone").takeLast(4)
                val arr = s.optJSONArray("masked")
                val tails = (0 until (arr?.length() ?: 0)).map { arr!!.optString(it) }
                if (ourTail.isEmpty() || tails.none { ourTail.endsWith(it.takeLast(4)) || it.endsWith(ourTail) }) return tr(ctx, R.string.ex_renew_other)
                step(ctx, "delete"); Thread.sleep(1200); step(ctx, "confirm"); Thread.sleep(2500)
                if (!state(ctx).optBoolean("canCreate")) return tr(ctx, R.string.ex_fail, "delete")
            }

            if (step(ctx, "create") != "opened") return tr(ctx, R.string.ex_fail, "create")
            Thread.sleep(1500)
            if (step(ctx, "create") != "submitted") return tr(ctx, R.string.ex_fail, "submit")
            var key = ""
            repeat(6) { if (key.isEmpty()) { Thread.sleep(1000); key = step(ctx, "read") } }
            step(ctx, "close")
            if (!key.startsWith("") || !AiProviders.check(ctx, "exaone", key)) return tr(ctx, R.string.ex_fail, "read")

            AiProviders.setKey(ctx, "exaone", key)
            sharedPrefs(ctx).edit()
                .putLong(AT_KEY, System.currentTimeMillis())
                .putBoolean("exaone_expired", false).apply()
            return tr(ctx, R.string.ex_renewed)
        } finally {
            if (opened) runCatching { Browser.tab("close") }
            active.set(false)
        }
    }
}
