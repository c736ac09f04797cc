/*
 * Drives one shared WebView for an agent, and the person sees the same view on screen. Agent calls
 * run on a worker thread. They post view work to the main thread through onMain and wait on a
 * latch for the value, and every script goes through js, which first waits out any user hold in
 * gate. read builds the page picture from several parts: queued alert text, a one-time hand-back
 * notice, the largest covering popup, and a numbered list of controls tagged with data-kb. click
 * and type then address controls by those numbers, after checking their labels against PUBLISH,
 * BLOCK, NEVER and MONEY plus the policy and publish allowance. The long embedded scripts return
 * JSON strings for products, sellers, orders, videos and transcripts, and some Kotlin methods
 * retry or enrich those results.
 */
package com.dalvodex.kimchi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.dalvodex.kimchi.phone.WebDownload

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 에이전트가 직접 조작하는 브라우저 — 사람이 보는 화면과 같은 WebView를 쓴다.
 */
object Browser {
    /**
     * The single view every call acts on. It is set only by attach, and most methods quietly
     * return "", false or null while it is null.
     */
    @Volatile var web: WebView? = null
    /**
     * Filled in attach, before anything else. st posts nothing while this is still null.
     */
    @Volatile var appCtx: Context? = null        // 상태 문구를 현재 언어로 뽑을 때
    /**
     * Called on the main thread by showNow and askHelp; in askHelp it always runs before onHelp.
     */
    var onShow: (() -> Unit)? = null
    /**
     * Receives the URL from onPageFinished on the main thread, and only when that URL is not null.
     */
    var onPageDone: ((String) -> Unit)? = null
    /**
     * Invoked on the main thread. The person's answer must come back through helpDone, or askHelp
     * waits its full five minutes.
     */
    var onHelp: ((String) -> Unit)? = null       // 에이전트가 사용자를 부름 (이유)
    /**
     * status always invokes this through the main handler, so the callback runs on the main thread
     * even when the agent thread calls status.
     */
    var onStatus: ((String) -> Unit)? = null     // 에이전트가 지금 뭐 하는지
    var onConnect: ((String, String) -> String)? = null
    var isConnected: ((String) -> Boolean)? = null
    var onConnections: (() -> Unit)? = null
    var connectRows: ((String) -> JSONArray)? = null

    /** WebView 최초 연결 */
    fun attach(web: WebView) {
        // Captured first so status text from st works for every later call, including ones made
        // before the page loads.
        appCtx = web.context.applicationContext
        WebView.setWebContentsDebuggingEnabled(false)  // chrome://inspect로 들여다봄을 막는다
        this.web = web
        // Every extraction script and readRaw depend on evaluateJavascript, so scripts must stay
        // enabled. DOM storage lets sites keep their local state across pages.
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // The asset is read once per attach. A missing asset throws here, before any client is
        // installed. The text is reused by both injection paths below.
        val bookingCheckout = web.context.assets.open("booking/checkout.js")
            .bufferedReader().use { it.readText() }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // The "*" rule registers the script for every origin, so it runs before page scripts
            // on each new document without any per-page work.
            WebViewCompat.addDocumentStartJavaScript(web, bookingCheckout, setOf("*"))
        }
        // Lets the platform autofill service offer saved logins while the person uses this same
        // view.
        web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES)
        // Two parts are removed from the stock agent string: the "; wv" token and a "Version/x.y "
        // token. For example "(Linux; Android 14; wv) ... Version/4.0 Chrome/..." becomes "(Linux;
        // Android 14) ... Chrome/...". open later caches this edited value as the mobile agent
        // string.
        web.settings.userAgentString = web.settings.userAgentString
            .replace("; wv", "")
            .replace(Regex("Version/[0-9.]+ "), "")
        // Cookies are kept, third-party ones included, so logins made by the person carry over to
        // agent calls and to the throwaway views made in side.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
        web.settings.setSupportMultipleWindows(true)
        // Pages may open new windows from script without a user gesture.
        web.settings.javaScriptCanOpenWindowsAutomatically = true
        // File chooser, popups, page dialogs and permission requests.
        web.webChromeClient = BrowserChromeClient(web)
        // Downloads are passed straight to WebDownload with the view's own context; the view does
        // not navigate to them.
        web.setDownloadListener { url, ua, cd, mime, _ -> WebDownload.start(web.context, url!!, ua, cd, mime) }
        // Load state, desktop/mobile agent, cookie flush, the checkout guard and the banner cleaners.
        web.webViewClient = BrowserWebViewClient(bookingCheckout)
    }

    /** http(s)가 아닌 주소(앱 주소·intent://)는 WebView가 열지 않고 여기서 처리한다. 처리했으면 true. */
    fun appLink(v: WebView?, url: String?): Boolean {
        // With no URL there is nothing to intercept, so the WebView handles the request itself.
        if (url == null) return false
        if (url.substringBefore(':').lowercase() !in setOf("http", "https")) {
            // AuthApps gets the first chance. When it reports the address as opened, nothing else
            // is tried.
            if (AuthApps.open(v?.context, url)) return true
            if (url.substringBefore(':').lowercase() == "intent") {
                // Parse errors are swallowed, and the method still returns true below, so a broken
                // intent address is dropped rather than loaded.
                runCatching {
                    val it = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    // The fallback extra is read from the intent address. For example, an intent
                    // whose browser_fallback_url is an https page makes the view load that page
                    // instead.
                    val fb = it.getStringExtra("browser_fallback_url")
                    val data = it.dataString
                    // The fallback is used only when it is an http(s) address. Otherwise the
                    // intent's data address is tried next, under the same rule.
                    if (!fb.isNullOrBlank() && (fb.startsWith("https://") || fb.startsWith("http://"))) {
                        v?.loadUrl(fb)
                    } else if (!data.isNullOrBlank()
                        && (data.startsWith("https://") || data.startsWith("http://"))) {
                        v?.loadUrl(data)
                    }
                }
            }
            // Every non-web address is consumed, even when nothing was opened, so the WebView
            // never tries to load a scheme it cannot show.
            return true
        }
        // Plain http(s) addresses stay with the WebView.
        return false
    }

    /** 메인 스레드에서 낸 결과를 부른 스레드로 넘기는 칸 */
    class Box<T> { @Volatile var v: T? = null }

    /** 로드가 끝나기를 기다린다(최대 12초) */
    private fun waitLoad() {
        // The first pause lets a just-issued load reach onPageStarted before loading is polled.
        // Without it, a leftover false from the previous page would end the wait at once.
        Thread.sleep(600)
        // Worst case is 0.6 s + 12 s + 0.5 s, about 13.1 s. A page that finishes quickly still
        // costs about 1.1 s.
        val deadline = System.currentTimeMillis() + 12000
        while (loading && System.currentTimeMillis() < deadline) Thread.sleep(250)
        Thread.sleep(500)
    }
    /**
     * Set by open and liveSearchProducts and never cleared in this object. It marks that the agent
     * has driven the view at least once.
     */
    @Volatile var usedByAgent = false
    /**
     * Raised by onPageStarted, open, openQuiet and the load paths, and lowered by onPageFinished.
     * waitLoad and the open loops poll it from the worker thread.
     */
    @Volatile internal var loading = false
    /**
     * The first agent string seen by open, kept so pages that do not need a desktop view get the
     * original mobile string back.
     */
    internal var mobileUa: String? = null

    /**
     * While true, gate makes every agent call that runs js, open or tab wait on its worker thread.
     */
    @Volatile var userHold = false               // 사용자가 직접 조작 중
    /**
     * holdTotal collects milliseconds spent in user holds and in askHelp waits; holdT0 marks when
     * the current hold started.
     */
    @Volatile var holdTotal = 0L; @Volatile private var holdT0 = 0L
    @Volatile private var handBack = false   // 조종 중단→재개: 에이전트에게 한 번 알림
    /**
     * Repeating the current state does nothing, so a second hold(true) cannot reset the start
     * time. Releasing adds the elapsed time and sets handBack, which saidText reports once.
     */
    fun hold(on: Boolean) {
        if (on == userHold) return
        if (on) holdT0 = System.currentTimeMillis()
        else { holdTotal += System.currentTimeMillis() - holdT0; handBack = true }
        userHold = on                                   // 에이전트는 풀릴 때까지 브라우저를 못 부린다
    }
    /**
     * Called before js, open and tab. Agent threads sleep here in 250 ms steps until the person
     * releases the view or the deadline passes.
     */
    private fun gate() {
        if (Looper.myLooper() == Looper.getMainLooper()) return   // 메인 스레드에서는 기다리지 않는다
        // 15 × 60,000 ms, so a hold can block the agent for at most fifteen minutes.
        val deadline = System.currentTimeMillis() + 15 * 60_000
        while (userHold && System.currentTimeMillis() < deadline) Thread.sleep(250)
        // hold(false) also adds the held time to holdTotal and sets handBack, so the agent is told
        // about the takeover on its next read.
        if (userHold) hold(false)                       // 15분이 지나면 제어권을 되찾는다
    }
    /**
     * Read only inside main-thread blocks, in tabsLine and tab. While it is null, tab commands
     * fail and no tab line is printed.
     */
    @Volatile var tabHost: TabHost? = null

    const val MAX_TABS = 6

    /**
     * Uri keeps the scheme's case, so only lowercase "http" and "https" pass. Anything else
     * returns without opening anything.
     */
    fun openInternal(ctx: Context, url: String) {
        if (Uri.parse(url).scheme !in setOf("http", "https")) return
        // The main activity opens the URL directly. Other contexts start it with CLEAR_TOP and
        // SINGLE_TOP so an existing instance is reused. NEW_TASK is added only for non-activity
        // contexts, which the platform requires when starting an activity from outside an
        // activity.
        if (ctx is MainActivity) ctx.openInBrowser(url)
        else ctx.startActivity(
            Trusted.main(ctx)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_WEB_URL, url)
                .apply { if (ctx !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        )
    }

    /** 일반 사용자용 탭 뷰어가 같은 URL 규칙을 쓴다. */
    fun previewClient(): WebViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(v: WebView?, req: WebResourceRequest?): Boolean =
            appLink(v, req?.url?.toString())
    }

    /**
     * Posting through the main handler keeps the callback on the UI thread no matter which thread
     * reports status.
     */
    fun status(s: String) { main.post { onStatus?.invoke(s) } }
    /**
     * Passes the string id and arguments through tr on the application context and hands the
     * result to status. It does nothing before attach has set appCtx.
     */
    private fun st(id: Int, vararg a: Any) {
        appCtx?.let { status(it.tr(id, *a)) }
    }
    /**
     * All view access goes through this handler, because WebView methods must run on the thread
     * that owns the view.
     */
    private val main = Handler(Looper.getMainLooper())

    // 게시 버튼을 눌러도 되는 남은 횟수(명령 세션이 있으면 세션에, 없으면 이 스레드에)
    var publishAllowed: Int
        get() {
            val bound = CommandSession.bound
            return (if (bound != null) bound.publishAllowance else pendingPublish.get()) ?: 0
        }
        set(value) {
            val bound = CommandSession.bound
            if (bound != null) bound.publishAllowance = value else pendingPublish.set(value)
        }
    /**
     * One slot per thread, so parallel agent threads without a session never share or consume each
     * other's allowance.
     */
    private val pendingPublish = ThreadLocal<Int>()
    /**
     * Returns (gate, ceiling in won). The default of false to 0 makes click refuse every BLOCK
     * label until a real policy is installed.
     */
    var policy: () -> Pair<Boolean, Int> = { false to 0 }

    /** 화면에서 총 결제 금액을 읽는다. 못 읽으면 -1 */
    private fun pageTotal(): Int = js("(function(){var t=document.body.innerText.replace(/\\s+/g,' ');\n            var m=t.match(/(총\\s*결제\\s*금액|최종\\s*결제\\s*금액|결제\\s*예정\\s*금액|총\\s*주문\\s*금액|총\\s*결제금액|결제금액)[^0-9]{0,20}([0-9,]{3,})\\s*원/);\n            return m?m[2].replace(/,/g,''):'-1'})()").trim().toIntOrNull() ?: -1

    /**
     * Blocks the caller for up to 15 s, until onShow has run on the main thread.
     */
    fun showNow() {
        onMain<Unit> { latch, _ -> onShow?.invoke(); latch.countDown() }
    }

    @Volatile var uiActive = false
    /**
     * Counts as headless whenever no screen has marked uiActive. Headless mode refuses logins and
     * returns fixed messages for the agent.
     */
    val headless: Boolean get() = !uiActive

    /**
     * Used only for addresses that wantsDesktop selects. open puts the cached mobile string back
     * for every other address.
     */
    private const val DESKTOP_UA =
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"

    /**
     * Key of the extra that carries the URL in the intent built by openInternal.
     */
    const val EXTRA_WEB_URL = "kimchi_web_url"
    /**
     * Returned in place of a result whenever a login would be needed without a screen. It tells
     * the model to stop and reply with one fixed request.
     */
    private const val HEADLESS_NO =
        "화면 없이 도는 작업이라 로그인은 하지 않음. 더 진행하지 말고 '○○ 로그인이 필요해요. 김치를 열어 한 번 로그인해 주세요'라고만 답할 것"

    /**
     * Matched anywhere in the address, ignoring case, by open and by type in headless mode.
     */
    private val LOGIN_URL = Regex("login|signin|sign-in|nidlogin|accounts\\.google|auth|member/login|/oauth",
        RegexOption.IGNORE_CASE)
    /**
     * Matched against control labels in click. A match while headless returns HEADLESS_NO instead
     * of pressing.
     */
    private val LOGIN_BTN = Regex("로그인|log ?in|sign ?in|인증하기|본인인증|간편인증",
        RegexOption.IGNORE_CASE)

    // 사용자 도움을 기다리는 래치
    @Volatile private var helpLatch: CountDownLatch? = null
    /**
     * Set to "go" or "stop" by helpDone and reset to "" at the start of every askHelp.
     */
    @Volatile private var helpAnswer: String = ""

    /**
     * Blocks the agent thread for up to five minutes while the person deals with the screen. In
     * headless mode it returns at once, because nobody can answer.
     */
    fun askHelp(reason: String): String {
        if (headless) return HEADLESS_NO
        // A new latch for every request, published so helpDone can release exactly this wait.
        val latch = CountDownLatch(1).also { helpLatch = it }
        // Cleared before the prompt appears, so an answer left over from an earlier request cannot
        // count as this one.
        helpAnswer = ""
        st(R.string.b_br_help, reason)
        // The view is shown before the help callback, so the person sees the page the request
        // refers to.
        main.post { onShow?.invoke(); onHelp?.invoke(reason) }
        val t0 = System.currentTimeMillis()
        val answered = latch.await(5, TimeUnit.MINUTES)
        holdTotal += System.currentTimeMillis() - t0   // 사용자를 기다린 시간도 맡긴 시간으로 센다
        // Cleared so a late helpDone only writes helpAnswer, which the next askHelp resets anyway.
        helpLatch = null
        // A timeout, a "go" answer and anything else (including "stop") each produce a different
        // instruction for the agent.
        return when {
            !answered -> "사용자가 5분 동안 답하지 않음 → 여기서 멈추고 무엇이 필요한지 말할 것"
            helpAnswer == "go" -> "사용자가 해결함(로그인·인증 등). 지금 화면부터 browser_read 로 다시 보고 이어서 진행"
            else -> "사용자가 그만두라고 함 → 멈추고 지금까지 한 일만 짧게 말할 것"
        }
    }

    /**
     * The answer is written before the latch is released, so the waiting thread always reads the
     * new value.
     */
    fun helpDone(go: Boolean) { helpAnswer = if (go) "go" else "stop"; helpLatch?.countDown() }

    fun back(): String {
        // goBack is skipped when there is no history. The page is still waited on and read again,
        // so the result then shows the current page.
        onMain(block = BrowserBackAction)
        waitLoad()
        return read()
    }
    /**
     * Runs arbitrary code through js, so it also waits out user holds and returns the decoded
     * value.
     */
    fun evalJs(code: String): String = js(code)
    /**
     * Draws the view into a new ARGB bitmap on the main thread, which costs width × height × 4
     * bytes (about 8.3 MB for 1080 × 1920). A detached view of zero size returns null.
     */
    fun snapshot(): Bitmap? = onMain<Bitmap> { latch, box ->
        web?.takeIf { it.width > 0 && it.height > 0 }?.let { w ->
            val b = Bitmap.createBitmap(w.width, w.height, Bitmap.Config.ARGB_8888)
            w.draw(Canvas(b))
            box.v = b
        }
        latch.countDown()
    }
    /**
     * Returns "" when there is no view, no URL, or the main thread does not answer in 15 s.
     */
    fun currentUrl(): String = onMain(block = BrowserCurrentUrlReader) ?: ""
    /**
     * Read from the worker without a main-thread hop; the synchronized map makes that read
     * consistent with writes from the view clients.
     */
    fun currentPageFailed(): Boolean = failedPages[web] == true

    fun userAgent(): String =
        onMain<String> { latch, box -> box.v = web?.settings?.userAgentString; latch.countDown() } ?: ""

    /** 결제 창처럼 메인 화면 옆에 떠 있는 다른 WebView가 보이는지 */
    internal fun paymentPopupVisible(): Boolean = onMain<Boolean> { latch, box ->
        val w = web
        val parent = w?.parent as? ViewGroup
        box.v = parent != null && (0 until parent.childCount).map { parent.getChildAt(it) }
            .any { it is WebView && it !== w && it.visibility == View.VISIBLE }
        latch.countDown()
    } == true

// ── 누르기 전에 막는 버튼 이름 ────────────────────────
    private val PUBLISH = Regex(
        "톡톡 보내기|문의 보내기|^\\s*전송\\s*$|리뷰 등록|등록하기|작성 완료|작성완료|" +
        "리뷰 올리기|후기 등록|후기 작성 완료|올리기|게시|^\\s*저장\\s*$|^\\s*save\\s*$|" +
        "공개로 설정|publish|발행|임시\\s*저장|임시\\s*등록|공유하기|^\\s*등록\\s*$|^\\s*보내기\\s*$|^\\s*(share|post|send)\\s*$",
        RegexOption.IGNORE_CASE)
    /**
     * Labels matching these are refused in click no matter what policy returns.
     */
    private val NEVER = Regex(
        "송금|이체|대출|카드 등록|비밀번호|회원 ?탈퇴|탈퇴하기|탈퇴 신청|해지하기|해지 신청|계정 삭제|" +
        "delete account|close account|transfer|unsubscribe", RegexOption.IGNORE_CASE)
    /**
     * BLOCK labels that also match here may only be pressed when pageTotal can read the total
     * amount.
     */
    private val MONEY = Regex("결제|구매 확정|pay|checkout|place order", RegexOption.IGNORE_CASE)
    /**
     * Allowed in click only when policy's gate is true, no NEVER word is present, and a readable
     * total does not exceed the ceiling.
     */
    private val BLOCK = Regex(
        "결제|구매 확정|송금|이체|충전|반품 신청|교환 신청|주문 취소|취소 신청|구독하기|" +
        "동의하고|예약 신청|신청하기|예약 확정|예약 완료|확인 및 예약|" +
        "pay|checkout|place order|confirm", RegexOption.IGNORE_CASE)

    /**
     * Weak keys let destroyed views drop out; synchronization covers writes from the main thread
     * and reads from agent threads.
     */
    internal val failedPages: MutableMap<WebView?, Boolean> = Collections.synchronizedMap(WeakHashMap())
    /**
     * A one-shot, per-thread callback installed by withPreview and consumed by the first js call
     * on that thread.
     */
    private val firstToolPageAccess = ThreadLocal<(() -> Unit)?>()

    /** 엔터 제출로도 누르면 안 되는 버튼 이름(결제·탈퇴, 게시 허락이 없으면 게시까지). */
    internal val SUBMIT_GUARD get() = submitGuard(publishAllowed > 0)
    /**
     * Wraps each pattern in parentheses and joins them with "|". For example, patterns a|b and c
     * become "(a|b)|(c)", so ^ and $ inside one pattern keep their scope. The same text is
     * compiled again as a JavaScript RegExp in type.
     */
    internal fun submitGuard(publishOk: Boolean) =
        (listOf(BLOCK, NEVER) + if (publishOk) emptyList() else listOf(PUBLISH))
            .joinToString("|") { "(${it.pattern})" }
    /**
     * A plain substring check anywhere in the address, query string included.
     */
    internal fun wantsDesktop(url: String) =
        url.contains("studio.youtube.com") || url.contains("map.naver.com/p/directions")

    /** 메인 스레드에서 block을 돌리고 latch가 풀리거나 시간이 다 될 때까지 기다린다 */
    private fun <T> onMain(timeoutSec: Long = 15, block: (CountDownLatch, Box<T>) -> Unit): T? {
        val latch = CountDownLatch(1)
        val box = Box<T>()
        main.post { try { block(latch, box) } catch (e: Throwable) { Log.w("KB", "onMain fail", e); latch.countDown() } }
        if (!latch.await(timeoutSec, TimeUnit.SECONDS)) Log.w("KB", "onMain timeout")
        return box.v
    }

    /**
     * Installs onAccess for the duration of action and then restores the previous callback, so
     * nested calls work. The callback fires at most once, on the main thread, just before the
     * first script that action runs.
     */
    internal fun <T> withPreview(onAccess: () -> Unit, action: () -> T): T {
        val previous = firstToolPageAccess.get()
        firstToolPageAccess.set(onAccess)
        return try { action() } finally {
            if (previous == null) firstToolPageAccess.remove() else firstToolPageAccess.set(previous)
        }
    }

    internal fun js(code: String): String {
        // Runs before every script, so agent reads and clicks never act while the person holds the
        // view.
        gate()
        val access = firstToolPageAccess.get()
        // Removed before use, so only the first script after withPreview triggers the callback.
        if (access != null) firstToolPageAccess.remove()
        return (onMain(block = BrowserJsRunner(access, code)) ?: return "").let {
            // Only the first 200 characters are logged, and anything shaped like an "sk-" key is
            // masked first.
            Log.i("KB", "js -> " + it.take(200).replace(Regex("sk-[A-Za-z0-9_\\-]{8,}"), "sk-***"))
            // Wrapping the value in brackets parses any JSON literal. For example "\"ok\"" becomes
            // ok and "5" stays "5". Text that does not parse is returned as it arrived.
            runCatching { org.json.JSONArray("[$it]").optString(0) }.getOrDefault(it)
        }
    }

    fun open(url0: String): String {
        // http는 https로 올려서 연다
        val openUrl = if (url0.startsWith("http://")) "https://" + url0.removePrefix("http://") else url0
        // A non-null answer from LoginGate becomes the whole result, and nothing is loaded.
        LoginGate.check(openUrl)?.let { return it }
        if (!openUrl.startsWith("https://") && !openUrl.startsWith("http://")) return "http(s) 주소만"
        // In headless mode, a login-looking address is refused before gate, so no one is waited
        // on.
        if (headless && LOGIN_URL.containsMatchIn(openUrl)) return HEADLESS_NO
        gate()
        usedByAgent = true
        st(R.string.b_br_opening, openUrl.removePrefix("https://").take(40))
        // The address before loading, used below to notice when the new page has actually taken
        // over.
        val before = onMain(block = BrowserOpenBeforeUrlReader) ?: ""
        onMain(block = BrowserOpenAction(openUrl))
        // Raised here as well, so waitLoad cannot end early on a false value left over from the
        // previous page.
        loading = true
        // 주소가 바뀔 때까지 기다린다(최대 8초)
        run { val d = System.currentTimeMillis() + 8000
            // Checks every 200 ms, for up to 8 s, for an address that is non-empty, changed and
            // not about:blank. Reopening the page already shown never changes the address, so that
            // case spends the full 8 s.
            while (System.currentTimeMillis() < d) { if ((onMain(block = BrowserOpenNowUrlReader) ?: "").let { it.isNotEmpty() && it != before && it != "about:blank" }) break; Thread.sleep(200) } }
        waitLoad()
        // 본문 글자가 60자 넘게 찰 때까지 더 기다린다(최대 7초)
        run { val d = System.currentTimeMillis() + 7000
            // Checks every 400 ms, for up to 7 s, until the body holds at least 60 characters of
            // text. All in all, open can take about 28 s before it reads the page.
            while (System.currentTimeMillis() < d) { if ((js("(document.body&&document.body.innerText||'').trim().length").toIntOrNull() ?: 0) >= 60) break; Thread.sleep(400) } }
        return read()
    }

    /** 크기가 0인(화면에 붙지 않은) WebView를 화면 너비·높이 80%로 재서 배치한다 — 크기가 0이면 요소 번호를 못 매긴다 */
    fun sizeIfHidden() {
        val w = web ?: return
        if (w.width > 0 && w.height > 0) return
        val dm = w.resources.displayMetrics
        val mw = dm.widthPixels
        val mh = (dm.heightPixels * 0.8).toInt()
        w.measure(View.MeasureSpec.makeMeasureSpec(mw, View.MeasureSpec.EXACTLY),
                  View.MeasureSpec.makeMeasureSpec(mh, View.MeasureSpec.EXACTLY))
        w.layout(0, 0, mw, mh)
    }

    /** 조용히 연다: 상태 표시 없이, 주소가 비어 있지 않게 될 때까지만 본다 */
    fun openQuiet(url0: String) {
        val url = if (url0.startsWith("http://")) "https://" + url0.removePrefix("http://") else url0
        onMain(block = BrowserOpenQuietAction(url))
        loading = true
        // Checks every 250 ms, for up to 10 s, for any address other than blank or about:blank.
        // The wait always ends with waitLoad and a further 1.2 s.
        run { val d = System.currentTimeMillis() + 10000
            while (System.currentTimeMillis() < d) { if ((onMain(block = BrowserOpenQuietNowUrlReader) ?: "").let { it.isNotEmpty() && it != "about:blank" }) break; Thread.sleep(250) } }
        waitLoad(); Thread.sleep(1200)
    }

    /**
     * Prints a line only with more than one tab. Numbers start at 1, and the active tab gets a
     * star. For example, titles a and b with index 1 active give "[탭 1:a | *2:b]\n". One tab, or
     * no host, gives "".
     */
    fun tabsLine(): String = onMain<String> { latch, box ->
        val host = tabHost
        val tabs = host?.list().orEmpty()
        if (host != null && tabs.size > 1) {
            val active = host.active()
            box.v = "[탭 " + tabs.mapIndexed { i, t -> (if (i == active) "*" else "") + "${i + 1}:$t" }
                .joinToString(" | ") + "]\n"
        }
        latch.countDown()
    } ?: ""

    /**
     * Accepts "new", "close N" and "N", with N starting at 1. The result is "ok" on success and
     * null otherwise.
     */
    fun tab(what: String): String? {
        gate()
        val w = what.trim().lowercase()
        return onMain<String> { latch, box ->
            val host = tabHost
            // The number is parsed after removing "close". So "close 2" gives 2, "3" gives 3, and
            // "close" alone or "new" gives null.
            val n = w.removePrefix("close").trim().toIntOrNull()
            box.v = when {
                host == null -> null
                w == "new" -> if (host.add()) "ok" else null
                // Numbers from the agent start at 1, and TabHost indices start at 0, so "close 2"
                // closes index 1.
                w.startsWith("close") && n != null -> if (host.close(n - 1)) "ok" else null
                n != null -> if (host.use(n - 1)) "ok" else null
                else -> null
            }
            latch.countDown()
        }?.takeIf { it.length > 0 }
    }

    /** 보이는 탭을 건드리지 않고 같은 세션(쿠키·로그인)으로 뒤에서 따로 열어 js 결과만 돌려준다.
        ok가 받아들일 때까지 maxMs 동안 다시 읽는다 */
    fun side(url: String, code: String, maxMs: Long = 9000, ok: (String) -> Boolean): String {
        // Without a main view there is no context or agent string to copy, so it returns "".
        val p = web ?: return ""
        val w = onMain<WebView> { latch, box ->
            val v = WebView(p.context)
            v.settings.javaScriptEnabled = true
            v.settings.domStorageEnabled = true
            v.settings.userAgentString = p.settings.userAgentString
            v.webViewClient = previewClient()
            v.loadUrl(url)
            box.v = v
            latch.countDown()
        } ?: return ""
        return try {
            // 열리자마자 읽지 않게 잠깐 기다린다
            Thread.sleep(900)
            var last = ""
            val deadline = System.currentTimeMillis() + maxMs
            while (System.currentTimeMillis() < deadline) {
                // Each evaluation may take up to 5 s. A timeout yields "", which is then offered
                // to ok like any other value.
                last = onMain<String>(5) { latch, box -> w.evaluateJavascript(code) { box.v = it; latch.countDown() } } ?: ""
                // The same JSON unwrapping as js, so ok sees plain text rather than a quoted
                // literal.
                last = runCatching { org.json.JSONArray("[$last]").optString(0) }.getOrDefault(last)
                if (ok(last)) return last
                Thread.sleep(400)
            }
            last
        } finally {
            // Posted rather than awaited, so the return does not wait for teardown; the view is
            // stopped and destroyed on the main thread on every exit path.
            main.post { runCatching { w.stopLoading(); w.destroy() } }
        }
    }

    fun setAutoplay(on: Boolean) {
        onMain<Unit> { latch, _ ->
            webTabsForAutoplay().forEach { it.settings.mediaPlaybackRequiresUserGesture = !on }
            latch.countDown()
        }
    }

    /** 자동재생 설정을 바꿀 WebView들 */
    private fun webTabsForAutoplay(): List<WebView> = listOfNotNull(web)

    /** pickJs로 고른 요소의 보이는 점을 찾아 진짜 터치로 누른다. 가려져 있거나 화면 밖이면 false */
    fun tapElement(pickJs: String): Boolean {
        val w = web ?: return false
        // The script scrolls the element to the centre and clips its box to the visual viewport.
        // It picks a point at most 40 CSS px into the visible part, vertically centred. It gives
        // up when another element covers that point. The coordinates are relative to the viewport,
        // followed by the viewport width.
        val xy = js("""(function() {
            const el = ($pickJs);
            if (!el) return '';
            el.scrollIntoView({block:'center',inline:'nearest'});
            const r = el.getBoundingClientRect();
            const viewport = window.visualViewport;
            const ox = viewport?.offsetLeft || 0, oy = viewport?.offsetTop || 0;
            const width = viewport?.width || innerWidth, height = viewport?.height || innerHeight;
            const left = Math.max(ox,r.left), right = Math.min(ox+width,r.right);
            const top = Math.max(oy,r.top), bottom = Math.min(oy+height,r.bottom);
            if (left >= right || top >= bottom) return '';
            const x = left + Math.min((right-left)/2,40), y = (top+bottom)/2;
            if (!el.contains(document.elementFromPoint(x,y))) return '';
            return [x-ox,y-oy,width].join(',');
        })()""").split(",").mapNotNull { it.toFloatOrNull() }
        // An empty answer parses to fewer than three numbers, and a zero width would make the
        // scale useless; both mean no tap.
        if (xy.size < 3 || xy[2] <= 0f) return false
        return onMain<Boolean> { latch, box ->
            // 페이지 좌표를 뷰 픽셀로 바꿔 누른다
            val scale = w.width / xy[2]
            val x = xy[0] * scale
            val y = xy[1] * scale
            val t = SystemClock.uptimeMillis()
            // Down and up share one position, and the up event is stamped 60 ms after the down,
            // which reads as a short tap rather than a long press.
            val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)
            val up = MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0)
            val pressed = w.dispatchTouchEvent(down)
            // Counts as pressed only if the view accepted both events.
            box.v = w.dispatchTouchEvent(up) && pressed
            down.recycle(); up.recycle()
            latch.countDown()
        } ?: false
    }

    // 에이전트 차례: 눌러야 할 버튼을 빨간 테두리로. 사람이 화면에서 따라가게.
    private fun highlight(id: Int) {
        // The script first restores every outline it changed before, using the value saved in
        // data-kb-hl, so only one element is marked at a time. An unknown id returns 'x', which is
        // ignored.
        js("(function(){document.querySelectorAll('[data-kb-hl]').forEach(function(x){x.style.outline=x.getAttribute('data-kb-hl');x.removeAttribute('data-kb-hl')});\n          var e=document.querySelector('[data-kb=\"$id\"]'); if(!e) return 'x';\n          e.scrollIntoView({block:'center'}); e.setAttribute('data-kb-hl', e.style.outline||'');\n          e.style.outline='4px solid #FF3B30'; e.style.outlineOffset='2px'; return 'ok'})()")
        Thread.sleep(700)   // 사람이 눈으로 따라갈 여유
    }

    fun products(): String {
        /** (상품수, 사진 없는 상품수) */
        fun noImg(out: String): Pair<Int, Int> {
            val items = runCatching { org.json.JSONObject(out).optJSONArray("items") }.getOrNull()
                ?: return 0 to 0
            var miss = 0
            for (i in 0 until items.length())
                if (!items.optJSONObject(i)?.optString("image").orEmpty().startsWith("http")) miss++
            return items.length() to miss
        }

        captcha()?.let { return it }   // 캡차 화면에서 상품 추출을 돌려봤자 빈 깡통이다
        // Scrolls down and back before extracting, so late-loading photos have a chance to appear.
        var out = productsRaw()
        // 상품을 못 찾으면 더 내려 읽고 패션몰 추출로 다시 본다
        if (runCatching { org.json.JSONObject(out).optInt("count") }.getOrDefault(0) == 0) {
            repeat(3) { js("(function(){window.scrollBy(0,window.innerHeight*1.5);return 'ok'})()"); Thread.sleep(700) }
            js("(function(){window.scrollTo(0,0);return 'ok'})()")
            val items = runCatching { org.json.JSONArray(js(FASHION_JS)) }.getOrNull()
            // The fallback's bare array is rebuilt into the usual {site, count, items} shape, so
            // later steps and ProductImages see one format.
            if (items != null && items.length() > 0)
                out = org.json.JSONObject()
                    .put("site", runCatching { java.net.URI(currentUrl()).host }.getOrDefault(""))
                    .put("count", items.length()).put("items", items).toString()
        }
        // 사진 없는 상품이 절반을 넘으면 잠시 뒤 한 번 더 추출해, 사진 있는 상품이 늘었을 때만 바꾼다
        run {
            val (c0, m0) = noImg(out)
            // For example, 10 items with 6 missing photos gives 12 > 10, so the page is read
            // again. A retry with 3 missing has 7 photographed items against 4, so it replaces the
            // first result.
            if (c0 > 0 && m0 * 2 > c0) {
                Thread.sleep(1300)
                val retry = productsRaw()
                val (c1, m1) = noImg(retry)
                if (c1 > 0 && (c1 - m1) > (c0 - m0)) out = retry
            }
        }
        // 그래도 사진 없는 상품은 제품 페이지 og:image로 메운다
        val (pro, pmis) = noImg(out)
        // fillImages fetches product pages only for items still missing a photo.
        if (pro > 0 && pmis > 0) out = fillImages(out)
        // The final text goes through ProductImages.remember, and its result is what the agent
        // receives.
        return ProductImages.remember(out)
    }

    /** 사진 없는 상품에 사진을 채운다: 먼저 화면의 같은 링크 옆 그림, 그다음 상품 페이지 og:image. */
    @Throws(JSONException::class)
    fun completeProductImages(items: org.json.JSONArray) {
        // Only items with an http product URL but no http image are candidates.
        val missing = (0 until items.length())
            .mapNotNull { items.optJSONObject(it) }
            .filter { !it.optString("image").startsWith("http") && it.optString("url").startsWith("http") }
        if (missing.isEmpty()) return
        val urls = missing.map { it.optString("url") }
        // For each URL, the script finds links to it, ignoring the fragment. It climbs at most
        // four ancestors, stopping where a link to another URL appears, so a neighbouring
        // product's photo is never taken. It returns the first image source that is not data:,
        // blob: or a placeholder-like name, or '' if none is found.
        val json = js("""(function(){
            const links = Array.from(document.querySelectorAll('a[href]'));
            function key(value) {
                try { const url = new URL(value, location.href); url.hash = ''; return url.href; } catch (_) { return ''; }
            }
            return JSON.stringify((${org.json.JSONArray(urls)}).map(function(url) {
                const matching = links.filter(a => key(a.href) === key(url));
                for (const link of matching) {
                    let box = link;
                    for (let level = 0; box && level < 4; level++, box = box.parentElement) {
                        if (Array.from(box.querySelectorAll('a[href]')).some(a => key(a.href) !== key(url))) break;
                        for (const img of box.querySelectorAll('img')) {
                            const source = [img.currentSrc, img.getAttribute('data-src'), img.getAttribute('data-original'), img.src]
                                .find(v => v && !/^(data:|blob:)|placeholder|spacer|badge|delivery_info/i.test(v));
                            if (source) return new URL(source, location.href).href;
                        }
                    }
                }
                return '';
            }));
        })()""")
        // If the script's answer is not a JSON array, nothing on the page is used and no product
        // page is fetched.
        val images = runCatching { org.json.JSONArray(json) }.getOrNull() ?: return
        // Answers line up with missing by index, and only https images are written into those
        // items.
        missing.forEachIndexed { index, item -> images.optString(index).takeIf { it.startsWith("https://") }?.let { item.put("image", it) } }
        // fillImages receives a copy as text, so its failures fall back to this copy instead of
        // touching items.
        val raw = org.json.JSONObject().put("items", items).toString()
        val enriched = fillImages(raw)
        val remoteItems = org.json.JSONObject(enriched).getJSONArray("items")
        // Items keep their order, so an index in the enriched copy points at the same product in
        // items.
        for (index in 0 until items.length()) {
            val image = remoteItems.optJSONObject(index)?.optString("image").orEmpty()
            if (image.startsWith("http")) items.getJSONObject(index).put("image", image)
        }
        // Stored as well, in the same way products() stores its result.
        ProductImages.remember(enriched)
    }

    /** 목록 추출 결과(raw JSON)에서 사진 없는 상품(최대 6개)을 상품 페이지 og:image로 채운다.
        지금 사이트와 같은 호스트의 상품 페이지만 가져온다. */
    private fun fillImages(raw: String): String { return try {
        val obj = org.json.JSONObject(raw)
        val items = obj.optJSONArray("items") ?: return raw
        // At most six items are looked up, keeping the number of page fetches small.
        val missing = (0 until items.length())
            .filter { !items.getJSONObject(it).optString("image").startsWith("http") && items.getJSONObject(it).optString("url").startsWith("http") }.take(6)
        if (missing.isEmpty()) return raw
        val urls = org.json.JSONArray(missing.map { items.getJSONObject(it).optString("url") })
        // The random global name keeps two runs on one page from reading each other's results.
        val id = "__kimchiImages" + java.util.UUID.randomUUID().toString().replace("-", "")
        // Product pages on other hosts, and search-like hosts or paths, are skipped. Each fetch
        // sends cookies and takes og:image with its attributes in either order, turning &amp; back
        // into & and resolving relative paths. The array is published once every fetch has
        // settled, or with partial results after 4 s. The hasOwnProperty check stops late fetches
        // from recreating the global after it is deleted.
        js(
            "(function(){window.$id=null;var u=$urls,r=[],left=u.length;u.forEach(function(x,i){r[i]='';\n" +
            "          var done=function(){if(--left<=0 && Object.prototype.hasOwnProperty.call(window,'$id'))window.$id=JSON.stringify(r)};\n" +
            "          try{ if(new URL(x).host!==location.host || /(?:^search\\.|\\/search(?:\\/|$)|\\/dsearch\\.php)/i.test(new URL(x).hostname + new URL(x).pathname)){done();return}\n" +
            "            fetch(x,{credentials:'include'}).then(function(q){return q.text()}).then(function(t){\n" +
            "              var m=t.match(/property=[\"']og:image[\"'][^>]*content=[\"']([^\"']+)/)||t.match(/content=[\"']([^\"']+)[\"'][^>]*property=[\"']og:image/);\n" +
            "              if(m){var v=m[1].replace(/&amp;/g,'&'); r[i]=new URL(v,x).href} done() }).catch(done) }catch(e){done()} });\n" +
            "          setTimeout(function(){if(window.$id===null)window.$id=JSON.stringify(r)},4000);return 'ok'})()")
        var json = ""
        // 24 checks of 200 ms give about 4.8 s, longer than the page's own 4 s timer, so a partial
        // array normally arrives.
        for (attempt in 0 until 24) { Thread.sleep(200); json = js("(function(){return window.$id||''})()"); if (json.startsWith("[")) break }
        // Removes the global so the page keeps no leftovers. A late timer finds undefined rather
        // than null and writes nothing.
        js("delete window.$id")
        // If no array ever arrived, json is still "", the parse throws, and the catch returns raw.
        val imgs = org.json.JSONArray(json)
        missing.forEachIndexed { i, idx ->
            imgs.optString(i).takeIf { ProductImages.isPhoto(it) }?.let { items.getJSONObject(idx).put("image", it) }
        }
        obj.toString()
    } catch (e: Throwable) { raw } }

    /** 봇 차단/캡차 탐지: 이 상태로 데이터 추출하면 빈 깡통이 나온다 — 돌려보내기 전에 막는다. */
    fun captcha(): String? {
        val t = js("(function(){return (document.body&&document.body.innerText||'').slice(0,3000)})()")
        val hit = t.contains(Regex("보안 확인|슬라이드하여|퍼즐을? 완성|로봇이 아닙니다|자동입력 방지|captcha|verify you are human|security check",
                                   RegexOption.IGNORE_CASE))
        if (!hit) return null
        return if (headless)
            "보안 확인(퍼즐) 화면이 떠서 지금은 못 봄. 화면 없이 도는 작업이라 사용자에게 '김치를 열어 다시 시켜 주세요'라고만 알릴 것"
        else
            "보안 확인(퍼즐·로봇 확인) 화면이 떴음. 김치는 퍼즐을 풀지 않는다. ask_user_help(reason=\"보안 확인 퍼즐을 풀어 주세요\") 로 사용자에게 맡기고, 풀리면 browser_products 를 다시 할 것"
    }

    /** 뒤에서 따로 연 페이지에서 상품을 뽑는다: 표준 상품 추출이 비면 패션몰 추출로, 그것도 비면 본문 앞부분만. */
    fun sideProducts(url: String, maxMs: Long = 9000): String {
        // 광고 아닌 앞 상품 3개에 모두 진짜 사진이 붙었는지
        fun hasPhotos(json: String): Boolean {
            // Looks at up to three non-ad items. It is true only if there is at least one and
            // every one has an image isPhoto accepts.
            val items = runCatching { org.json.JSONObject(json).optJSONArray("items") }.getOrNull() ?: return false
            val slots = (0 until items.length())
                .mapNotNull(items::optJSONObject)
                .filterNot { it.optBoolean("ad") }
                .take(3)
            return slots.isNotEmpty() && slots.all {
                ProductImages.isPhoto(it.optString("image"))
            }
        }

        // Runs the standard extractor first and keeps it if count > 0. Next it tries the fallback
        // extractor's array. As a last resort it returns count 0 with the first 200 characters of
        // body text. Both embedded extractors are functions that return JSON text, so their output
        // is parsed again here.
        val code = "(function(){try{var r=JSON.parse($PRODUCTS_JS);if(r&&r.count>0)return JSON.stringify(r)}catch(e){}try{var a=JSON.parse($FASHION_JS);return JSON.stringify({count:a.length,items:a})}catch(e){}return JSON.stringify({count:0,text:(document.body&&document.body.innerText||'').slice(0,200)})})()"
        // For this host, the script also scrolls one item among the first three non-ad ones into
        // view if it has no image or a no-image placeholder. The next poll can then find its
        // photo, and hasPhotos decides when to stop.
        if (android.net.Uri.parse(url).host == "search.11st.co.kr") {
            return side(url, """(function(){
                const result = JSON.parse($code);
                const missing = (result.items || []).filter(p => !p.ad).slice(0,3).find(p => !p.image || /no[_-]?(?:image|img)[_.-]/i.test(p.image));
                if (missing) {
                    const link = Array.from(document.links).find(a => a.href === missing.url);
                    if (link) link.scrollIntoView({block:'center'});
                }
                return JSON.stringify(result);
            })()""", maxMs, ::hasPhotos)
        }
        // For this host, a result is accepted once the first (up to three) items all carry an http
        // image.
        if (android.net.Uri.parse(url).host == "www.coupang.com") {
            return side(url, code, maxMs) { json ->
                val items = runCatching { org.json.JSONObject(json).getJSONArray("items") }.getOrNull()
                    ?: return@side false
                items.length() > 0 && (0 until minOf(3, items.length())).all { index ->
                    items.getJSONObject(index).optString("image").startsWith("http")
                }
            }
        }
        // For every other host, any result that contains a "url" key is accepted.
        return side(url, code, maxMs) { it.contains("\"url\"") }
    }

    fun elevenStreetPhoto(productUrl: String): String? {
        val uri = android.net.Uri.parse(productUrl)
        // Only https addresses on the one expected host are looked up; everything else returns
        // null without opening a view.
        if (uri.scheme != "https" || uri.host != "m.11st.co.kr") return null
        // Accepts paths such as "/products/123", "/products/m/123/" or "/products/ma/123" and
        // keeps "123". Any other path returns null.
        val productNumber = Regex("^/products/(?:m/|ma/)?(\\d+)/?$")
            .matchEntire(uri.path ?: "")
            ?.groupValues
            ?.get(1)
            ?: return null
        // side returns its last value even when it was never accepted, so the result is checked
        // again, and a non-matching image becomes null.
        return side(
            MarketPurchase.productUrl(productUrl),
            "(function(){\n            const image = document.querySelector('meta[property=\"og:image\"]');\n            return image ? image.content : '';\n        })()",
            4500
        , ElevenStreetPhotoMatcher(productNumber)).takeIf { elevenStreetPhotoMatches(productNumber, it) }
    }

    // Accepts only https images on that one image host whose path contains
    // "/product/<number>/" for the same product number.
    fun elevenStreetPhotoMatches(number: String, image: String): Boolean {
        val uri = android.net.Uri.parse(image)
        return uri.scheme == "https" && uri.host == "cdn.011st.com" && uri.path.orEmpty().contains("/product/$number/")
    }

    /**
     * The search text for this call sits in the "q" query parameter.
     */
    @Throws(InterruptedException::class)
    fun liveCoupangProducts(url: String, cancelled: () -> Boolean): String =
        liveSearchProducts(url, "q", cancelled)

    /**
     * 보이는 브라우저에서 검색 주소를 열고, 광고가 아니고 사진과 리뷰(네이버 쇼핑 모바일은 가격비교)가
     * 붙은 상품이 3개 이상 잡히거나 시간이 다 될 때까지 상품을 다시 읽는다.
     */
    @Throws(InterruptedException::class)
    fun liveSearchProducts(url: String, queryKey: String, cancelled: () -> Boolean): String {
        val request = android.net.Uri.parse(url)
        // Without the query parameter the page cannot be matched reliably, so nothing is loaded
        // and "" is returned.
        val query = request.getQueryParameter(queryKey) ?: return ""
        val mobileShopping = request.host == "msearch.shopping.naver.com"
        usedByAgent = true
        var latest = ""
        onMain(block = BrowserLiveSearchAction(url))
        // elapsedRealtime ignores wall-clock changes. The mobile shopping host gets 15 s and other
        // hosts 9 s.
        val deadline = android.os.SystemClock.elapsedRealtime() + if (mobileShopping) 15_000 else 9_000
        while (!cancelled() && android.os.SystemClock.elapsedRealtime() < deadline) {
            Thread.sleep(300)
            val current = android.net.Uri.parse(currentUrl())
            // Polls are skipped until host, path and query value all match the request, so
            // products left from the previous page are never counted.
            if (
                current.host != request.host ||
                current.path != request.path ||
                current.getQueryParameter(queryKey) != query
            ) continue
            latest = js(PRODUCTS_JS)
            val products = runCatching { org.json.JSONObject(latest).getJSONArray("items") }.getOrNull() ?: continue
            // An item counts when it is not an ad and has an image. On the mobile shopping host it
            // must also be a comparisonOnly entry; elsewhere it needs a review count.
            val ready = (0 until products.length()).count {
                val product = products.optJSONObject(it) ?: return@count false
                if (product.optBoolean("ad")) return@count false
                val image = product.optString("image")
                image.isNotBlank() && (
                    if (mobileShopping) product.optBoolean("comparisonOnly")
                    else product.optString("reviews").isNotBlank()
                )
            }
            // Three ready items end the wait early.
            if (ready >= 3) return latest
        }
        // On timeout or cancellation, the last extraction is returned as is, or "" if the target
        // page never matched.
        return latest
    }

    @Throws(InterruptedException::class)
    private fun productsRaw(): String {
        st(R.string.b_br_product)
        // 늦게 붙는 사진이 뜨게 한 번 내렸다가 올린다
        js("(function(){window.scrollBy(0, window.innerHeight*2);return 'ok'})()")
        Thread.sleep(700)
        js("(function(){window.scrollTo(0,0);return 'ok'})()")
        Thread.sleep(300)
        return js(PRODUCTS_JS)
    }

    fun videos(): String {
        st(R.string.b_br_video)
        // One 1.5-screen scroll and a 0.9 s pause let more results load before the list is read.
        js("(function(){window.scrollBy(0, window.innerHeight*1.5);return 'ok'})()"); Thread.sleep(900)
        return js(VIDEOS_JS)
    }

    fun youtubeId(url: String): String? =
        Regex("(?:youtu\\.be/|[?&]v=|/shorts/|/embed/)([A-Za-z0-9_-]{11})").find(url)?.groupValues?.get(1)

    /** 영상 1개 요약 재료: 트랜스크립트 패널과 펼친 설명란을 함께 긁어온다. */
    fun transcript(url: String): String {
        // Taken before opening, so the wait below can tell the new video's title from the old
        // page's.
        val previousTitle = js("document.title")
        open(url)
        // 이전 화면의 글을 읽지 않게 새 영상 화면이 뜰 때까지 기다린다
        youtubeId(url)?.let { id ->
            fun ready(videoId: String, titleBefore: String): Boolean {
                // js returns "true" or "false" as text, so toBoolean() is true only when the
                // address really contains the id.
                if (!js("location.href.indexOf('$videoId')>=0").toBoolean()) return false
                val title = js("document.title")
                return title.isNotBlank() && title != titleBefore && title != "YouTube"
            }
            val deadline = System.currentTimeMillis() + 10_000
            // Waits up to 10 s, checking every 400 ms, for the new address and a changed,
            // non-empty title other than the bare site title.
            while (System.currentTimeMillis() < deadline && !ready(id, previousTitle)) Thread.sleep(400)
            if (!js("location.href.indexOf('$id')>=0").toBoolean()) {
                return "영상($id) 화면을 열지 못했어요. 이 영상은 요약하지 못했다고 말하기"
            }
        }
        st(R.string.b_br_subs)
        // 설명란 펼치기(모바일 유튜브 "더보기")
        js("""(function(){var m=document.querySelector('ytm-expandable-video-description-body-renderer button,button[aria-label*="더보기"],#expand');if(m)m.click();return 'ok'})()""")
        Thread.sleep(900)
        // 트랜스크립트 패널 열기 — 스크립트 버튼을 찾아 연다
        js("""(function(){var b=[].find.call(document.querySelectorAll('button,a,ytm-button-renderer'),function(x){if(/watch|shorts|youtu\.be/.test(x.getAttribute('href')||''))return false;return /스크립트|transcript/i.test(x.innerText||x.getAttribute('aria-label')||'')});if(b)b.click();return b?'ok':'none'})()""")
        Thread.sleep(2500)
        val vid = youtubeId(url)
        vid?.let {
            // The clicks above may have navigated away. In that case the video is reopened and its
            // address is awaited for up to 8 s.
            if (!js("location.href.indexOf('$it')>=0").toBoolean()) {
                open(url)
                val deadline = System.currentTimeMillis() + 8_000
                while (System.currentTimeMillis() < deadline && !js("location.href.indexOf('$it')>=0").toBoolean()) {
                    Thread.sleep(400)
                }
                if (!js("location.href.indexOf('$it')>=0").toBoolean()) {
                    return "영상($it) 화면을 열지 못했어요. 이 영상은 요약하지 못했다고 말하기"
                }
            }
        }
        val r = js(TRANSCRIPT_JS)
        // Text from the on-page transcript panel is used as is. Videos without an id skip the
        // caption fallbacks.
        if (vid == null || r.contains("자막: ")) return r
        // 화면에서 자막을 못 읽으면 플레이어 응답의 자막 주소로 직접 받고,
        // 그것도 안 되면 무음으로 재생해 플레이어가 부른 자막 주소를 쓴다
        var cap = ""
        // Inserts the video id, so the script refuses a player response that belongs to another
        // video.
        js(CAPTION_FETCH_JS.replace("__ID__", vid))
        var deadline = System.currentTimeMillis() + 8_000L
        while (System.currentTimeMillis() < deadline) {
            // NONE and ERR are written by the script too, so any non-empty value ends this 8 s
            // wait.
            cap = js("window.__kimchiCap||''"); if (cap.isNotEmpty()) break; Thread.sleep(400)
        }
        // Values of 20 characters or fewer, or NONE/ERR markers, mean the direct fetch failed. In
        // that case the player is started muted and the caption request it makes is reused.
        if (cap.length <= 20 || cap.startsWith("NONE") || cap.startsWith("ERR")) {
            setAutoplay(true)   // 재생을 잠깐 허용한다
            js(CAPTION_PLAYER_JS)
            cap = ""
            // 14 s covers the player script's own limit of just over 30 polls at 400 ms each.
            deadline = System.currentTimeMillis() + 14_000
            while (System.currentTimeMillis() < deadline) {
                cap = js("window.__kimchiCap||''"); if (cap.isNotEmpty()) break; Thread.sleep(400)
            }
            android.util.Log.i("KimchiBrowser", "transcript $vid: player cap " + cap.length + " dbg " + js("window.__kimchiDbg||''"))
            // 재생을 멈추고 자동재생을 되돌린다
            js("(function(){try{var p=document.getElementById('movie_player');if(p&&p.pauseVideo)p.pauseVideo();var v=document.querySelector('video');if(v)v.pause()}catch(e){}return 'ok'})()")
            // Restores the gesture requirement, so later pages in this view do not autoplay.
            setAutoplay(false)
        }
        // The player's description is taken only when its videoId matches, limited to 1500
        // characters.
        val desc = js("(function(){try{var d=window.ytInitialPlayerResponse.videoDetails;return d.videoId==='$vid'?(d.shortDescription||'').slice(0,1500):''}catch(e){return ''}})()")
        android.util.Log.i("KimchiBrowser", "transcript $vid: page ${r.length} cap ${cap.length} desc ${desc.length}")
        // Only a usable caption, limited to 8000 characters, replaces the page's no-caption
        // marker.
        val withCaption = if (cap.length > 20 && !cap.startsWith("NONE") && !cap.startsWith("ERR"))
            r.replace("자막 없음", "자막: ${cap.take(8000)}") else r
        // 화면의 설명이 없거나 짧을 때만 플레이어 정보의 설명을 붙인다
        val withDesc = if (desc.isNotBlank() && withCaption.substringAfter("설명: ", "").substringBefore("\n인기 댓글").trim().length <= 40)
            withCaption.replace("설명: ", "설명: $desc ") else withCaption
        // 자막을 못 읽었으면 '자막이 없다'가 아니라 '읽기 실패'다 — 모델이 속단하지 않게
        return withDesc.replace("자막 없음",
            "자막을 읽지 못함(영상에 자막이 없다는 뜻이 아님. '자막이 없다'고 말하지 말고, " +
            "설명으로 요약했으면 '영상 설명 기준'이라고만 밝히기)")
    }

    fun sellers(): String {
        st(R.string.b_br_prices)
        // Scrolls 1.5 screens and waits 1.2 s before the script looks for a button that expands
        // more sellers.
        js("(function(){window.scrollBy(0, window.innerHeight*1.5);return 'ok'})()"); Thread.sleep(1200)
        // 다나와·에누리가 아니면 '판매처 더보기'·'쇼핑몰 더보기'를 눌러 숨은 판매처를 펼친다
        js("(function(){if(/danawa|enuri/.test(location.hostname)) return 'skip';var b=[].find.call(document.querySelectorAll('a,button'),function(x){return /판매처\\s*더보기|쇼핑몰\\s*더보기/.test((x.innerText||'').trim())&&(x.innerText||'').length<20});if(b)b.click();return 'ok'})()")
        Thread.sleep(800)
        // The seller JSON also goes through ProductImages.remember before the agent sees it.
        return ProductImages.remember(js(SELLERS_JS))
    }

    /** 주문/배송 현황 추출 — 에이전트가 주문 조회에 쓴다. */
    fun orders(): String {
        st(R.string.b_br_delivery)
        // 주문내역은 아래로 늘어나는 긴 목록 — 끝까지 펼쳐 놓고 추출한다
        repeat(4) { js("(function(){window.scrollTo(0, document.body.scrollHeight);return 'ok'})()"); Thread.sleep(900) }
        js("(function(){window.scrollTo(0,0);return 'ok'})()"); Thread.sleep(300)
        return js(ORDERS_JS)
    }

    fun scroll(): String {
        st(R.string.b_br_scroll)
        // Moves 80% of a screen, so the last lines of the previous view stay visible at the top.
        js("(function(){window.scrollBy(0, window.innerHeight*0.8);return 'ok'})()")
        Thread.sleep(500)
        return read()
    }

    fun read(): String {
        st(R.string.b_br_reading)
        // The order matters. Tabs come first, then page messages and the hand-back note, then
        // popups after consent banners are closed, then the numbered controls. Controls are
        // numbered last so the numbers match the page after any banner was dismissed.
        return tabsLine() + saidText() + modalText() + readRaw()
    }

    /** 화면을 가리는 가장 큰 팝업의 글과 버튼을 JSON으로 뽑는다. 없으면 빈 문자열. */
    private val MODAL_JS = """(function(){
  var vw=innerWidth,vh=innerHeight,best=null,ba=0;
  document.querySelectorAll('[role=dialog],[role=alertdialog],[aria-modal=true],dialog[open],[class*=modal],[class*=Modal],[class*=popup],[class*=Popup],[class*=layer],[class*=Layer],[class*=dialog],[class*=Dialog],[class*=bottom-sheet],[class*=BottomSheet],[class*=bottomSheet]').forEach(function(e){
    var st=getComputedStyle(e); if(st.display=='none'||st.visibility=='hidden'||+st.opacity<0.1) return;
    var r=e.getBoundingClientRect();
    var a=Math.max(0,Math.min(r.right,vw)-Math.max(r.left,0))*Math.max(0,Math.min(r.bottom,vh)-Math.max(r.top,0));
    if(a<vw*vh*0.12) return;
    var p=e,fx=e.tagName=='DIALOG',k=0;
    while(!fx&&p&&k<6){ var s=getComputedStyle(p); if(s.position=='fixed'||(s.position=='absolute'&&+s.zIndex>=10)) fx=true; p=p.parentElement; k++; }
    if(!fx) return;
    var t=(e.innerText||'').trim(); if(t.length<2) return;
    if(a>ba){ ba=a; best=e; }
  });
  if(!best) return '';
  var btn=[].map.call(best.querySelectorAll('button,a,[role=button],input[type=button],input[type=submit]'),function(b){
    return (b.innerText||b.value||b.getAttribute('aria-label')||b.title||'').trim().replace(/\s+/g,' ').slice(0,20)}).filter(function(x){return x});
  var uniq=[]; btn.forEach(function(x){ if(uniq.indexOf(x)<0) uniq.push(x); });
  return JSON.stringify({text:(best.innerText||'').trim().replace(/\s+/g,' ').slice(0,160),buttons:uniq.slice(0,8)});
})()"""

    /** 팝업 JSON → read() 출력 앞에 붙일 한 줄. 팝업이 없으면 빈 문자열. */
    internal fun modalNote(raw: String): String {
        if (raw.isBlank()) return ""
        return runCatching {
            val j = org.json.JSONObject(raw)
            val btn = j.optJSONArray("buttons") ?: org.json.JSONArray()
            val names = (0 until btn.length()).map(BrowserModalNoteButtonLabel(btn)).joinToString(", ") { "\"$it\"" }
            "[화면을 가리는 팝업] \"${j.optString("text")}\"" +
                (if (names.isEmpty()) "" else " · 버튼: $names") +
                " → [팝업 대처] 규칙대로 치우고 하던 일을 이어서\n"
        }.getOrDefault("")
    }

    /** 쿠키·동의 창을 먼저 닫고, 그 다음 남은 팝업을 감지한다 */
    private fun modalText(): String {
        // The script reports how many banners it closed. A non-numeric answer counts as zero.
        val closed = js(ConsentCleaner.JS).toIntOrNull() ?: 0      // 쿠키·동의 창 먼저 치우기
        // Gives the page a moment to remove the closed banners before popups are measured.
        if (closed > 0) Thread.sleep(400)
        return (if (closed > 0) "[쿠키·동의 창을 거부로 닫았음]\n" else "") + modalNote(js(MODAL_JS))
    }

    /** 페이지가 띄운 말(알림창 등)을 다음 read()에서 에이전트에게 전한다 */
    internal val pageSaid = ConcurrentLinkedQueue<String>()

    /**
     * Main-thread alerts and the agent thread's read meet in a concurrent queue, so draining does
     * not need a lock. Each message becomes its own bracketed line.
     */
    internal fun saidText(): String = buildString {
        var s: String?
        while ((pageSaid.poll().also { s = it }) != null) append("[페이지가 띄운 $s]\n")
        // Reported once per release, because the flag is cleared as soon as it is printed.
        if (handBack) {   // 조종 중단→재개 알림: 사용자가 만지는 사이 화면이 바뀌었을 수 있다
            handBack = false
            appendLine("[사용자가 직접 조작한 뒤 돌려줬음 — 화면이 바뀌었을 수 있다. 아래 지금 화면을 기준으로 이어서 할 것]")
        }
    }

    /**
     * The script tags up to 120 visible controls with data-kb numbers; pages with more than 120
     * list on-screen ones first. For each element, a WeakMap keeps its number while its label,
     * href and type stay the same, so numbers stay stable between reads. Labels that are only
     * numbers get the element's data-testid or id appended. Links with labels of 12 or more
     * characters show their target. For example, a line reads "[7] input:text Search". The body
     * text is limited to 3500 characters.
     */
    private fun readRaw(): String = js("""(function(){
  var out=[];
  var controls=window.__kimchiBrowserControls || (window.__kimchiBrowserControls={ids:new WeakMap(),next:1});
  // 에이블리·지그재그처럼 div·li 로 만든 버튼(tabindex=0·role·옵션 칸·바텀시트 목록)도 함께 본다. 안쪽이 이미 잡힌 겉 덩어리(시트·카드)는 뺀다
  var SEL='a,button,input,textarea,select,[role=button],[role=option],[role=tab],[role=radio],[role=checkbox],[role=menuitem],[onclick],[tabindex="0"],[data-testid*=option-item],[data-testid*=option-dropdown],[data-option-id],[role=dialog] li,[role=alertdialog] li,[role=listbox] li,[role=menu] li';
  var NATIVE='a,button,input,textarea,select,[role=button],[role=option],[role=tab],[role=radio],[role=checkbox],[role=menuitem]';
  var els=[].filter.call(document.querySelectorAll(SEL),function(e){ return e.matches(NATIVE) || !e.querySelector(SEL); });
  // 화면을 다시 읽으면 보이지 않게 된 이전 버튼의 번호도 해제한다.
  document.querySelectorAll('[data-kb]').forEach(function(e){e.removeAttribute('data-kb')});
  // 긴 상품 상세에서 화면 아래 고정된 옵션 버튼이 추천 상품 120개 뒤로 밀리지 않게 한다.
  if (els.length > 120) {
    var visible=[], rest=[];
    els.forEach(function(e){
      var r=e.getBoundingClientRect();
      (r.width>=4 && r.height>=4 && r.bottom>0 && r.right>0 &&
       r.top<innerHeight && r.left<innerWidth ? visible : rest).push(e);
    });
    els=visible.concat(rest);
  }
  for (var i=0;i<els.length && out.length<120;i++){
    var e=els[i], r=e.getBoundingClientRect();
    if (r.width<4||r.height<4) continue;
    var st=getComputedStyle(e); if (st.visibility=='hidden'||st.display=='none') continue;
    var t=(e.innerText||(e.getAttribute('data-kb-secret')?'(인증번호 넣음)':(e.type=='password'?(e.value?'(비밀번호 넣음)':''):e.value))||e.placeholder||e.getAttribute('aria-label')||e.title||'').replace(/\s+/g,' ').trim().slice(0,60);
    // 글자가 숫자뿐이면(찜 5.2만 등) 이름표(data-testid·id)를 붙인다
    var tid=e.getAttribute('data-testid')||e.id||''; if(tid&&tid!=t&&tid.length<20&&(!t||/^[\d.,만천+%]+$/.test(t))) t=(t?t+' ':'')+'('+tid+')';
    if(!t && e.tagName!='INPUT' && e.tagName!='TEXTAREA') continue;
    var key=[t,e.getAttribute('href'),e.getAttribute('type')].join('\n');
    var known=controls.ids.get(e);
    if(!known || known.key!==key){
      known={key:key,id:controls.next++};
      controls.ids.set(e,known);
    }
    e.setAttribute('data-kb',known.id);
    var kind=e.tagName.toLowerCase(); if(kind=='input') kind='input:'+(e.type||'text');
    var h=(e.tagName=='A'&&t.length>=12&&e.href&&e.href.indexOf('javascript')!=0)?' →'+e.href.slice(0,160):'';
    out.push('['+known.id+'] '+kind+' '+t+h);
  }
  var body=(document.body?document.body.innerText:'').replace(/\n\s*\n+/g,'\n').slice(0,3500);
  return 'URL: '+location.href+'\n제목: '+document.title+'\n--- 본문 ---\n'+body+'\n--- 누를 수 있는 것 ---\n'+out.join('\n');
})()""")

    /**
     * Checks run in a fixed order: missing control, headless login, publish allowance, final
     * purchase button, blocked or money labels. Only then does it mark, click and read.
     */
    internal fun click(id: Int, shopping: ShopDecision? = null): String {
        // 'none' in place of a label means the number is not on the page now, for example after a
        // page change.
        val label = js("(function(){var e=document.querySelector('[data-kb=\"$id\"]');return e?((e.innerText||(e.getAttribute('data-kb-secret')?'(인증번호 넣음)':(e.type=='password'?(e.value?'(비밀번호 넣음)':''):e.value))||e.getAttribute('aria-label')||'')+''):'없음'})()")
        if (label == "없음") return "그 번호가 없음. browser_read 로 다시 볼 것"
        if (headless && LOGIN_BTN.containsMatchIn(label)) return HEADLESS_NO
        // 글 올리기 버튼은 사용자가 허락한 횟수만큼만 누른다
        if (PUBLISH.containsMatchIn(label)) {
            if (publishAllowed <= 0) return "‘${label.take(20)}’ 은 글을 올리거나 채널에 반영하는 버튼이라 사용자 확인이 필요함. 리뷰면 show_reviews 카드를, 유튜브 스튜디오 수정이면 바꿀 내용을 보여 주고 '저장할까요?'라고 물을 것"
            // The allowance is spent before the press. For example, an allowance of 2 covers two
            // publish presses, and the third is refused.
            publishAllowed -= 1
        }
        // Final purchase buttons are handled only by the shopping decision. Without one, or when
        // it returns null, the agent is asked for a decision and nothing is pressed.
        if (ShopDecision.finalButton(label)) {
            shopping?.submit(id, label, BrowserJsCall(this))?.let { return it }
            return "구매 또는 취소 결정이 필요해요."
        }
        if (BLOCK.containsMatchIn(label) || NEVER.containsMatchIn(label)) {
            val (gate, ceil) = policy()
            // NEVER labels are refused even when the policy gate is open.
            if (!gate || NEVER.containsMatchIn(label))
                return "‘${label.take(30)}’ 은 결제·주문·예약 확정 버튼이라 누를 수 없음. 여기까지 준비했다고 말하고 사용자에게 화면(🌐)에서 직접 누르라고 할 것"
            val total = pageTotal()
            // An unreadable total (-1) stops only money labels. Other BLOCK labels go on to the
            // ceiling check.
            if (total < 0 && MONEY.containsMatchIn(label))
                return "총 결제 금액을 화면에서 못 읽어서 '${label.take(20)}'을 누르지 않음. 금액을 확인할 수 없다고 사용자에게 알릴 것"
            // For example, a total of 52,000 against a ceiling of 50,000 stops here and tells the
            // agent to leave payment to the person.
            if (total > ceil) return "총 결제 금액 ${String.format("%,d", total)}원이 1회 한도 ${String.format("%,d", ceil)}원을 넘어서 멈춤. 사용자에게 한도 초과라 직접 결제해 달라고 알릴 것"
            st(R.string.b_br_finish, label.take(20) + (if (total > 0) " · " + appCtx?.tr(R.string.b_won, String.format("%,d", total)).orEmpty() else ""))
        }
        st(R.string.b_br_tapping, label.take(30))
        // 쇼핑몰 주문 버튼 = 취향 학습 신호 (바로 구매 3, 장바구니 2)
        if (label.contains(Regex("장바구니 담기|장바구니에 담기|구매하기|주문하기|바로구매"))) {
            appCtx?.let { ctx ->
                ShopPrefs.bump(ctx, onMain(block = BrowserClickUrlReader) ?: "",
                    if (!label.contains("장바구니")) 3 else 2)
            }
        }
        highlight(id)   // 누르기 전에 대상 표시
        // A DOM click, not a touch; pages that need real touches are served by tapElement.
        js("(function(){var e=document.querySelector('[data-kb=\"$id\"]');e.click();return 'ok'})()")
        // Waits for any navigation the click started, then returns the pressed label followed by a
        // fresh read.
        waitLoad()
        return "눌렀음: ${label.take(40)}\n" + read()
    }

    fun type(id: Int, text: String, submit: Boolean, secret: Boolean = false): String {
        // Without a screen, typing is refused on login addresses and on fields whose type, name,
        // id or autocomplete look like credentials.
        if (headless) {
            val u=currentUrl()
            val role=js("(function(){var e=document.querySelector('[data-kb=\"$id\"]');return e?((e.type||'')+' '+(e.name||'')+' '+(e.id||'')+' '+(e.autocomplete||'')):''})()")
            if (LOGIN_URL.containsMatchIn(u) || Regex("password|email|username|userid|login|id_|tel", RegexOption.IGNORE_CASE).containsMatchIn(role)) return HEADLESS_NO
        }
        if (secret) {
            // A secret shows a neutral status, so the typed code never appears in the status text.
            st(R.string.b_br_code)
        } else {
            st(R.string.b_br_typing, text.take(30))
        }
        highlight(id)
        // Turns the text into a quoted JavaScript string. For example, a text containing "hi" in
        // quotes becomes "…\"hi\"…", so it cannot end the literal early.
        val t = JSONObject.quote(text)
        // Password fields are refused. The value is set through the native prototype setter,
        // followed by input and change events, so framework-managed fields register it. On submit
        // the script sends Enter and then looks for the form's submit button, or else a search
        // button nearby. If that button, or any guarded button in a form without one, matches
        // SUBMIT_GUARD, nothing is submitted. Otherwise the click or form submit runs 150 ms
        // later.
        val r = js("""
            (function(){
              var e=document.querySelector('[data-kb="$id"]'); if(!e) return '없음';
              if (e.type=='password') return '비밀번호';
              e.focus();
              if ($secret) e.setAttribute('data-kb-secret','1');
              var proto = e.tagName=='TEXTAREA'?HTMLTextAreaElement.prototype:HTMLInputElement.prototype;
              Object.getOwnPropertyDescriptor(proto,'value').set.call(e,$t);
              e.dispatchEvent(new Event('input',{bubbles:true}));
              e.dispatchEvent(new Event('change',{bubbles:true}));
              if ($submit) {
                ['keydown','keypress','keyup'].forEach(function(t){ e.dispatchEvent(new KeyboardEvent(t,{key:'Enter',code:'Enter',keyCode:13,which:13,bubbles:true})); });
                // 폼 제출 버튼 → 근처 "검색" 버튼 → 폼 제출 순서로 시도
                var btn = e.form ? e.form.querySelector('button[type=submit],input[type=submit],button:not([type=button])') : null;
                if (!btn) {
                  var root = e.closest('form,header,div') || document;
                  btn = Array.prototype.find.call(root.querySelectorAll('button,a,[role=button],input[type=image]'), function(x){
                    var s=((x.innerText||'')+' '+(x.getAttribute('aria-label')||'')+' '+(x.className||'')+' '+(x.title||'')+' '+(x.alt||'')).toLowerCase();
                    return s.indexOf('검색')>=0 || s.indexOf('search')>=0;
                  });
                }
                // 제출 버튼도 누르기와 같은 낱말로 검사한다(결제·송금·탈퇴·게시 버튼을 엔터로 우회하지 못하게)
                var bad = new RegExp(${JSONObject.quote(SUBMIT_GUARD)}, 'i');
                var lab = function(x){ return ((x.innerText||'')+' '+(x.value||'')+' '+(x.getAttribute('aria-label')||'')+' '+(x.title||'')).replace(/\s+/g,' ').trim(); };
                var hit = btn && bad.test(lab(btn)) ? lab(btn) : '';
                if (!hit && !btn && e.form) { var subs = e.form.querySelectorAll('button,input[type=submit],[role=button]'); for (var i=0;i<subs.length;i++) if (bad.test(lab(subs[i]))) { hit = lab(subs[i]); break; } }
                if (hit) return 'blocked:' + hit.slice(0, 30);
                setTimeout(function(){ if (btn) btn.click(); else if (e.form) { if (e.form.requestSubmit) e.form.requestSubmit(); else e.form.submit(); } }, 150);
              }
              return 'ok';
            })()
        """.trimIndent())
        // 'none' means the number was not found on the page.
        if (r == "없음") return "그 번호가 없음"
        if (r.startsWith("blocked:"))
            return "입력은 했지만 ‘${r.removePrefix("blocked:")}’ 은 결제·송금·탈퇴·신청·게시처럼 확정하는 버튼이라 누르지 않았음. 여기까지 준비했다고 말하고 사용자에게 화면(🌐)에서 직접 누르라고 할 것"
        if (r == "비밀번호") return "비밀번호 칸은 김치가 입력하지 않음. ask_user_help(reason=\"○○ 로그인\") 로 사용자에게 잠깐 맡기고, 해결되면 이어서 할 것"
        // Waits only when something was submitted, since plain typing does not navigate.
        if (submit) waitLoad()
        // A secret entry returns without a fresh read, so the result text does not list the field
        // right after it was filled.
        return if (secret) "입력함" else "입력함\n" + read()
    }

    /**
     * Candidate blocks have 10–700 characters, a delivery or order status word, and a
     * product-sized image that is not a badge or logo. When boxes nest, the inner one replaces the
     * outer, because document order visits outer blocks first. The title comes from the image alt
     * or the longest non-status line. Up to 15 orders are returned with status, arrival text,
     * date, image, tracking link and a link.
     */
    internal val ORDERS_JS = """(function(){
  var ST=/배송완료|도착\s*완료|배송중|배송 중|배송시작|출고완료|상품준비중|결제완료|주문접수|도착\s*예정|도착예정|오늘 도착|내일 도착|구매확정|반품|교환|취소완료/;
  var out=[], boxes=[];
  document.querySelectorAll('li,article,section,div').forEach(function(b){
    if(out.length>=15) return;
    var t=(b.innerText||'').trim(); if(t.length<10||t.length>700||!ST.test(t)) return;
    // 배송 배지·로고 같은 작은 그림 말고 상품 사진
    var img=[].find.call(b.querySelectorAll('img'),function(i){var s=(i.currentSrc||i.src||'');return !/badge|logo|icon|rds\//i.test(s)&&!/^[A-Z0-9_]+$/.test(i.alt||'')&&(i.naturalWidth||i.width||60)>=40});
    if(!img) return;
    for(var i=0;i<boxes.length;i++){ if(boxes[i].contains(b)||b.contains(boxes[i])) { if(b.contains(boxes[i])) return; boxes.splice(i,1); out.splice(i,1); break; } }
    var lines=t.split('\n').map(function(s){return s.trim()}).filter(Boolean);
    var title=(img.alt&&img.alt.length>4&&!/^[A-Z0-9_]+$/.test(img.alt))?img.alt:(lines.filter(function(l){return !ST.test(l)&&!/원$|^\d|주문번호|배송조회|문의|리뷰|장바구니|다시 구매|주문\s*관리|상세\s*보기/.test(l)}).sort(function(x,y){return y.length-x.length})[0]||'');
    var status=(t.match(ST)||[''])[0];
    var arrive=((t.match(/[^\n]{0,14}(도착|배송완료|출발)[^\n]{0,14}/)||[])[0]||'').trim();
    var date=((t.match(/\d{1,2}\/\d{1,2}\([월화수목금토일]\)|\d{1,2}월\s*\d{1,2}일|\d{4}\.\s*\d{1,2}\.\s*\d{1,2}/)||[])[0]||'');
    var link=[].find.call(b.querySelectorAll('a'),function(a){return /배송조회|배송 조회|tracking|delivery/i.test((a.innerText||'')+a.href)});
    var any=b.querySelector('a[href]');
    boxes.push(b);
    out.push({title:title.slice(0,80),status:status,arrive:arrive.slice(0,40),date:date,image:img.currentSrc||img.src||'',
      track:link?link.href:'', url:any?any.href:location.href});
  });
  return JSON.stringify({site:location.hostname,count:out.length,items:out});
})()"""

    /**
     * For each product-path link, the script climbs up to eight ancestors to a block that holds an
     * image and a comma price. If that block has no real photo, it climbs further, until another
     * product link would be included. Prices under 1000 and counts in parentheses are ignored. The
     * first remaining number is the price, and the largest non-placeholder image is the photo. Up
     * to 16 items are returned as a bare array.
     */
    private val FASHION_JS = """(function(){
  var RE=/catalog\/products\/\d|product\.29cm\.co\.kr\/catalog\/\d|\/products?\/\d|\/goods\/\d/;
  var out=[],seen={},boxes=[];
  [].forEach.call(document.querySelectorAll('a[href]'),function(a){
    if(out.length>=16||!RE.test(a.href)||seen[a.href.split('?')[0]]) return;
    var b=a,k=0; while(b&&k<8&&!(b.querySelector('img')&&/\d{1,3},\d{3}/.test(b.innerText||''))){b=b.parentElement;k++}
    if(!b||k>=8||boxes.indexOf(b)>=0||(b.innerText||'').length>600) return;
    /* 사진이 이름·가격 칸 바깥(형제)에 있으면, 다른 상품 링크가 섞이지 않는 데까지 더 올라간다(에이블리) */
    var real=function(x){return [].some.call(x.querySelectorAll('img'),function(m){var u=m.currentSrc||m.src||m.getAttribute('data-src')||'';return u&&!/^data:/.test(u)})};
    var key=a.href.split('?')[0];
    while(!real(b)&&b.parentElement&&k<10){var up=b.parentElement;if([].some.call(up.querySelectorAll('a[href]'),function(x){return RE.test(x.href)&&x.href.split('?')[0]!=key}))break;b=up;k++}
    var t=(b.innerText||'').replace(/\([\d,]+\)/g,' ');
    var nums=(t.match(/\d{1,3}(?:,\d{3})+/g)||[]).map(function(x){return parseInt(x.replace(/,/g,''))}).filter(function(n){return n>=1000});
    if(!nums.length) return;
    var lines=(b.innerText||'').split('\n').map(function(x){return x.trim()}).filter(Boolean);
    var title=lines.filter(function(l){return !/^[\d,.%~·()\s+]+$/.test(l) && !(l.length<=14 && /쿠폰|배송|관심|이구위크|단독|리뷰|도착|천$|만$|^\d/.test(l))}).sort(function(x,y){return y.length-x.length})[0]||'';
    if(title.length<4) return;
    /* 진짜 사진 중 가장 큰 것(data: 자리표시·아이콘 제외, 늦게 뜨는 사진은 data-src) */
    var src='',best=-1;[].forEach.call(b.querySelectorAll('img'),function(m){
      var u=[m.currentSrc,m.src,m.getAttribute('data-src'),(m.getAttribute('srcset')||'').split(' ')[0]].filter(function(x){return x&&!/^data:|blank|pixel|spacer|placeholder|delivery_info|badge|icon/i.test(x)})[0];
      if(!u) return; var r=m.getBoundingClientRect(),s=Math.max(r.width*r.height,(m.naturalWidth||0)*(m.naturalHeight||0)/4);
      if(s>best){best=s;src=new URL(u,location.href).href}});
    boxes.push(b); seen[a.href.split('?')[0]]=1;
    out.push({title:title.slice(0,90),price:nums[0],discount:((t.match(/(\d{1,2})%/)||[])[1]||''),
      rating:((t.match(/\n([0-5]\.\d)\n/)||[])[1]||''),image:src,url:a.href,ad:/\/ad\/|광고|\bAD\b/.test(src+' '+t)});
  });
  return JSON.stringify(out);
})()"""

    /**
     * For each link, or cell without a link, the script takes the smallest ancestor holding both
     * an image and a price. Boxes with two product links or more than 900 characters are skipped.
     * Unit prices, cashback, shipping and coupon amounts are removed, and the first two prices
     * give sale and original. For example, "12,000원 9,000원 25%" gives 9000 and 12000, while
     * "7,300원 3,000원" with no percent sign keeps 7300. PR is global, so lastIndex is reset before
     * each test. Results are capped at 24 and deduplicated by address and title+price.
     */
    private val PRODUCTS_JS = """(function(){
  var PR=/(\d{1,3}(?:,\d{3})+|\d{3,})\s*원|₩\s*(\d{1,3}(?:,\d{3})+|\d{3,})/g, seen={}, out=[];
  var BAD=['N배송','오늘출발','네이버플러스멤버십','로켓배송','로켓프레시','로켓와우','판매자로켓','로켓직구','무료배송','오늘도착','내일도착','새벽도착','네이버페이','N배송','도착보장','무료반품'];
  if (/^(msearch|search)\.shopping\.naver\.com$/.test(location.hostname)) {
    document.querySelectorAll('a[data-shp-contents-type="catalog_nv_mid"][aria-label]').forEach(function(link){
      var id=link.dataset.shpContentsId, label=link.getAttribute('aria-label')||'';
      var price=label.match(/,\s*최저\s*([\d,]+)원/);
      var box=link.closest('[class*="product_item_inner"]');
      if (!box || !/^\d+$/.test(id) || !price || seen[id] || /(?:^|\n)광고(?:\n|$)/.test(box.innerText)) return;
      var name=label.slice(0,price.index).trim(), image=box.querySelector('img');
      if (!name) return;
      seen[id]=true;
      out.push({title:name,price:Number(price[1].replace(/,/g,'')),image:(image && (image.currentSrc||image.src))||'',
        url:'https://search.shopping.naver.com/catalog/'+id,comparisonOnly:true,ad:false});
    });
  }
  var as=[].slice.call(document.querySelectorAll('a[href]')), boxes=[];
  // 링크가 없는 상품 칸(올리브영 등 앱처럼 만든 화면): 상품 칸 이름표가 붙은 덩어리도 함께 본다
  [].forEach.call(document.querySelectorAll('[class*=ProductItem],[class*=product-item],[class*=productItem],[class*=prd_item],[class*=prd-item],[class*=goods_item],[class*=goodsItem]'),function(el){
    if(el.querySelector('a[href]')) return;
    var no=el.getAttribute('data-goods-no')||el.getAttribute('data-goodsno')||((el.querySelector('[data-goods-no],[data-goodsno]')||{}).getAttribute||function(){return ''}).call(el.querySelector('[data-goods-no],[data-goodsno]')||el,'data-goods-no');
    if(!no && /oliveyoung/.test(location.hostname)){ var mm=(el.outerHTML||'').match(/A\d{12}/); if(mm) no=mm[0]; }
    el.__kh = no && /oliveyoung/.test(location.hostname) ? 'https://m.oliveyoung.co.kr/m/goods/getGoodsDetail.do?goodsNo='+no : location.href.split('#')[0]+'#item'+as.length;
    as.push(el);
  });
  for (var i=0;i<as.length && out.length<24;i++){
    var a=as[i], href=(a.__kh||a.href||'').replace(/^http:\/\//,'https://'); if(!href||seen[href]||href.indexOf('javascript')==0) continue;
    if(/\/report\/|\/search\/all|#$|login|cart/.test(href) || /\.adoffice\.11st\.co\.kr$/.test(a.hostname || '')) continue;
    // 링크에서 위로 올라가며 "사진 + 가격"이 함께 있는 가장 작은 덩어리를 상품 칸으로 본다(네이버 덮개 링크 대응)
    var box=a, k=0;
    while(box && k<8){ PR.lastIndex=0; if(PR.test(box.innerText||'') && box.querySelector('img')) break; box=box.parentElement; k++; }
    PR.lastIndex=0;
    if(!box || k>=8 || boxes.indexOf(box)>=0) continue;
    if((box.innerText||'').length>900) continue;
    var PH=/\/products\/|\/goods\/|\/product\/|itemNo=|\/vp\/|\/item\/|goodsNo=|prdNo=/;
    var phs={}; [].forEach.call(box.querySelectorAll('a[href]'),function(x){ if(PH.test(x.href)) phs[x.href.split('?')[0].split('#')[0]]=1 }); if(Object.keys(phs).length>1) continue;
    if(!PH.test(href)){ var pa=[].find.call(box.querySelectorAll('a[href]'),function(x){return PH.test(x.href)}); if(pa) href=pa.href.replace(/^http:\/\//,'https://'); if(seen[href]) continue; }
    /* 상자 안 그림 중 가장 큰 것이 상품 사진(배지·아이콘 그림 제외) */
    var img=null, best=0; [].forEach.call(box.querySelectorAll('img'),function(m){var r=m.getBoundingClientRect(),s=Math.max(r.width*r.height,(m.naturalWidth||0)*(m.naturalHeight||0)/4); if(s>best){best=s;img=m}});
    var text=(box.innerText||'').trim(); if(!img || !PR.test(text)) continue; PR.lastIndex=0;
    var alts=Array.prototype.map.call(box.querySelectorAll('img[alt],[aria-label],[data-badge]'),function(x){return (x.alt||x.getAttribute('aria-label')||x.getAttribute('data-badge')||'')}).join(' ');
    var srcs=Array.prototype.map.call(box.querySelectorAll('img'),function(x){return x.src||''}).join(' ');
    if(/rocket/i.test(srcs) && alts.indexOf('로켓')<0) alts+=' 로켓배송';
    var lines=text.split('\n').map(function(s){return s.trim()}).filter(Boolean);
    // 적립금·캐시·배송비·'최저○원', 단위 가격('100g당 692원', '1개당 830원') 같은 숫자는 가격이 아니다
    [].slice.call(box.querySelectorAll('[class*="deliver"],[class*="Deliver"],[class*="shipping"],[class*="Shipping"]')).forEach(function(d){ var dt=(d.innerText||'').trim(); if(dt && dt.length<60) text=text.replace(dt,' ') });
    var ptext=text.replace(/[0-9a-zA-Z가-힣]{0,6}당\s*[\d,]+\s*원|[\d,]+\s*원\s*첫구매|(최대\s*)?[\d,]+\s*원\s*(캐시\s*)?적립|[\d,]+\s*원\s*캐시|배송비\s*[\d,]+\s*원|최저\s*[\d,]+\s*원|[\d,]+\s*원\s*(쿠폰|할인쿠폰|이상\s*무료)/g,' ');
    var prices=(ptext.match(PR)||[]).map(function(s){return parseInt(s.replace(/[^\d]/g,''))}).filter(function(n){return n>=100});
    // 네이버 가격비교 칸은 값이 '최저 11,670원' 하나뿐이다: 위에서 다 걸러졌으면 '최저'는 살려서 다시 읽는다
    if(!prices.length) prices=(text.replace(/[0-9a-zA-Z가-힣]{0,6}당\s*[\d,]+\s*원|배송비\s*[\d,]+\s*원|[\d,]+\s*원\s*(캐시\s*)?적립/g,' ').match(PR)||[]).map(function(s){return parseInt(s.replace(/[^\d]/g,''))}).filter(function(n){return n>=100});
    if(!prices.length) continue;
    var two=prices.slice(0,2), price=Math.min.apply(null,two), orig=Math.max.apply(null,two);
    // 두 값 가운데 싼 쪽이 절반도 안 되는데 할인율 표시가 없으면 할인가가 아니라 배송비 같은 딴 숫자다(옥션 '7,300원 … 3,000원'에서 배송비를 값으로 읽었다) → 앞 값을 쓴다
    if(two.length==2 && price<orig*0.5 && !/\d\s*%/.test(ptext)){ price=two[0]; orig=two[0]; }
    boxes.push(box);
    var label=a.getAttribute('aria-label')||a.title||'';
    // '상품 상세로 이동' 같은 이름표는 상품 이름이 아니다(무신사). 네이버 이름표는 '광고, 이름, 4,600원 …' 이라 앞뒤를 뗀다
    if(/이동$|바로가기$|상세\s*보기|자세히/.test(label.trim())) label='';
    label=label.replace(/^광고,\s*/,'').replace(/,\s*(최저\s*)?[\d,]+\s*원.*$/,'').trim();
    var title=(label.length>5)?label:(img.alt&&img.alt.length>5)?img.alt:(lines.filter(function(l){return !/원|₩|%|★|^\(|도착|배송|리뷰|쿠폰|적립|판매|sold/i.test(l)}).sort(function(x,y){return y.length-x.length})[0]||'');
    title=title.replace(/\s+이미지$/,'').trim();   // 사진 설명글이 이름으로 올 때 붙는 군말(에누리)
    if(title.length<4) continue;
    var disc=(text.match(/(\d{1,2})%/)||[])[1]||'';
    var rating=(text.match(/(?:★|별점|평점)\s*([0-5](?:\.\d)?)/)||[])[1]||'';
    if (/(^|\.)coupang\.com$/.test(location.hostname)) {
      var nameNode=box.querySelector('[class*="ProductUnit_productName"]');
      if(nameNode && nameNode.textContent.trim()) title=nameNode.textContent.trim();
      var star=box.querySelector('[class*="ProductRating_productRating"] [aria-label]');
      var score=star && star.getAttribute('aria-label');
      if(score && /^(?:[0-4](?:\.\d+)?|5(?:\.0+)?)$/.test(score)) rating=score;
    }
    var reviews=((text.match(/\(([\d,]{1,9})\)/)||text.match(/리뷰\s*([\d,]+)/)||[])[1]||'').replace(/,/g,'');
    var arrive=((text.match(/[^\n]{0,12}도착[^\n]{0,10}/)||[])[0]||'').trim();
    var src='';[img.currentSrc,img.src,img.getAttribute('data-src'),img.getAttribute('data-img-src'),img.getAttribute('data-original'),img.getAttribute('data-lazy-src'),(img.getAttribute('srcset')||img.getAttribute('data-srcset')||'').split(' ')[0]].some(function(u){if(u&&!/^data:|blank|pixel|spacer|loading|placeholder/i.test(u)){src=u;return true}return false}); if(src) src=new URL(src,location.href).href;
    if(src.indexOf('//')==0) src='https:'+src;
    var key=title.slice(0,30)+price; if(seen[key]) continue;
    seen[href]=1; seen[key]=1;
    out.push({id:out.length+1,title:title.slice(0,90),price:price,original:orig>price?orig:0,discount:disc,
      badges:BAD.filter(function(b){return (text+' '+alts).indexOf(b)>=0}).slice(0,4),rating:rating,reviews:reviews,
      arrive:arrive,image:src,url:href,ad:/광고|AD\b/.test(text)||/sourceType=srp_product_ads|mlp-landing|trafficSplit|ader\.naver\.|loadingBridgeAd|AdSmart|\/adlanding|[?&]adid=/.test(href)||!!(box.getAttribute&&(box.getAttribute('data-moloco')||box.querySelector('[data-moloco]')))});
  }
  return JSON.stringify({site:location.hostname,count:out.length,items:out});
})()"""

    /**
     * Watch and shorts links are deduplicated by their address before the first "&", up to 20. The
     * title is the aria-label before " - ", or else the first line longer than 8 characters. A
     * thumbnail is built from the id when the image is missing or a data: placeholder.
     */
    private val VIDEOS_JS = """(function(){
  var out=[], seen={};
  var links=document.querySelectorAll('a[href*="/watch?v="], a[href*="/shorts/"]');
  for (var i=0;i<links.length && out.length<20;i++){
    var a=links[i], u=a.href.split('&')[0]; if(seen[u]) continue;
    var box=a.closest('ytm-video-with-context-renderer,ytm-compact-video-renderer,ytm-rich-item-renderer,ytm-shorts-lockup-view-model,ytm-reel-item-renderer,ytm-media-item')||a.parentElement||a;
    var t=(box.innerText||'').split('\n').map(function(s){return s.trim()}).filter(Boolean);
    var title=(a.getAttribute('aria-label')||'').split(' - ')[0]||t.find(function(s){return s.length>8})||'';
    if(!title) continue;
    var dur=(t.find(function(s){return /^\d{1,2}:\d{2}(:\d{2})?$/.test(s)})||'');
    var meta=t.filter(function(s){return /조회수|views|전$|ago|구독자/.test(s)}).join(' · ');
    var chan=t.find(function(s){return s!==title && !/조회수|views|전$|ago|^\d{1,2}:\d{2}/.test(s) && s.length<40})||'';
    var img=box.querySelector('img'); var src=img?(img.src||img.getAttribute('data-src')||''):'';
    var id=(u.match(/v=([\w-]{6,})/)||u.match(/shorts\/([\w-]{6,})/)||[])[1]||'';
    if((!src||src.indexOf('data:')==0) && id) src='https://i.ytimg.com/vi/'+id+'/mqdefault.jpg';
    seen[u]=1; out.push({id:out.length+1,title:title.slice(0,100),channel:chan.slice(0,40),meta:meta.slice(0,60),duration:dur,
      url:u.indexOf('http')==0?u:'https://m.youtube.com'+u, image:src, shorts:u.indexOf('/shorts/')>0});
  }
  return JSON.stringify({count:out.length,items:out});
})()"""

    /**
     * Writes its result to __kimchiCap: '' while working, NONE when the player response belongs to
     * another video or has no tracks, ERR on failure, or else the joined caption text. The track
     * is chosen in this order: Korean manual, any Korean, any manual, then the first.
     */
    private val CAPTION_FETCH_JS = """(function(){
  window.__kimchiCap='';
  try{
    var p=window.ytInitialPlayerResponse;
    if(!p||!p.videoDetails||p.videoDetails.videoId!=='__ID__'){window.__kimchiCap='NONE';return 'stale'}
    var t=(((p.captions||{}).playerCaptionsTracklistRenderer||{}).captionTracks)||[];
    if(!t.length){window.__kimchiCap='NONE';return 'none'}
    var pick=t.filter(function(x){return x.languageCode==='ko'&&x.kind!=='asr'})[0]||t.filter(function(x){return x.languageCode==='ko'})[0]||t.filter(function(x){return x.kind!=='asr'})[0]||t[0];
    fetch(pick.baseUrl+'&fmt=json3',{credentials:'include'}).then(function(r){return r.text()}).then(function(x){
      var out='';
      try{var j=JSON.parse(x);out=(j.events||[]).map(function(e){return (e.segs||[]).map(function(s){return s.utf8||''}).join('')}).join(' ').replace(/\s+/g,' ').trim()}catch(e){}
      window.__kimchiCap=out||'NONE';
    }).catch(function(){window.__kimchiCap='ERR'});
    return 'go';
  }catch(e){window.__kimchiCap='ERR';return 'err'}
})()"""

    /**
     * Mutes and starts the player. Every 400 ms it checks the page's resource timing for a caption
     * request and fetches it again as json3, trying to switch captions on every third tick. After
     * more than 30 ticks it gives up with NONE. The parser also accepts XML captions by stripping
     * tags and unescaping a few entities.
     */
    private val CAPTION_PLAYER_JS = """(function(){
  window.__kimchiCap=''; window.__kimchiDbg='';
  try{
    var pl=document.getElementById('movie_player')||document.querySelector('.html5-video-player');
    var dbg=[pl?'pl':'nopl'], done=false, n=0;
    var parse=function(x){var out='';try{var j=JSON.parse(x);out=(j.events||[]).map(function(e){return (e.segs||[]).map(function(s){return s.utf8||''}).join('')}).join(' ')}catch(e){out=x.charAt(0)==='<'?x.replace(/<[^>]+>/g,' ').replace(/&#39;/g,"'").replace(/&quot;/g,'"').replace(/&amp;/g,'&'):''}return out.replace(/\s+/g,' ').trim()};
    var grab=function(){var e=performance.getEntriesByType('resource').filter(function(x){return x.name.indexOf('/api/timedtext')>=0&&/[?&]pot=/.test(x.name)});return e.length?e[e.length-1].name:''};
    if(pl){try{pl.mute&&pl.mute()}catch(e){} try{pl.loadModule&&pl.loadModule('captions')}catch(e){dbg.push('lm!')} try{pl.playVideo&&pl.playVideo()}catch(e){dbg.push('pv!')}}
    var v=document.querySelector('video'); if(v){try{v.muted=true;var pr=v.play();if(pr&&pr.catch)pr.catch(function(){dbg.push('play!')})}catch(e){}}
    var t=setInterval(function(){
      n++;
      try{ if(pl&&n%3===1){ var tl=(pl.getOption&&pl.getOption('captions','tracklist'))||[]; dbg.push('tl'+tl.length);
        var pick=tl.filter(function(x){return x.languageCode==='ko'&&x.kind!=='asr'})[0]||tl.filter(function(x){return x.languageCode==='ko'})[0]||tl[0];
        if(pick&&pl.setOption) pl.setOption('captions','track',{languageCode:pick.languageCode}); else if(pl.toggleSubtitlesOn) pl.toggleSubtitlesOn(); } }catch(e){dbg.push('so!')}
      var u=grab();
      if(u&&!done){ done=true; clearInterval(t); dbg.push('url');
        u=/[?&]fmt=/.test(u)?u.replace(/fmt=[^&]*/,'fmt=json3'):u+'&fmt=json3';
        fetch(u,{credentials:'include'}).then(function(r){return r.text()}).then(function(x){dbg.push('len'+x.length);window.__kimchiDbg=dbg.join(',');window.__kimchiCap=parse(x)||'NONE'}).catch(function(){window.__kimchiCap='ERR'});
      } else if(n>30&&!done){ done=true; clearInterval(t); window.__kimchiCap='NONE' }
      window.__kimchiDbg=dbg.join(',');
    },400);
    return 'go';
  }catch(e){window.__kimchiCap='ERR';return 'err'}
})()"""

    /**
     * Produces fixed-label lines for title, info (300 characters), captions (8000), description
     * (1500) and up to eight comments. When no transcript segments exist, the no-caption marker
     * that transcript() later replaces is used instead.
     */
    private val TRANSCRIPT_JS = """(function(){
  var segs=document.querySelectorAll('ytm-transcript-segment-renderer, .segment-text, transcript-segment-view-model');
  var tr=[].map.call(segs,function(s){return (s.innerText||'').replace(/\s+/g,' ').trim()}).filter(Boolean).join(' ');
  var title=document.title.replace(' - YouTube','');
  var info=((document.querySelector('ytm-slim-video-information-renderer,ytm-video-description-header-renderer')||{}).innerText||'').replace(/\s+/g,' ').slice(0,300);
  var desc=((document.querySelector('ytm-expandable-video-description-body-renderer,#description')||{}).innerText||'').slice(0,1500);
  var cm=[].map.call(document.querySelectorAll('ytm-comment-renderer, ytm-comment-view-model'),function(c){return (c.innerText||'').replace(/\s+/g,' ').slice(0,160)}).slice(0,8).join(' | ');
  return '제목: '+title+'\n정보: '+info+'\n'+(tr?('자막: '+tr.slice(0,8000)):'자막 없음')+'\n설명: '+desc+'\n인기 댓글: '+cm;
})()"""

    /**
     * grab briefly replaces window.open with a stub and clicks the element, to learn where the
     * page would send the buyer. The first layout reads rows and falls back to a bridge address
     * built from a pipe-separated attribute. The second subtracts shipping when an
     * included-shipping toggle is on. Other pages fall back to rows naming a known mall, taking
     * the largest non-shipping amount of at least 1000. For example, price 30,000 with shipping
     * 3,000 gives a total of 33,000, and unknown shipping counts as 0. Rows are sorted by total,
     * and at most 15 are kept.
     */
    private val SELLERS_JS = """(function(){
  var num=function(s){var m=String(s||'').replace(/\s+/g,'').match(/(\d{1,3}(?:,\d{3})+|\d+)/);return m?parseInt(m[1].replace(/,/g,'')):0};
  var txt=function(e){return e?(e.innerText||e.textContent||'').replace(/\s+/g,' ').trim():''};
  var abs=function(u){try{return new URL(u,location.href).href}catch(e){return ''}};
  var meta=function(p){var m=document.querySelector('meta[property="'+p+'"]');return m?m.content:''};
  var host=location.hostname, out=[];
  var title=''; ['#productBlog-productName','.prodTit','meta[property="og:title"]'].some(function(q){var e=document.querySelector(q);title=e?(e.content||txt(e)):'';return title.length>3}); if(!title) title=document.title;
  title=title.replace(/\s*-\s*에누리 가격비교\s*$/,'').replace(/\s*:\s*다나와.*$/,'');
  var image=meta('og:image'); if(image.indexOf('//')==0) image='https:'+image;
  /* 누르면 쇼핑몰로 가는 주소: window.open 을 잠깐 가로채고 눌러 본다(실제로 이동하지 않음) */
  var grab=function(el){if(!el) return '';var got='',o=window.open;
    window.open=function(u){got=String(u||'');return {focus:function(){},close:function(){},closed:false,location:{}}};
    try{el.click()}catch(e){} window.open=o; return got?abs(got):''};
  if(/danawa\.com/.test(host)){
    var pcode=(location.search.match(/[?&]code=(\d+)/)||[])[1]||'';
    document.querySelectorAll("div[id^='productBlog-summary-priceCompare-item']").forEach(function(r){
      var info=(r.getAttribute('data-mallminpriceinfo')||'').split('|');
      var logo=r.querySelector('.cmpny_unit img[alt]');
      var mall=logo?logo.alt:txt(r.querySelector('.cmpny_unit .tx_low01'));
      var price=num(txt(r.querySelector('.tx_low03 strong,.tx_low03')))||num(info[4]);
      var shipT=txt(r.querySelector('.tx_delivery .tx_low04'));
      var ship=/무료/.test(shipT)?0:(num(shipT)||'');
      var card=r.querySelector('.prow_kprice');
      var url=grab(r.querySelector('a'));
      if(!url&&info.length>3) url='https://m.danawa.com/product/loadingBridge.html?pcode='+pcode+'&cmpnyc='+info[0]+'&link_pcode='+info[1]+'&fee_type='+info[2]+'&safe_trade='+info[3];
      if(!mall||!price) return;
      out.push({mall:mall,price:price,ship:ship,total:price+(ship||0),card_discount:!!card,
        card_price:card?num(txt(card.querySelector('strong'))):0,card_name:card?txt(card.querySelector('.text__card')):'',
        npay:!!r.querySelector('.icon__npay'),fast:!!r.querySelector('.icon_fast_delivery'),url:url});
    });
  } else if(/enuri\.com/.test(host)){
    var incl=true; var tg=[].find.call(document.querySelectorAll('input[type=checkbox]'),function(c){return /배송비/.test(txt(c.closest('label')||c.parentElement))});
    if(tg) incl=tg.checked;
    document.querySelectorAll('table.box_tb tbody tr').forEach(function(r){
      var mall=txt(r.querySelector('.tx--mall'));
      var shown=num(txt(r.querySelector('.info__price .price strong,.info__price .price')));
      var dT=txt(r.querySelector('.info__delivery'));
      var ship=/무료/.test(dT)?0:(num(dT)||'');
      var price=(incl&&ship&&/포함/.test(dT))?shown-ship:shown;
      var sp=txt(r.querySelector('.info__special'));
      var url=grab(r.querySelector('a.tx--info')||r.querySelector('a'));
      if(!mall||!price) return;
      out.push({mall:mall.replace(/\s*(네이버페이|플러스)\s*/g,' ').trim(),price:price,ship:ship,total:price+(ship||0),card_discount:/카드/.test(sp),
        card_name:/카드/.test(sp)?sp:'',npay:/네이버페이/.test(mall),url:url});
    });
  }
  if(!out.length){
    /* 다른 가격비교 화면: 줄마다 쇼핑몰 이름 + 가장 큰 "원" 값(배송비 줄 제외) */
    var MALLS=['쿠팡','11번가','G마켓','지마켓','옥션','SSG','신세계','이마트','롯데ON','롯데온','네이버','스마트스토어','인터파크','하이마트','위메프','티몬','GS SHOP','CJ온스타일','현대Hmall','홈플러스','SK스토아','오늘의집','컬리','무신사','올리브영','다이소'];
    var seen={};
    document.querySelectorAll('li,tr').forEach(function(r){
      if(out.length>=20) return; var t=txt(r); if(t.length<5||t.length>260) return;
      var alt=[].map.call(r.querySelectorAll('img[alt]'),function(i){return i.alt}).join(' ');
      var mall=MALLS.find(function(x){return (alt+' '+t).indexOf(x)>=0}); if(!mall) return;
      var ps=[],re=/(배송비?\s*)?(\d{1,3}(?:,\d{3})+)\s*원/g,m;
      while((m=re.exec(t))){ if(!m[1]) ps.push(parseInt(m[2].replace(/,/g,''))) }
      if(!ps.length) return; var price=Math.max.apply(null,ps); if(price<1000) return;
      var sm=t.match(/배송비?\s*(\d{1,3}(?:,\d{3})*)\s*원/); var ship=/무료/.test(t)?0:(sm?num(sm[1]):'');
      var key=mall+price; if(seen[key]) return; seen[key]=1;
      var a=r.querySelector('a[href]');
      out.push({mall:mall,price:price,ship:ship,total:price+(ship||0),card_discount:/카드\s*할인|청구할인/.test(t),url:a?a.href:''});
    });
  }
  out.sort(function(x,y){return x.total-y.total});
  return JSON.stringify({product:String(title).trim().slice(0,80),image:image,site:host,page:location.href,count:out.length,
    note:'price=상품가, ship=배송비(0 무료, 빈칸 모름), total=합계. url 은 쇼핑몰로 넘어가는 링크',sellers:out.slice(0,15)});
})()"""

    /**
     * Implemented on the main thread's side and called only inside onMain blocks. Indices start at
     * 0, because tab converts the agent's numbers first.
     */
    interface TabHost {
        /**
         * Must use the same index scheme as list(), because tabsLine stars the entry at this
         * index.
         */
        fun active(): Int
        /**
         * False tells tab to report failure, which the agent sees as a null result.
         */
        fun add(): Boolean
        fun close(index: Int): Boolean
        /**
         * One display string per tab, in the same order the indices refer to.
         */
        fun list(): List<String>
        fun use(index: Int): Boolean
    }
}
