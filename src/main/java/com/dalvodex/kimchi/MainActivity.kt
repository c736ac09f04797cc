/*
 * Builds the chat screen entirely in code (header, shared WebView pane, message list, progress
 * row, input row, tabs and a side drawer), turns each user request into a coroutine command and
 * draws stored messages with per-type card renderers. onCreate runs in a fixed order: onboarding
 * redirect, lock prompt, message load from Store, view build, Browser.attach, hooks(), first
 * render, lock check, then the launch intent. State is shared through msgs, which mirrors the
 * Store and is merged with it before every save, and through commands and agents, both keyed by
 * the request id; busy is true while commands has any entry. hooks() registers callbacks on
 * Browser, Perms, PcLink and other objects, and onDestroy clears them when this screen goes away.
 * Bottom sheets, login chaining and GoogleWorkspace reads all go back through the same msgs/render
 * path.
 */
package com.dalvodex.kimchi

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.provider.Settings
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import com.dalvodex.kimchi.cards.BulkSmsCard
import com.dalvodex.kimchi.cards.CardHost
import com.dalvodex.kimchi.cards.CardRenderer
import com.dalvodex.kimchi.cards.ChoicesCard
import com.dalvodex.kimchi.cards.ConnectCard
import com.dalvodex.kimchi.cards.DraftCard
import com.dalvodex.kimchi.cards.FilesCard
import com.dalvodex.kimchi.cards.GuideSuggestCard
import com.dalvodex.kimchi.cards.IdolCard
import com.dalvodex.kimchi.cards.InfoCard
import com.dalvodex.kimchi.cards.LinksCard
import com.dalvodex.kimchi.cards.MapCard
import com.dalvodex.kimchi.cards.MiniAppCard
import com.dalvodex.kimchi.cards.MoviesCard
import com.dalvodex.kimchi.cards.PlacesCard
import com.dalvodex.kimchi.cards.PlaneCard
import com.dalvodex.kimchi.cards.ProductsCard
import com.dalvodex.kimchi.cards.ReportCard
import com.dalvodex.kimchi.cards.ReserveCampaignCard
import com.dalvodex.kimchi.cards.ReviewsCard
import com.dalvodex.kimchi.cards.RouteCard
import com.dalvodex.kimchi.cards.SkillSaveCard
import com.dalvodex.kimchi.cards.VideosCard
import com.dalvodex.kimchi.friends.FriendHub
import com.dalvodex.kimchi.friends.FriendsActivity
import com.dalvodex.kimchi.friends.MiniApps
import com.dalvodex.kimchi.friends.Skills
import com.dalvodex.kimchi.pc.PcLink
import com.dalvodex.kimchi.phone.AttachButton
import com.dalvodex.kimchi.phone.PhoneHub
import com.dalvodex.kimchi.phone.PhonePanel
import com.dalvodex.kimchi.phone.WebDownload
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 밖으로 연락하거나 예약·결제로 이어지는 액션 타입. 자동 모드에서도 손으로 눌러야 실행된다. */
internal val OUTBOUND: Set<String> = setOf(
    "sms", "sms_later", "sms_chat", "sms_bulk", "email", "messenger_reply", "ai_call", "ktx", "reserve_campaign",
)

/** 결제 단계 어휘의 한국어 밖 표현(RunSend 의 "(결제|주문|예매|구매)" 옆에 쓴다). */
internal val PAY_INTL = Regex("(?i)\\b(pay(ment)?|checkout|check out|order|purchase|book(ing)?|buy)\\b")

/** 사용자가 직접 눌러야 한다는 말의 한국어 밖 표현(RunSend 의 한국어 정규식 옆에 쓴다). */
internal val HANDOFF_INTL = Regex(
    "(?i)\\b(pay(ment)?|checkout|order|purchase|book(ing)?|confirm|log ?in|sign ?in)\\b[^.!?\\n]{0,30}" +
        "\\b(yourself|please (tap|press|click)|tap|press|click)\\b|\\byourself\\b[^.!?\\n]{0,20}\\b(pay|tap|press|click)\\b"
)

/**
 * 대화 화면 — 앱의 시작. 채팅 목록, 입력줄(글·음성·첨부), 에이전트가 함께 쓰는 브라우저 창,
 * 서랍 메뉴와 시트(연결·기억·할 일·예약·대기 요청)를 코드로 짓고, 다른 파일이 기다리는 전역 훅을 건다.
 */
class MainActivity : AppCompatActivity(), CardHost {

    /** 연결할 수 있는 사이트 한 곳. notif 는 알림 접근으로 연결되는 메신저다. */
    data class Site(val name: String, val url: String, val icon: String = "🔗", val notif: Boolean = false)

    // CardHost members resolve to this activity, so every card renderer built in renderers works
    // against this same instance and its msgs, save() and send().
    override val act: AppCompatActivity get() = this

    // The Store is the persistent side; msgs is only the in-memory copy that onResume reloads and
    // save() writes back.
    lateinit var store: Store
    // Replaced wholesale from store.messages() in onResume and merged with the Store by takeUp()
    // before each write, so workers that append to the Store meanwhile are not lost.
    lateinit var msgs: MutableList<Msg>
    // Queue of requests that arrive while a command runs; send() adds to it when busy and
    // startNextWaiting() takes its first entry.
    lateinit var waiting: WaitingRequests
    lateinit var voiceBot: Voice
    lateinit var scroll: ScrollView
    lateinit var list: LinearLayout
    lateinit var webView: WebView
    lateinit var browserPane: LinearLayout
    lateinit var browserStatus: TextView
    private lateinit var input: EditText
    private lateinit var inputRow: LinearLayout
    private lateinit var statusRow: LinearLayout
    private lateinit var statusText: TextView
    private lateinit var drawer: DrawerLayout
    private lateinit var micBtn: ImageView
    private lateinit var backBtn: ImageView
    private lateinit var fwdBtn: ImageView
    private lateinit var urlText: TextView
    private lateinit var takeOver: TextView

    /** 돌고 있는 명령(요청 id → 작업). 한 번에 하나만 돌고 나머지는 waiting 에 줄 선다. */
    val commands = mutableMapOf<String, Job>()
    // Keyed by the same request id as commands, so stopCommands can set each Agent's cancel flag;
    // the launched job removes its own entry in a finally block.
    private val agents = mutableMapOf<String, Agent>()
    // Null keeps the status line to one line; a tap on the status row sets it to the first running
    // request id, and paintStatus resets it to null once nothing is running.
    var expandedCommand: String? = null
    // Set in onCreate when requests queued by an earlier process are still in the queue; while
    // true, the queue chip opens QueueDialogClick instead of the plain waiting sheet.
    var recoveryPending = false
    // True only between onResume and onPause.
    var shown = false
    // Derived, not stored: any Job in commands makes the screen busy, which queues new requests,
    // shows the progress row and the take-over button.
    val busy: Boolean get() = commands.isNotEmpty()
    // While non-null the agent is not treated as controlling the browser; the help bar's done()
    // releases it only when no command is running, then clears it.
    var inputSession: CommandSession? = null
    var autoBtnView: View? = null
    // The last step text shown in the progress row; it survives calls to paintStatus() without a
    // step and is cleared when the run ends.
    private var lastStep: String? = null
    // Timestamp of the running request; paintStatus subtracts it from now to report elapsed
    // seconds to WorkNotice.
    private var runStart = 0L
    // Marks that the input field holds recognizer text, so the idle state clears only that text
    // and never what the user typed.
    private var heardShown = false

    // The help bar view inside browserPane; non-null means the run is waiting for the person,
    // which hides the take-over button and keeps the preview pane open.
    var helpBar: View? = null
    // Set at each start from the auto-show preference; showToolPreview does nothing while it is
    // true, and Browser.onShow or prepareProductOrder clears it.
    var hideThisRun = false
    // True only when showToolPreview opened the pane, so finishToolPreview closes just the pane it
    // opened and leaves one the user opened alone.
    var agentOpenedPreview = false
    // Changes go through setBrowserMini, which also reapplies the layout params from paneParams().
    var browserMini = false
        private set
    // Recomputed in updateBrowserControl; true only while busy, not held by the user, without an
    // input session and without a help bar.
    var agentControlsBrowser = false
    // Read from and written to kimchi_prefs on every access, defaulting to true, so no copy goes
    // stale between screens.
    var browserAutoShow: Boolean
        get() = getSharedPreferences("kimchi_prefs", MODE_PRIVATE).getBoolean("browser_auto_show", true)
        set(v) { getSharedPreferences("kimchi_prefs", MODE_PRIVATE).edit().putBoolean("browser_auto_show", v).apply() }
    // Set through setBrowserTabPaint; called with true when the pane is shown and false when it is
    // hidden, so the tab bar can reflect the pane.
    private var browserTabPaint: ((Boolean) -> Unit)? = null

    // At most one sheet is open: sheet() dismisses the previous one before showing a new one.
    var sheetDialog: BottomSheetDialog? = null
    var tabs: View? = null
    // Bottom system-bar inset recorded by the insets listener in build(), for the layout pass that
    // fits the bottom of the screen.
    var barsBottom = 0
    var kbFallback = false
    // True while the biometric prompt is up; checkLock skips a second prompt and handleLaunch
    // parks incoming intents in pendingLaunch.
    var locking = false
    private var lockPrompt: BiometricPrompt? = null
    // Only the latest intent is kept; setUnlockedAt runs it once the lock is passed.
    private var pendingLaunch: Intent? = null

    /** 로그인 중인 사이트와, 한꺼번에 로그인할 때 남은 사이트. */
    private var connecting: Site? = null
    // Filled by startLoginQueue and drained one site at a time by pageDone, so logins happen one
    // after another in the same WebView.
    private val loginQueue = ArrayDeque<Site>()

    /** 카드 타입 → 그 타입을 그리는 렌더러. 없는 타입은 일반 액션 카드로 그린다. */
    private val renderers: Map<String, CardRenderer> by lazy {
        // Built lazily on first use because every renderer takes this activity; the lookup key is
        // each renderer's own type.
        val all = listOf(
            BulkSmsCard(this), ChoicesCard(this), ConnectCard(this), DraftCard(this), FilesCard(this) { render() },
            GuideSuggestCard(this), IdolCard(this), InfoCard(this), LinksCard(this), MapCard(this), MiniAppCard(this),
            MoviesCard(this), PlacesCard(this), PlaneCard(this), ProductsCard(this), ReportCard(this),
            ReserveCampaignCard(this), ReviewsCard(this), RouteCard(this), SkillSaveCard(this), VideosCard(this),
        )
        // LinksCard also draws mail lists, and delivery lists once each item's status, date and
        // arrival text are its summary line and its tracking page (else its order page) its url.
        val links = all.first { it.type == "links" }
        // Delegates every member to the links renderer except render. render works on a copy made
        // through a toString round-trip, so the stored action JSON is never changed. Example:
        // status "in transit", date "", arrive "tomorrow" gives summary "in transit · tomorrow"; a
        // blank track keeps the item's existing url.
        val deliveries = object : CardRenderer by links {
            override fun render(a: JSONObject) = links.render(JSONObject(a.toString()).apply {
                val arr = optJSONArray("items") ?: return@apply
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.run {
                    put("summary", listOf(optString("status"), optString("date"), optString("arrive")).filter(String::isNotBlank).joinToString(" · "))
                    optString("track").takeIf(String::isNotBlank)?.let { put("url", it) }
                }
            })
        }
        // In a map sum the right side wins, so "mails" and "deliveries" go to the links renderer
        // and its wrapper even if some renderer declared those types.
        all.associateBy { it.type } + mapOf("mails" to links, "deliveries" to deliveries)
    }

    // ── 권한·구글 승인 결과 ──
    private var permCallback: ((Boolean) -> Unit)? = null
    // The callback is read and cleared before it is invoked, so each request answers once; an
    // empty result map, as when the system dialog is dismissed, counts as a denial.
    private val permLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        val cb = permCallback; permCallback = null
        cb?.invoke(res.isNotEmpty() && res.values.all { it })
    }
    // Reached when voiceState reports "noperm"; a grant starts listening right away, so the user
    // does not have to tap the mic a second time.
    private val micLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) voiceBot.listen()
    }
    // Stashed by authorizeWorkspace just before the consent screen is launched and consumed once
    // by authLauncher's result.
    private var authThen: ((String) -> Unit)? = null
    private var authService: GoogleWorkspace? = null
    private val authLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { r ->
        val then = authThen; val service = authService
        authThen = null; authService = null
        if (then == null || service == null) return@registerForActivityResult
        // Parsing can throw on a missing or bad result; runCatching turns that into null, which
        // leads to the connect-first toast.
        val res = runCatching { Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(r.data) }.getOrNull()
        val token = res?.accessToken
        // Success needs all four: RESULT_OK, a parsed result, a non-blank token and the required
        // scopes; only then is the service marked linked and the token handed on.
        if (r.resultCode == RESULT_OK && res != null && !token.isNullOrBlank() && service.hasScopes(res.grantedScopes)) {
            service.setLinked(this, true); then(token)
        } else toast(getString(R.string.workspace_connect_first, service.label))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeInsets.install(application)
        // 온보딩이 우선 — 끝나기 전에는 대화 화면을 열지 않는다.
        if (!Prefs.getOnboarded(this)) {
            // Returning right after finish() leaves every lateinit view and field unset, which is
            // why onDestroy, render, onBackPressed and others check isInitialized first.
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish(); return
        }
        // Created before anything else so checkLock, which runs later in this method and in
        // onResume, has a prompt to show; the prompt's callbacks go to
        // MainActivityCheckLockPrompt.
        lockPrompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), MainActivityCheckLockPrompt(this))
        ImageLoad.init(cacheDir)
        // Bound again in onResume, so the phone hub points at whichever screen came to the front
        // most recently.
        PhoneHub.bind(this)
        // Background watchers and share shortcuts: KEEP leaves running work alone, so every start asks.
        TasteNudge.schedule(this); Share.publishShortcuts(this); BriefingWorker.schedule(this)
        com.dalvodex.kimchi.tools.movie.MovieWatch.schedule(this); com.dalvodex.kimchi.tools.idol.IdolWatch.schedule(this)

        store = Store(this)
        msgs = store.messages()
        waiting = WaitingRequests(this)
        // Called before recoveryPending is computed, so the snapshot below already reflects
        // adoptLastUnanswered.
        waiting.adoptLastUnanswered(msgs)
        // 앞선 프로세스에서 줄 선 요청이 남았으면 사용자가 이어서 하라고 할 때까지 줄을 풀지 않는다.
        recoveryPending = waiting.snapshot().isNotEmpty()

        // Recognized speech goes straight to send(), the same path as typed text; state strings go
        // to voiceState.
        voiceBot = Voice(this, onHeard = ::send, onState = ::voiceState)
        // The order is required: build() creates webView before Browser.attach uses it, hooks()
        // runs before the first render, and checkLock sets locking before handleLaunch so a launch
        // arriving behind the lock is deferred.
        build()
        Browser.attach(webView)
        hooks()
        render(true)
        checkLock()
        handleLaunch(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() pointing at the newest intent, whose consumed extras
        // handleLaunch then removes.
        setIntent(intent)
        handleLaunch(intent)
    }

    override fun onResume() {
        super.onResume()
        // Stops here when the activity is already finishing, so the code below never touches views
        // that may not have been built.
        if (isFinishing) return
        shown = true
        // Paired with onPause, so Browser knows whether this screen is in front.
        Browser.uiActive = true
        PhoneHub.bind(this)
        checkLock()
        SelfUpdate.onAppOpen(this)
        paintAuto()
        // The Store as it stands: what workers wrote meanwhile, and nothing that was cleared.
        msgs.clear(); msgs.addAll(store.messages())
        render()
    }

    override fun onPause() {
        shown = false
        Browser.uiActive = false
        super.onPause()
    }

    override fun onDestroy() {
        // voiceBot is set only when onCreate passed the onboarding check, so hooks exist to be
        // cleared only in that case.
        if (::voiceBot.isInitialized) {
            voiceBot.release()
            // 이 화면이 건 훅을 푼다. 화면 없이 도는 일은 훅이 없을 때의 길로 간다.
            if (Browser.tabHost === tabHost) Browser.tabHost = null
            Browser.onShow = null; Browser.onStatus = null; Browser.onHelp = null; Browser.onPageDone = null
            Browser.onConnect = null; Browser.isConnected = null; Browser.onConnections = null; Browser.connectRows = null
            Perms.asker = null; Perms.assistAsker = null; Device.requestLocationOn = null
            PcLink.runner = null; PcLink.onChange = null; ShortsAuto.onState = null; ExaoneSetup.onWait = null
            CallLearn.onCard = null; FriendHub.onChat = null; MiniApps.onShared = null; WebDownload.onDone = null
        }
        // Dismissing the open sheet stops it from outliving the activity window.
        sheetDialog?.dismiss()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back is handled in this order: close the drawer, go back in the page history, close the
        // browser pane, and only then the default back behavior.
        when {
            ::drawer.isInitialized && drawer.isDrawerOpen(GravityCompat.START) -> drawer.closeDrawer(GravityCompat.START)
            ::browserPane.isInitialized && browserPane.visibility == View.VISIBLE && webView.canGoBack() -> webView.goBack()
            ::browserPane.isInitialized && browserPane.visibility == View.VISIBLE -> toggleBrowser()
            else -> super.onBackPressed()
        }
    }

    // ── 앱 잠금 ──

    private fun checkLock() {
        // Nothing happens when the app lock is off or a prompt is already showing.
        if (!Prefs.getAppLock(this) || locking) return
        // 방금 푼 잠금은 잠깐 다른 화면에 다녀와도 다시 묻지 않는다.
        if (System.currentTimeMillis() - unlockedAt < LOCK_GRACE_MS) return
        // Null when onCreate returned before creating the prompt.
        val prompt = lockPrompt ?: return
        locking = true
        // The whole window is drawn fully transparent while the prompt is up, so chat content is
        // not visible behind it.
        window.decorView.alpha = 0f
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.app_name))
            .setSubtitle(getString(R.string.s_lock))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            .build()
        prompt.authenticate(info)
    }

    fun setUnlockedAt(ms: Long) {
        // unlockedAt lives in the companion, so a fresh unlock also spares any other MainActivity
        // instance in the process from asking again within LOCK_GRACE_MS.
        unlockedAt = ms
        // A launch that arrived behind the lock is handled once it is open.
        pendingLaunch?.let { pendingLaunch = null; handleLaunch(it) }
    }

    // ── 화면 짓기 ──

    private fun build() {
        // Root children are added in a fixed order (header, browser pane, chat scroll, progress
        // row, input row, tabs); this order decides where the pane sits relative to the chat.
        val root = Ui.vbox(this).apply { setBackgroundColor(Ui.c(this@MainActivity, R.color.bg)) }

        // 머리줄 — 서랍 · 이름 · 자동 모드
        val head = Ui.hbox(this).apply { setPadding(Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 6), Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 6)) }
        head.addView(Ui.iconBtn(this, R.drawable.ic5_squares_four, getString(R.string.m_tab_menu), Ui.c(this, R.color.bg)) {
            drawer.openDrawer(GravityCompat.START)
        }, Ui.lp(Ui.dp(this, 44), Ui.dp(this, 44)))
        head.addView(Ui.text(this, Prefs.getAgentName(this), 19f, Ui.c(this, R.color.ink), true).apply {
            setPadding(Ui.dp(this@MainActivity, 8), 0, 0, 0); maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }, Ui.lp(0, -2, 1f))
        // The pill starts with empty text; paintAuto fills in its label and colors, and is called
        // again after every toggle.
        val autoBtn = Ui.pill(this, "", Ui.c(this, R.color.soft), Ui.c(this, R.color.ink)) {
            Prefs.setAutoMode(this, !Prefs.getAutoMode(this)); paintAuto()
        }.apply { textSize = 13f; minHeight = Ui.dp(this@MainActivity, 36) }
        // Kept so paintAuto can restyle the pill from onResume and from the toggle.
        autoBtnView = autoBtn
        head.addView(autoBtn, Ui.lp(-2, -2))
        root.addView(head, Ui.lp(-1, -2))

        // 브라우저 창 — 머리줄(뒤로·앞으로·주소·크기·닫기), 상태, 웹뷰
        browserPane = Ui.vbox(this).apply {
            visibility = View.GONE
            background = Ui.round(Ui.c(this@MainActivity, R.color.card), Ui.dp(this@MainActivity, 18))
            setPadding(Ui.dp(this@MainActivity, 6), Ui.dp(this@MainActivity, 4), Ui.dp(this@MainActivity, 6), Ui.dp(this@MainActivity, 6))
        }
        val bar = Ui.hbox(this)
        backBtn = Ui.iconBtn(this, R.drawable.ic5_arrow_left, getString(R.string.s_back), Ui.c(this, R.color.card), pad = 9) {
            if (webView.canGoBack()) webView.goBack()
        }
        fwdBtn = Ui.iconBtn(this, R.drawable.ic5_arrow_right, getString(R.string.m_forward), Ui.c(this, R.color.card), pad = 9) {
            if (webView.canGoForward()) webView.goForward()
        }
        bar.addView(backBtn, Ui.lp(Ui.dp(this, 38), Ui.dp(this, 38)))
        bar.addView(fwdBtn, Ui.lp(Ui.dp(this, 38), Ui.dp(this, 38)))
        urlText = Ui.text(this, "", 13f, Ui.c(this, R.color.sub)).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.MIDDLE; setPadding(Ui.dp(this@MainActivity, 6), 0, Ui.dp(this@MainActivity, 6), 0) }
        bar.addView(urlText, Ui.lp(0, -2, 1f))
        // 에이전트가 일하는 동안 사람이 잠깐 넘겨받거나 다시 맡긴다.
        takeOver = Ui.pill(this, "", Ui.c(this, R.color.soft), Ui.c(this, R.color.ink)) {
            Browser.hold(!Browser.userHold); updateBrowserControl()
        }.apply { textSize = 12f; minHeight = Ui.dp(this@MainActivity, 32); visibility = View.GONE }
        bar.addView(takeOver, Ui.lp(-2, -2))
        bar.addView(Ui.iconBtn(this, R.drawable.ic5_arrows_out_simple, getString(R.string.m_browser_size), Ui.c(this, R.color.card), pad = 9) {
            setBrowserMini(!browserMini)
        }, Ui.lp(Ui.dp(this, 38), Ui.dp(this, 38)))
        bar.addView(Ui.iconBtn(this, R.drawable.ic5_x, getString(R.string.m_close), Ui.c(this, R.color.card), pad = 9) {
            toggleBrowser()
        }, Ui.lp(Ui.dp(this, 38), Ui.dp(this, 38)))
        browserPane.addView(bar, Ui.lp(-1, -2))
        // The status line sits at index 1 of the pane; showHelpBar inserts its bar at that index,
        // so the help bar appears under the toolbar and above this status.
        browserStatus = Ui.text(this, "", 13f, Ui.c(this, R.color.ink), true).apply {
            visibility = View.GONE
            background = Ui.round(Ui.c(this@MainActivity, R.color.soft), Ui.dp(this@MainActivity, 12))
            setPadding(Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 8), Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 8))
        }
        browserPane.addView(browserStatus, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@MainActivity, 4) })
        // The single WebView that all tabs of tabHost share; later hooks and nav buttons assume
        // this instance.
        webView = WebView(this)
        val webWrap = MainActivityBuildWebWrap(this)
        webWrap.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        browserPane.addView(webWrap, Ui.lp(-1, 0, 1f))
        // Its height and margins come from paneParams(), which setBrowserMini reapplies.
        root.addView(browserPane, paneParams())

        // 대화 목록
        list = Ui.vbox(this).apply { setPadding(Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 8), Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 16)) }
        scroll = ScrollView(this).apply { isVerticalScrollBarEnabled = false; addView(list) }
        // Weight 1 lets the chat take the height that the browser pane does not use.
        root.addView(scroll, Ui.lp(-1, 0, 1f))

        // 진행 줄 — 지금 하는 일 + 멈추기
        statusRow = Ui.hbox(this).apply {
            visibility = View.GONE
            background = Ui.round(Ui.c(this@MainActivity, R.color.soft), Ui.dp(this@MainActivity, 16))
            setPadding(Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 6), Ui.dp(this@MainActivity, 6), Ui.dp(this@MainActivity, 6))
            setOnClickListener {
                // Tapping toggles the full step text of the running request.
                expandedCommand = if (expandedCommand == null) commands.keys.firstOrNull() else null
                paintStatus()
            }
        }
        statusText = Ui.text(this, "", 14f, Ui.c(this, R.color.ink)).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        statusRow.addView(statusText, Ui.lp(0, -2, 1f))
        // Stop cancels the running command but leaves the waiting queue as it is.
        statusRow.addView(Ui.pill(this, getString(R.string.m_stop), Ui.c(this, R.color.card), Ui.c(this, R.color.ink)) { stopCommands() }
            .apply { textSize = 13f; minHeight = Ui.dp(this@MainActivity, 34) }, Ui.lp(-2, -2))
        root.addView(statusRow, Ui.lp(-1, -2).apply { setMargins(Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 4), Ui.dp(this@MainActivity, 12), 0) })

        // 입력줄 — 첨부 · 글 · 마이크 · 보내기
        inputRow = Ui.hbox(this).apply { setPadding(Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 6), Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 4)) }
        inputRow.addView(AttachButton.make(this) { PhonePanel(this).show() }, Ui.lp(Ui.dp(this, 44), Ui.dp(this, 44)).apply { marginEnd = Ui.dp(this@MainActivity, 6) })
        input = EditText(this).apply {
            hint = getString(R.string.m_hint, Prefs.getAgentName(this@MainActivity))
            typeface = Ui.regular(this@MainActivity)
            textSize = 16f
            maxLines = 5
            setTextColor(Ui.c(this@MainActivity, R.color.ink))
            setHintTextColor(Ui.c(this@MainActivity, R.color.sub))
            background = Ui.round(Ui.c(this@MainActivity, R.color.card), Ui.dp(this@MainActivity, 22))
            setPadding(Ui.dp(this@MainActivity, 16), Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 16), Ui.dp(this@MainActivity, 10))
            minHeight = Ui.dp(this@MainActivity, 44)
            imeOptions = EditorInfo.IME_ACTION_SEND
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            // Only the IME send action is consumed; other actions fall through to the default
            // handling.
            setOnEditorActionListener { _, id, _ -> if (id == EditorInfo.IME_ACTION_SEND) { sendInput(); true } else false }
        }
        inputRow.addView(input, Ui.lp(0, -2, 1f))
        micBtn = Ui.iconBtn(this, R.drawable.ic5_microphone, getString(R.string.m_voice), Ui.c(this, R.color.bg), Ui.c(this, R.color.ink)) {
            // The mic button and the greeting's mic both start listening through VoiceListenStart.
            VoiceListenStart(this)()
        }
        inputRow.addView(micBtn, Ui.lp(Ui.dp(this, 44), Ui.dp(this, 44)).apply { marginStart = Ui.dp(this@MainActivity, 4) })
        inputRow.addView(Ui.iconBtn(this, R.drawable.ic5_arrow_up_bold, getString(R.string.cm_send), Ui.c(this, R.color.brand), Color.WHITE) {
            sendInput()
        }, Ui.lp(Ui.dp(this, 44), Ui.dp(this, 44)).apply { marginStart = Ui.dp(this@MainActivity, 4) })
        root.addView(inputRow, Ui.lp(-1, -2))

        // The visibility check is false here because browserPane was just built as GONE; the tab
        // bar's browser button toggles the pane.
        tabs = Tabs.bar(this, 0, browserPane.visibility == View.VISIBLE, onBrowser = { toggleBrowser() })
        root.addView(tabs, Ui.lp(-1, -2))

        drawer = DrawerLayout(this)
        drawer.addView(root, DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The drawer panel is fixed at 280dp and slides in from the start edge.
        drawer.addView(drawerPanel(), DrawerLayout.LayoutParams(Ui.dp(this, 280), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START))
        setContentView(drawer)

        // 창 가장자리는 창(또는 SDK 35 부터는 EdgeInsets)이 띄운다. 여기서는 시스템 막대 높이만 적어 두고,
        // 키보드가 뜨면 MainActivityBuildFitBottom 이 아래를 맞춘다.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, ins ->
            barsBottom = ins.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            ins
        }
        // Runs on every layout pass, so the bottom is fitted again whenever the keyboard opens or
        // closes.
        root.viewTreeObserver.addOnGlobalLayoutListener { MainActivityBuildFitBottom(root, this)() }

        val nav = WebNavButtonsDim(backBtn, this, fwdBtn)
        nav()
        // Each finished page updates the back and forward dimming and the address text, then gives
        // pageDone a chance to notice a completed login.
        Browser.onPageDone = { url -> nav(); urlText.text = url; pageDone(url) }
    }

    // Mini is a fixed 220dp strip. Full size uses weight 1.6 against the chat scroll's weight 1,
    // so the pane gets about 1.6/2.6, roughly 62 percent, of the height they share.
    private fun paneParams(): LinearLayout.LayoutParams =
        if (browserMini) Ui.lp(-1, Ui.dp(this, 220)).apply { setMargins(Ui.dp(this@MainActivity, 10), 0, Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 4)) }
        else Ui.lp(-1, 0, 1.6f).apply { setMargins(Ui.dp(this@MainActivity, 10), 0, Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 4)) }

    private fun drawerPanel(): View {
        val box = Ui.vbox(this).apply {
            setBackgroundColor(Ui.c(this@MainActivity, R.color.sheet))
            setPadding(Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 40), Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 20))
        }
        box.addView(Ui.text(this, Prefs.getAgentName(this), 22f, Ui.c(this, R.color.ink), true),
            Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@MainActivity, 16) })
        // Every drawer entry closes the drawer before running its action, so sheets and screens
        // open over the chat and not under the drawer.
        val entries: List<Triple<Int, String, () -> Unit>> = listOf(
            Triple(R.drawable.ic5_link, getString(R.string.m_conn_title), ShowDrawerConnectionsClick(this)),
            Triple(R.drawable.ic5_users, getString(R.string.m_menu_friends), ShowDrawerFriendsClick(this)),
            Triple(R.drawable.ic5_brain, getString(R.string.cm_t_memory), ShowDrawerMemoryClick(this)),
            Triple(R.drawable.ic5_list_checks, getString(R.string.cm_t_tasks), ShowDrawerTasksClick(this)),
            Triple(R.drawable.ic5_alarm, getString(R.string.cm_t_schedules), ShowDrawerSchedulesClick(this)),
            Triple(R.drawable.ic5_map_pin, getString(R.string.t_lb_069), ShowDrawerMyPlacesClick(this)),
            Triple(R.drawable.ic5_heart, getString(R.string.m_menu_taste).removePrefix("💛").trim(), ShowDrawerTasteClick(this)),
            Triple(R.drawable.ic5_chat_text, getString(R.string.m_talk), ShowDrawerTalkClick(this)),
            Triple(R.drawable.ic5_globe, getString(R.string.m_tab_browser), ShowDrawerBrowserClick(this)),
            Triple(R.drawable.ic5_eye, getString(R.string.m_watch), ShowDrawerBrowserAutoClick(this)),
            Triple(R.drawable.ic5_robot, getString(R.string.m_auto_mode), ShowDrawerAutoBtnClick(this)),
            Triple(R.drawable.ic5_gear_six, getString(R.string.s_title), ShowDrawerSettingsClick(this)),
        )
        for ((icon, label, go) in entries) {
            box.addView(Ui.hbox(this).apply {
                contentDescription = label
                setPadding(Ui.dp(this@MainActivity, 8), Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 8), Ui.dp(this@MainActivity, 12))
                setOnClickListener { drawer.closeDrawer(GravityCompat.START); go() }
                addView(Ui.icon(this@MainActivity, icon, Ui.c(this@MainActivity, R.color.ink)), Ui.lp(Ui.dp(this@MainActivity, 22), Ui.dp(this@MainActivity, 22)).apply { marginEnd = Ui.dp(this@MainActivity, 14) })
                addView(Ui.text(this@MainActivity, label, 16f, Ui.c(this@MainActivity, R.color.ink)), Ui.lp(0, -2, 1f))
            }, Ui.lp(-1, -2))
        }
        return ScrollView(this).apply { addView(box); setBackgroundColor(Ui.c(this@MainActivity, R.color.sheet)) }
    }

    private fun paintAuto() {
        // Returns quietly until build() has stored the pill.
        val b = autoBtnView as? TextView ?: return
        val on = Prefs.getAutoMode(this)
        b.text = getString(R.string.m_auto_mode) + " · " + getString(if (on) R.string.s_on else R.string.s_off)
        b.background = Ui.round(Ui.c(this, if (on) R.color.brand else R.color.soft), Ui.dp(this, 40))
        b.setTextColor(if (on) Color.WHITE else Ui.c(this, R.color.ink))
    }

    // ── 전역 훅 ──

    private val tabHost = object : Browser.TabHost {
        private val urls = mutableListOf("")
        private var cur = 0
        override fun active(): Int = cur
        override fun add(): Boolean {
            // No tab is added once Browser.MAX_TABS is reached; the caller gets false.
            if (urls.size >= Browser.MAX_TABS) return false
            urls[cur] = webView.url.orEmpty()
            urls.add(""); cur = urls.size - 1
            webView.loadUrl("about:blank")
            return true
        }
        override fun close(index: Int): Boolean {
            // An index out of range is refused, and so is closing the last remaining tab.
            if (index !in urls.indices || urls.size == 1) return false
            urls[cur] = webView.url.orEmpty()
            urls.removeAt(index)
            if (cur >= urls.size || index == cur) { cur = cur.coerceAtMost(urls.size - 1); load() }
            else if (index < cur) cur--
            return true
        }
        // Blank slots are reported as about:blank so callers always see a loadable address.
        override fun list(): List<String> { urls[cur] = webView.url.orEmpty(); return urls.map { it.ifEmpty { "about:blank" } } }
        override fun use(index: Int): Boolean {
            if (index !in urls.indices) return false
            urls[cur] = webView.url.orEmpty(); cur = index; load()
            return true
        }
        private fun load() { webView.loadUrl(urls[cur].ifEmpty { "about:blank" }) }
    }

    private fun hooks() {
        // Every hook set here, except Browser.policy, is set back to null in onDestroy.
        Browser.tabHost = tabHost
        // Showing is asked for when the person must see the page (help, key pages), so it also lifts
        // this run's hiding.
        Browser.onShow = { hideThisRun = false; showBrowser() }
        // A blank status hides the line; while busy the same text also updates the progress row
        // and the notification.
        Browser.onStatus = { s ->
            browserStatus.text = s
            browserStatus.visibility = if (s.isBlank()) View.GONE else View.VISIBLE
            if (busy) paintStatus(s)
            updateBrowserControl()
        }
        Browser.onHelp = { reason -> showHelpBar(getString(R.string.b_br_help, reason)) }
        Browser.onConnect = { name, url -> connectSite(name, url) }
        Browser.isConnected = { name -> isConnected(name) }
        Browser.onConnections = { showConnections() }
        Browser.connectRows = { filter -> connectRows(filter) }
        val app = applicationContext
        // Reads preferences through the application context, so the policy lambda does not hold
        // the activity.
        Browser.policy = { Prefs.getAutoMode(app) to Prefs.getAutoPayLimit(app) }

        // The permission rationale dialog runs on the UI thread; the callback is stored for
        // permLauncher only after OK, while Cancel or dismissing the dialog answers false at once.
        Perms.asker = { perms, why, cb ->
            runOnUiThread {
                AlertDialog.Builder(this)
                    .setMessage(getString(R.string.m_perm_why, Perms.label(this, why)))
                    .setPositiveButton(R.string.m_ok) { _, _ -> permCallback = cb; permLauncher.launch(perms) }
                    .setNegativeButton(R.string.m_cancel) { _, _ -> cb(false) }
                    .setOnCancelListener { cb(false) }
                    .show()
            }
        }
        Perms.assistAsker = { runOnUiThread { runCatching { startActivity(Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)) } } }
        Device.requestLocationOn = { runOnUiThread { runCatching { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) } } }

        // Text arriving from the PC link is sent as if typed, so it queues behind a running
        // command like any other request.
        PcLink.runner = { text -> runOnUiThread { send(text) } }
        // These callbacks can fire from other threads after the screen is gone, so each one posts
        // to the UI thread and checks isDestroyed first.
        PcLink.onChange = { runOnUiThread { if (!isDestroyed) paintStatus() } }
        ShortsAuto.onState = { on -> runOnUiThread { if (!isDestroyed) { if (on) showBrowser(); updateBrowserControl() } } }
        ExaoneSetup.onWait = { s -> runOnUiThread { if (!isDestroyed) { browserStatus.text = s; browserStatus.visibility = View.VISIBLE; paintStatus(s) } } }
        CallLearn.onCard = { m -> runOnUiThread { if (!isDestroyed) { msgs.add(m); save(); render(true) } } }
        FriendHub.onChat = { text -> runOnUiThread { if (!isDestroyed) { msgs.add(Msg("assistant", text)); save(); render(true) } } }
        MiniApps.onShared = { _, _ -> runOnUiThread { if (!isDestroyed) render() } }
        // Posting to list runs the message on the UI thread; saved is true only when the download
        // produced a uri.
        WebDownload.onDone = { d -> list.post(DownloadDoneMessage(d.message, this, d.uri != null, d.name, d.mime)) }
    }

    // ── 실행 인텐트 ──

    private fun handleLaunch(i: Intent?) {
        if (i == null) return
        // 다른 앱이 보낸 인텐트의 부탁·화면 지시는 따르지 않는다.
        if (!Trusted.ok(this, i)) { i.removeExtra("self_update"); return }
        // The whole intent is parked and handled again from setUnlockedAt after the lock is
        // passed.
        if (locking) { pendingLaunch = i; return }
        i.getStringExtra("do_ask")?.takeIf { it.isNotBlank() }?.let { ask ->
            val skill = i.getStringExtra("do_skill")
            // Each extra is removed once acted on, so handling the same Intent object again does
            // not repeat the request; the same pattern holds for every extra below.
            i.removeExtra("do_ask"); i.removeExtra("do_skill")
            val missing = Capability.missing(this, ask)
            // When Capability reports something missing, the request and the reason are added as a
            // finished exchange and no command is started.
            if (missing != null) { msgs.add(Msg("user", ask)); msgs.add(Msg("assistant", missing)); save(); render(true) }
            else send(ask, skill, solo = false)
        }
        // Talk mode is only switched on here, never off, because toggleTalk runs only when it is
        // not already on.
        if (i.getStringExtra("open") == "talk") { i.removeExtra("open"); if (!voiceBot.talkMode) toggleTalk() }
        // Posted so listening starts after the current layout pass.
        if (i.getBooleanExtra("w_voice", false)) { i.removeExtra("w_voice"); list.post(VoiceListenStart(this)) }
        if (i.getBooleanExtra("open_browser", false)) { i.removeExtra("open_browser"); showBrowser() }
        i.getStringExtra(Browser.EXTRA_WEB_URL)?.let { url -> i.removeExtra(Browser.EXTRA_WEB_URL); openInBrowser(url) }
        i.getStringExtra(ChongmuActivity.EXTRA_SHEET)?.let { which ->
            i.removeExtra(ChongmuActivity.EXTRA_SHEET)
            // Unknown sheet names are ignored.
            when (which) {
                "tasks" -> showTasks()
                "schedules" -> showSchedules()
                "memory" -> showMemory()
                "connections" -> showConnections()
                "phone" -> PhonePanel(this).show()
            }
        }
        if (i.getBooleanExtra("open_connections", false)) { i.removeExtra("open_connections"); showConnections() }
        if (i.getBooleanExtra("w_tasks", false)) { i.removeExtra("w_tasks"); showTasks() }
        i.getStringExtra("w_routine")?.let { id ->
            i.removeExtra("w_routine")
            // A routine found by id is sent as a solo request with no skill; an unknown id does
            // nothing.
            Routines.find(this, id)?.let { r -> send(r.optString("prompt"), null, solo = true) }
        }
        i.getStringExtra("idol_open")?.takeIf { it.isNotBlank() }?.let { link -> i.removeExtra("idol_open"); openInBrowser(link) }
        i.getStringExtra("nudge_kind")?.let { kind -> i.removeExtra("nudge_kind"); TasteNudge.accepted(this, kind) }
        // The setup runs on a plain thread; every message it produces, and its final return text,
        // reach the chat through say, which hops to the UI thread and checks isDestroyed.
        if (ExaoneSetup.consumeStart(this, i)) {
            val email = Prefs.getOauthEmail(this)
            Thread {
                val say: (String) -> Unit = { s -> runOnUiThread { if (!isDestroyed) { msgs.add(Msg("assistant", s)); save(); render(true) } } }
                say(ExaoneSetup.run(this, say, email, ExaoneLoginPrompt(this)))
            }.start()
        }
    }

    // ── 보내기 ──

    private fun sendInput() {
        val t = input.text.toString().trim()
        // A blank input is left in the field and nothing is sent.
        if (t.isEmpty()) return
        input.setText("")
        send(t)
    }

    // The CardHost entry point: plain text, no skill, not solo.
    override fun send(text: String) = send(text, null, solo = false)

    /** 사용자 부탁 하나를 받는다. 다른 명령이 돌고 있으면 줄을 세우고, 아니면 바로 시작한다. */
    fun send(text: String, skill: String?, solo: Boolean) {
        val t = text.trim()
        if (t.isEmpty()) return
        // The queue title is the first line cut to 40 characters; "Find a hotel\nnear the station"
        // is titled "Find a hotel".
        val item = WaitingAsk(t, solo, skill, t.lines().first().take(40))
        // While another command runs, the ask is queued and the toast reports the queue size
        // including this new item.
        if (busy) {
            waiting.add(item)
            toast(getString(R.string.m_queued, waiting.snapshot().size))
            render(true)
            return
        }
        start(item, queued = false)
    }

    private fun start(item: WaitingAsk, queued: Boolean) {
        val request = Msg("user", item.message)
        // If waiting.begin refuses the item, nothing is recorded and no command starts.
        if (!waiting.begin(item, queued, request.ts)) return
        msgs.add(request)
        save()
        // The history snapshot is taken after the request is added, so the agent sees it as the
        // last message.
        val history = msgs.toList()
        val agent = Agent(this, store)
        PcLink.claim(this, item.message, request.ts, agent)
        val session = CommandSession(SendCancelCheck(agent))
        // Each run starts with previews hidden only when auto-show is off; showBrowser calls from
        // Browser.onShow can still lift this.
        hideThisRun = !browserAutoShow
        lastStep = null; runStart = request.ts
        agents[item.id] = agent
        // The job is created lazy so it is stored in commands before its body runs; busy is
        // therefore already true for every step of runSend, and the agents entry is removed
        // however the run ends.
        val job = lifecycleScope.launch(start = CoroutineStart.LAZY) {
            try { runSend(agent, item.skill, item.solo, item.message, request, item, session, history) }
            finally { agents.remove(item.id) }
        }
        commands[item.id] = job
        // The work service is started before the job starts, so the service is already running
        // when the first step executes.
        WorkService.start(this)
        job.start()
        updateBrowserControl()
        paintStatus()
        render(true)
    }

    /** 돌고 있는 명령을 그 Agent 째로 멈춘다. */
    private fun stopCommands() {
        // Both the Agent flag and the coroutine Job are cancelled; the maps are not emptied here.
        agents.values.forEach { it.cancel = true }
        commands.values.forEach { it.cancel() }
        // 끝난 실행처럼 도우미 줄을 닫는다.
        helpBar?.let { browserPane.removeView(it) }; helpBar = null
    }

    // The actual run of one request is delegated to SessionRunner, with this activity, the item
    // and its request message.
    fun sendReply(session: CommandSession, agent: Agent, history: List<Msg>, item: WaitingAsk, request: Msg): Reply =
        SessionRunner(session, agent, history, this, item, request)()

    fun startNextWaiting() {
        // Does nothing while a command runs; otherwise the first queued item starts with queued =
        // true.
        if (busy) return
        val next = waiting.snapshot().firstOrNull() ?: return
        start(next, queued = true)
    }

    /** 대답한 요청은 빼고, 앞선 실행에서 멈춘 요청. */
    private fun interrupted(): List<JSONObject> =
        waiting.interrupted(msgs.filter(AnsweredFilter).map(AnsweredRequestTime).toSet())

    // Each row's edit or delete calls again() to rebuild the sheet and redraw() to repaint the
    // chat, so the queue chip's count stays in step.
    fun showWaiting(redraw: () -> Unit) {
        sheet(getString(R.string.queue_list)) { box, again ->
            val rows = waiting.snapshot()
            if (rows.isEmpty()) box.addView(Ui.text(this, getString(R.string.m_waiting_empty), 15f, Ui.c(this, R.color.sub)))
            rows.forEach { w ->
                box.addView(itemRow(w.message, listOf(
                    getString(R.string.m_edit) to {
                        // An edit that is blank after trimming leaves the queued text unchanged.
                        askLine(getString(R.string.queue_edit), null, w.message) { t -> if (t.isNotBlank()) waiting.edit(w.id, t); again(); redraw() }
                    },
                    getString(R.string.s_delete) to { waiting.remove(w.id); again(); redraw() },
                )), Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 8) })
            }
            if (rows.isNotEmpty()) box.addView(Ui.pill(this, getString(R.string.m_clear_all), Ui.c(this, R.color.card), Ui.c(this, R.color.sub)) {
                waiting.clear(); again(); redraw()
            }, Ui.lp(-1, Ui.dp(this, 48)).apply { topMargin = Ui.dp(this@MainActivity, 14) })
        }
    }

    fun showInterrupted(list: List<JSONObject>, redraw: () -> Unit) {
        sheet(getString(R.string.m_interrupted_title)) { box, again ->
            val left = list.filter { o -> interrupted().any { it.optString("id") == o.optString("id") } }
            if (left.isEmpty()) box.addView(Ui.text(this, getString(R.string.m_interrupted_empty), 15f, Ui.c(this, R.color.sub)))
            left.forEach { o ->
                val text = o.optString("text")
                val step = o.optString("step")
                box.addView(itemRow(if (step.isBlank()) text else "$text\n· $step", listOf(
                    getString(R.string.mt_retry) to {
                        waiting.dismissInterrupted(listOf(o.optString("id")))
                        // Retry dismisses the record first and then sends the text as a new
                        // request, which queues if a command is running.
                        sheetDialog?.dismiss(); redraw(); send(text)
                    },
                    getString(R.string.s_delete) to { waiting.dismissInterrupted(listOf(o.optString("id"))); again(); redraw() },
                )), Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 8) })
            }
            if (left.isNotEmpty()) box.addView(Ui.pill(this, getString(R.string.m_clear_all), Ui.c(this, R.color.card), Ui.c(this, R.color.sub)) {
                waiting.dismissInterrupted(left.map { it.optString("id") }); sheetDialog?.dismiss(); redraw()
            }, Ui.lp(-1, Ui.dp(this, 48)).apply { topMargin = Ui.dp(this@MainActivity, 14) })
        }
    }

    // ── 대화 그리기 ──

    override fun refresh() = render()
    // takeUp runs first so messages that workers wrote to the Store are merged in and not
    // overwritten by this write.
    override fun save() { takeUp(); store.saveMessages(msgs) }

    /** 화면이 열린 동안 작업들이 Store에 남긴 메시지를 받아 온다(저장이 덮어쓰지 않게). */
    private fun takeUp() {
        val have = msgs.map { it.ts to it.text }.toSet()
        val new = store.messages().filter { (it.ts to it.text) !in have }
        if (new.isNotEmpty()) { msgs.addAll(new); msgs.sortBy { it.ts } }
    }

    fun render(scrollEnd: Boolean = false) {
        // Returns quietly before build(), as after the onboarding redirect.
        if (!::list.isInitialized) return
        list.removeAllViews()
        if (msgs.isEmpty()) list.addView(greeting(), Ui.lp(-1, -2))
        // Older messages stay in the store; the screen draws the latest ones.
        msgs.takeLast(MAX_DRAWN).forEach { m -> drawMsg(m) }
        drawQueue()
        paintStatus()
        // Posted so scrolling happens after the new views are laid out; scrolling right away would
        // stop short of the real bottom.
        if (scrollEnd) scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    private fun greeting(): View = Ui.vbox(this).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(0, Ui.dp(this@MainActivity, 40), 0, Ui.dp(this@MainActivity, 20))
        addView(DotFace(this@MainActivity), Ui.lp(Ui.dp(this@MainActivity, 72), Ui.dp(this@MainActivity, 72)).apply { bottomMargin = Ui.dp(this@MainActivity, 14) })
        addView(Ui.text(this@MainActivity, getString(R.string.m_hello, Prefs.getAgentName(this@MainActivity)), 18f, Ui.c(this@MainActivity, R.color.ink), true).apply { gravity = Gravity.CENTER })
        addView(Ui.iconBtn(this@MainActivity, R.drawable.ic5_microphone, getString(R.string.m_voice), Ui.c(this@MainActivity, R.color.brand), Color.WHITE, 16) {
            VoiceListenStart(this@MainActivity)()
        }, Ui.lp(Ui.dp(this@MainActivity, 64), Ui.dp(this@MainActivity, 64)).apply { topMargin = Ui.dp(this@MainActivity, 18) })
        // Quick asks: the user's last few requests, tapped to send again.
        val recent = msgs.filter { it.role == "user" }.map(RecentMessageText).filter { it.isNotBlank() }.distinct().takeLast(4)
        if (recent.isNotEmpty()) {
            val row = Ui.hbox(this@MainActivity)
            recent.forEach { t ->
                row.addView(Ui.pill(this@MainActivity, t.take(24), Ui.c(this@MainActivity, R.color.card), Ui.c(this@MainActivity, R.color.ink), WrapChipClick(::send, t))
                    .apply { textSize = 13f }, Ui.lp(-2, -2).apply { marginEnd = Ui.dp(this@MainActivity, 6) })
            }
            addView(flow(row), Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 18) })
        }
    }

    private fun drawMsg(m: Msg) {
        val mine = m.role == "user"
        if (m.text.isNotBlank()) {
            // The user's own text is shown as typed; assistant text passes through plain() to drop
            // markdown markers.
            val bubble = Ui.text(this, if (mine) m.text else plain(m.text), 16f, Ui.c(this, R.color.ink)).apply {
                setTextIsSelectable(true)
                background = Ui.round(Ui.c(this@MainActivity, if (mine) R.color.me else R.color.card), Ui.dp(this@MainActivity, 18))
                setPadding(Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 10))
            }
            list.addView(bubble, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = if (mine) Gravity.END else Gravity.START
                topMargin = Ui.dp(this@MainActivity, 10)
                if (mine) marginStart = Ui.dp(this@MainActivity, 48) else marginEnd = Ui.dp(this@MainActivity, 24)
            })
        }
        // User messages never get step, replay or action rows.
        if (mine) return
        // 처리 과정·작업 기록은 접힌 한 줄로 붙인다.
        val extras = Ui.hbox(this)
        if (m.steps.isNotBlank()) {
            extras.addView(Ui.text(this, "⋯ " + getString(R.string.m_process), 12f, Ui.c(this, R.color.sub)).apply {
                setPadding(Ui.dp(this@MainActivity, 6), Ui.dp(this@MainActivity, 4), Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 4))
                setOnClickListener { AlertDialog.Builder(this@MainActivity).setTitle(R.string.m_process).setMessage(m.steps.trim()).setPositiveButton(R.string.m_ok, null).show() }
            })
        }
        if (m.replay.isNotBlank()) {
            extras.addView(Ui.text(this, "▶ " + getString(R.string.m_replay), 12f, Ui.c(this, R.color.sub)).apply {
                setPadding(Ui.dp(this@MainActivity, 6), Ui.dp(this@MainActivity, 4), Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 4))
                setOnClickListener { showReplay(m.replay) }
            })
        }
        if (extras.childCount > 0) list.addView(extras, Ui.lp(-2, -2))
        // Actions that are not objects are skipped; a renderer that throws is treated like no
        // view, so one bad card does not stop the rest of the message from drawing.
        for (i in 0 until m.actions.length()) {
            val a = m.actions.optJSONObject(i) ?: continue
            // A type with neither a renderer nor an action (Actions gives it no icon of its own) is not drawn.
            val v = try {
                // Lookup order: the type's renderer; else, when Actions gives the action its own
                // icon, the generic action card.
                renderers[a.optString("type")]?.render(a) ?: if (Actions.icon(a) == "✨") null else actionCard(a)
            } catch (e: Exception) { null } ?: continue
            list.addView(v, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 8) })
        }
    }

    /** 렌더러가 없는 액션 — 제목, 내용, 실행·취소 버튼(손으로 누르는 실행). */
    private fun actionCard(a: JSONObject): View {
        val box = Ui.vbox(this).apply {
            background = Ui.round(Ui.c(this@MainActivity, R.color.card), Ui.dp(this@MainActivity, 20))
            setPadding(Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 12))
        }
        val head = Ui.hbox(this)
        val image = Actions.image(a)
        if (image != 0) head.addView(img(image), Ui.lp(Ui.dp(this, 28), Ui.dp(this, 28)).apply { marginEnd = Ui.dp(this@MainActivity, 10) })
        else head.addView(Ui.text(this, Actions.icon(a), 20f), Ui.lp(-2, -2).apply { marginEnd = Ui.dp(this@MainActivity, 10) })
        head.addView(Ui.text(this, Actions.title(a, this), 15f, Ui.c(this, R.color.ink), true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }, Ui.lp(0, -2, 1f))
        box.addView(head)
        Actions.detail(a, this).takeIf { it.isNotBlank() }?.let {
            box.addView(Ui.text(this, it, 13f, Ui.c(this, R.color.sub)).apply { maxLines = 6; ellipsize = TextUtils.TruncateAt.END },
                Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 4) })
        }
        // "done" shows the result and "cancel" a cancelled note; any other status, including none,
        // shows the run and cancel buttons.
        when (a.optString("status")) {
            "done" -> {
                box.addView(Ui.text(this, "✔ " + a.optString("result"), 13f, Ui.c(this, R.color.ok), true), Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 6) })
                // A running SMS conversation opens its thread from the finished card.
                if (a.optString("type") == "sms_chat") box.setOnClickListener { showSmsThread(a.optString("number")) }
            }
            "cancel" -> box.addView(Ui.text(this, getString(R.string.m_action_cancelled), 13f, Ui.c(this, R.color.sub)), Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 6) })
            else -> box.addView(Ui.hbox(this).apply {
                addView(Ui.pill(this@MainActivity, Actions.buttonLabel(a, this@MainActivity), Ui.c(this@MainActivity, R.color.brand), Color.WHITE, ActionCardRunClick(a, this@MainActivity))
                    .apply { textSize = 14f; minHeight = Ui.dp(this@MainActivity, 38) }, Ui.lp(-2, -2))
                addView(Ui.pill(this@MainActivity, getString(R.string.m_cancel), Ui.c(this@MainActivity, R.color.bg), Ui.c(this@MainActivity, R.color.sub), ActionCardCancelClick(a, this@MainActivity))
                    .apply { textSize = 14f; minHeight = Ui.dp(this@MainActivity, 38) }, Ui.lp(-2, -2).apply { marginStart = Ui.dp(this@MainActivity, 8) })
            }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 8) })
        }
        return box
    }

    /** 줄 선 요청과 멈춘 요청을 목록 끝에 한 줄로 보인다. */
    private fun drawQueue() {
        // Draws nothing when both the queue and the interrupted list are empty.
        val queued = waiting.snapshot()
        val stopped = interrupted()
        if (queued.isEmpty() && stopped.isEmpty()) return
        val row = Ui.hbox(this)
        val redraw = { render() }
        // While recoveryPending, the chip opens QueueDialogClick so the person decides about
        // requests from an earlier process; otherwise it opens the editable waiting sheet.
        if (queued.isNotEmpty()) row.addView(Ui.pill(this, getString(R.string.m_queue_n, queued.size), Ui.c(this, R.color.soft), Ui.c(this, R.color.ink),
            if (recoveryPending) QueueDialogClick(this, redraw) else { _: View -> showWaiting(redraw) }).apply { textSize = 13f },
            Ui.lp(-2, -2).apply { marginEnd = Ui.dp(this@MainActivity, 6) })
        if (stopped.isNotEmpty()) row.addView(Ui.pill(this, getString(R.string.m_interrupted, stopped.size), Ui.c(this, R.color.soft), Ui.c(this, R.color.ink),
            ShowInterruptedClick(this, stopped, redraw)).apply { textSize = 13f }, Ui.lp(-2, -2))
        list.addView(flow(row), Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 12) })
    }

    /** 마크다운 표시(굵게·제목·코드·링크)를 걷어 낸 글. */
    fun plain(s: String): String = s
        .replace(Regex("\\[([^\\]]+)]\\((https?://[^)]+)\\)"), "$1 ($2)")
        .replace(Regex("(?m)^#{1,6}\\s*"), "")
        .replace(Regex("(?m)^\\s*[-*]\\s+"), "• ")
        .replace("**", "").replace("__", "").replace("`", "")

    /** 칩 한 줄을 가로로 밀어 보는 줄로 감싼다. */
    fun flow(row: LinearLayout): View = HorizontalScrollView(this).apply {
        // Chip rows scroll sideways instead of wrapping.
        isHorizontalScrollBarEnabled = false
        addView(row)
    }

    override fun img(res: Int): ImageView = ImageView(this).apply {
        setImageResource(res); scaleType = ImageView.ScaleType.FIT_CENTER
    }

    /** 스킬로 저장할 만한 실행이면 저장 카드를, 아니면 null. */
    fun skillCard(text: String, reply: Reply, tools: List<String>): JSONObject? {
        // A reply that already offers a skill, or a run of fewer than two tools, gets no card.
        if ((0 until reply.actions.length()).any { reply.actions.optJSONObject(it)?.optString("type") == "skill_save" }) return null
        if (tools.filter { it != "more_tools" }.distinct().size < 2 || reply.steps.size < 2) return null
        // The skill name is the first line of the request, cut to 40 characters; an empty name or
        // one already saved as a skill gets no card.
        val name = text.lines().first().trim().take(40)
        if (name.isEmpty() || Skills.byName(this, name) != null) return null
        val steps = "부탁: ${text.take(200)}\n" + reply.steps.joinToString("\n")
        // Steps holding personal values are not offered for saving.
        if (Skills.privacyIssue(steps) != null) return null
        // Texts are capped: description and ask at 200 characters, steps at 4000.
        return JSONObject().put("type", "skill_save").put("name", name).put("desc", reply.say.take(200))
            .put("steps", steps.take(4000)).put("ask", text.take(200))
    }

    private fun showReplay(id: String) {
        // An empty recording opens no dialog.
        val steps = Recorder.load(this, id)
        if (steps.length() == 0) return
        // The index is shared by the previous and next handlers and showReplayStep, and starts at
        // the first step (0).
        val index = Ref.IntRef()
        val icon = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER; adjustViewBounds = true }
        val head = Ui.text(this, "", 15f, Ui.c(this, R.color.ink), true)
        val sub = Ui.text(this, "", 12f, Ui.c(this, R.color.sub)).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.MIDDLE }
        val box = Ui.vbox(this).apply {
            setPadding(Ui.dp(this@MainActivity, 16), Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 16), 0)
            addView(icon, Ui.lp(-1, Ui.dp(this@MainActivity, 360)))
            addView(head, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 8) })
            addView(sub, Ui.lp(-1, -2))
            addView(Ui.hbox(this@MainActivity).apply {
                addView(Ui.pill(this@MainActivity, getString(R.string.m_prev), Ui.c(this@MainActivity, R.color.soft), Ui.c(this@MainActivity, R.color.ink),
                    ReplayPrevious(index, steps, head, sub, icon, this@MainActivity)), Ui.lp(0, -2, 1f).apply { marginEnd = Ui.dp(this@MainActivity, 6) })
                addView(Ui.pill(this@MainActivity, getString(R.string.m_next), Ui.c(this@MainActivity, R.color.soft), Ui.c(this@MainActivity, R.color.ink),
                    ReplayNext(index, steps, head, sub, icon, this@MainActivity)), Ui.lp(0, -2, 1f))
            }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 10) })
        }
        // The first step is painted before the dialog is shown.
        showReplayStep(steps, index, head, sub, icon, this)
        AlertDialog.Builder(this).setTitle(R.string.m_replay).setView(box).setPositiveButton(R.string.m_close, null).show()
    }

    // ── 진행 상태 ──

    fun paintStatus(step: String? = null) {
        if (!::statusRow.isInitialized) return
        if (step != null) lastStep = step
        // 일하는 중 알림과 김치총무에도 이 단계를 알린다.
        if (step != null && busy) WorkNotice.show(this, step, (System.currentTimeMillis() - runStart) / 1000)
        // When idle the remembered step and the expanded state are cleared, so the next run starts
        // on the generic working text.
        if (!busy) { lastStep = null; expandedCommand = null }
        statusRow.visibility = if (busy) View.VISIBLE else View.GONE
        statusText.text = lastStep ?: getString(R.string.m_working)
        // Expanded shows up to 6 lines of the step text, otherwise one.
        statusText.maxLines = if (expandedCommand != null) 6 else 1
    }

    // ── 목소리 ──

    private fun voiceState(s: String) {
        if (!::micBtn.isInitialized) return
        val on = s == "listening" || s.startsWith("partial:")
        // The mic stays tinted in the brand color during talk mode even when not listening.
        micBtn.imageTintList = android.content.res.ColorStateList.valueOf(Ui.c(this, if (on || voiceBot.talkMode) R.color.brand else R.color.ink))
        when {
            s.startsWith("partial:") -> { input.setText(s.removePrefix("partial:")); heardShown = true }
            s == "listening" -> input.hint = getString(R.string.m_listening)
            s == "idle" -> {
                input.hint = getString(R.string.m_hint, Prefs.getAgentName(this))
                // Only text the recognizer put there is cleared; typed text stays.
                if (heardShown) { heardShown = false; input.setText("") }
            }
            s == "noperm" -> micLauncher.launch(Manifest.permission.RECORD_AUDIO)
            s == "unavailable" -> toast(getString(R.string.m_voice_unavailable))
        }
    }

    fun toggleTalk() {
        // Only flips the mode and announces it with a toast.
        voiceBot.talkMode = !voiceBot.talkMode
        toast(getString(if (voiceBot.talkMode) R.string.m_talk_on else R.string.m_talk_off))
    }

    // ── 브라우저 창 ──

    fun showBrowser() {
        // Safe to call before build(), when it does nothing.
        if (!::browserPane.isInitialized) return
        if (browserPane.visibility != View.VISIBLE) browserPane.visibility = View.VISIBLE
        browserTabPaint?.invoke(true)
        updateBrowserControl()
    }

    // Returns true when this call opened the pane; closing also clears agentOpenedPreview, so
    // finishToolPreview will not touch the pane afterwards.
    fun toggleBrowser(): Boolean {
        val open = browserPane.visibility != View.VISIBLE
        if (open) showBrowser()
        else {
            browserPane.visibility = View.GONE
            agentOpenedPreview = false
            browserTabPaint?.invoke(false)
        }
        return open
    }

    fun setBrowserMini(b: Boolean) {
        // The params are recomputed, so the change takes effect on the next layout.
        browserMini = b
        browserPane.layoutParams = paneParams()
    }

    fun setBrowserTabPaint(p: (Boolean) -> Unit) { browserTabPaint = p }

    /** 에이전트가 브라우저를 쥐고 있는 동안에는 사람 손이 웹뷰에 닿지 않게 한다. */
    fun updateBrowserControl() {
        // A finished run hands the view back.
        if (!busy && Browser.userHold) Browser.hold(false)
        // Example: busy, no hold, no input session, no help bar gives true; a help bar or a
        // pending input session turns it false.
        agentControlsBrowser = busy && !Browser.userHold && inputSession == null && helpBar == null
        // The status line is hidden only when idle and no help bar is waiting.
        if (!busy && helpBar == null) browserStatus.visibility = View.GONE
        if (::takeOver.isInitialized) {
            takeOver.visibility = if (busy && helpBar == null) View.VISIBLE else View.GONE
            takeOver.text = getString(if (Browser.userHold) R.string.m_give_back else R.string.m_take_over)
        }
    }

    /** 도구가 처음 화면을 만질 때 작은 창으로 보여 준다(이번 실행에서 숨기기로 했으면 빼고). */
    fun showToolPreview() {
        // Does nothing when this run hides previews, auto-show is off, or the pane is already
        // open.
        if (hideThisRun || !browserAutoShow || browserPane.visibility == View.VISIBLE) return
        agentOpenedPreview = true
        setBrowserMini(true)
        showBrowser()
    }

    /** 미리보기로 연 창이면 실행이 끝날 때 닫는다. */
    fun finishToolPreview() {
        // A help bar keeps the preview open, since the person still has to act in it.
        if (agentOpenedPreview && helpBar == null) {
            browserPane.visibility = View.GONE
            browserTabPaint?.invoke(false)
            setBrowserMini(false)
        }
        agentOpenedPreview = false
        updateBrowserControl()
    }

    /** 사용자가 직접 해야 할 단계 — 이어서 할지 그만할지 고르는 줄을 브라우저 창 위에 띄운다. */
    fun showHelpBar(text: String) {
        // Any earlier help bar is replaced, so at most one is shown.
        helpBar?.let { browserPane.removeView(it) }
        val bar = Ui.vbox(this).apply {
            background = Ui.round(Ui.c(this@MainActivity, R.color.soft), Ui.dp(this@MainActivity, 14))
            setPadding(Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 10))
        }
        bar.addView(Ui.text(this, text, 14f, Ui.c(this, R.color.ink), true))
        // Both buttons end here: the bar is removed, Browser is told whether to go on, and the
        // input session is released only when no command is running.
        fun done(go: Boolean) {
            helpBar?.let { browserPane.removeView(it) }
            helpBar = null
            Browser.helpDone(go)
            // A handed-over session is given back once the person is finished.
            inputSession?.let { s -> if (commands.isEmpty()) s.release() }
            inputSession = null
            // Stopping also closes the preview pane that the agent opened.
            if (!go) finishToolPreview()
            updateBrowserControl()
        }
        bar.addView(Ui.hbox(this).apply {
            addView(Ui.pill(this@MainActivity, getString(R.string.m_help_go), Ui.c(this@MainActivity, R.color.brand), Color.WHITE) { done(true) }
                .apply { textSize = 14f; minHeight = Ui.dp(this@MainActivity, 38) }, Ui.lp(0, -2, 1f).apply { marginEnd = Ui.dp(this@MainActivity, 6) })
            addView(Ui.pill(this@MainActivity, getString(R.string.m_help_stop), Ui.c(this@MainActivity, R.color.card), Ui.c(this@MainActivity, R.color.ink)) { done(false) }
                .apply { textSize = 14f; minHeight = Ui.dp(this@MainActivity, 38) }, Ui.lp(0, -2, 1f))
        }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 8) })
        helpBar = bar
        // Index 1 places the bar under the toolbar and above the status line.
        browserPane.addView(bar, 1, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@MainActivity, 4) })
        // Full size gives the person room to act in the page.
        setBrowserMini(false)
        showBrowser()
    }

    override fun openInBrowser(url: String) {
        // Only http and https are loaded; any other scheme, or a string without one, is ignored.
        if (Uri.parse(url).scheme !in setOf("http", "https")) return
        showBrowser()
        setBrowserMini(false)
        webView.loadUrl(url)
    }

    override fun openUrl(u: String) {
        // An outside app is tried first; when startActivity throws, the link opens in the in-app
        // pane instead, which still applies the http(s) check.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u))) }.onFailure { openInBrowser(u) }
    }

    /** 결제 화면의 입력판이 뜨면 창을 크게 하고 대화 입력줄을 비켜 준다. */
    fun paymentInputVisible(visible: Boolean) {
        // The chat input row hides while the payment keypad is up and comes back when it goes
        // away.
        inputRow.visibility = if (visible) View.GONE else View.VISIBLE
        if (visible) { setBrowserMini(false); showBrowser() }
    }

    /** 주문할 상품 페이지를 브라우저 창에 연다. */
    fun loadPreview(path: String) {
        // Loads the path as given and leaves the pane's mini or full size as it is.
        showBrowser()
        webView.loadUrl(path)
    }

    // ── 사이트 연결 ──

    private val connected get() = getSharedPreferences("kimchi_prefs", MODE_PRIVATE).getStringSet("connected", emptySet())!!

    private fun isConnected(name: String): Boolean {
        // A site is matched by its raw name or its label; notification sites count as connected
        // when messenger notification access is on, and an unknown name is looked up in the set
        // directly.
        val site = SITES.firstOrNull { it.name == name || siteLabel(it) == name }
        if (site?.notif == true) return Messengers.enabled(this)
        return (site?.name ?: name) in connected
    }

    private fun markConnected(site: Site) {
        // Also records connected_last, which connectRows answers for the "@last" filter.
        getSharedPreferences("kimchi_prefs", MODE_PRIVATE).edit().putStringSet("connected", connected + site.name).putString("connected_last", site.name).apply()
        toast(getString(R.string.m_connected_toast, siteShort(site)))
    }

    /** 로그인 화면을 열고 결과 한 줄을 돌려준다(에이전트에게 가는 말). */
    private fun connectSite(name: String, url: String): String {
        // GoogleWorkspace names go to authorization and a 7-day read instead of a login page.
        GoogleWorkspace.named(name)?.let { service -> readWorkspace(service, "", 7); return "${service.label} 승인 창을 열었음" }
        // An unknown name becomes an ad hoc site with its name cut to 40 characters and the given
        // url.
        val site = SITES.firstOrNull { it.name == name || siteLabel(it) == name || siteShort(it) == name } ?: Site(name.take(40), url)
        getSharedPreferences("kimchi_prefs", MODE_PRIVATE).edit().putString("connected_last", site.name).apply()
        if (site.notif) { Messengers.openSettings(this); return "알림 접근 설정을 열었음" }
        val target = url.ifBlank { site.url }
        // Any target that is not https, including an empty one, is not opened; the agent gets a
        // message saying so.
        if (!target.startsWith("https://")) return "로그인 주소를 몰라 열지 못했음"
        sheetDialog?.dismiss()
        // The address actually loaded is kept, so pageDone compares pages against it.
        connecting = site.copy(url = target)
        setBrowserMini(false)
        showBrowser()
        webView.loadUrl(target)
        return "${siteShort(site)} 로그인 화면을 열었음"
    }

    /** 로그인 화면을 지나 다른 화면이 열리면 연결된 것으로 본다. */
    private fun pageDone(url: String) {
        // Does nothing unless a login is in progress. Example: the login url itself, a page
        // matching LoginKeep.LOGIN_PAGE, or any non-https page leaves the login open; the first
        // other https page marks the site connected and opens the next queued site.
        val site = connecting ?: return
        if (url == site.url || LoginKeep.LOGIN_PAGE.containsMatchIn(url) || !url.startsWith("https://")) return
        connecting = null
        markConnected(site)
        loginQueue.removeFirstOrNull()?.let { next -> connectSite(next.name, next.url) }
    }

    fun startLoginQueue() {
        loginQueue.clear()
        // Skips notification sites, sites without a login url and those already connected; the
        // first is opened now and the rest follow through pageDone.
        loginQueue.addAll(SITES.filter { !it.notif && it.url.isNotEmpty() && it.name !in connected })
        loginQueue.removeFirstOrNull()?.let { connectSite(it.name, it.url) }
    }

    private fun connectRows(filter: String): JSONArray {
        val rows = JSONArray()
        val last = getSharedPreferences("kimchi_prefs", MODE_PRIVATE).getString("connected_last", "").orEmpty()
        // "@last" gives the last site, or a bare entry with an empty url when that name is no
        // longer in SITES; an empty filter gives all sites plus GoogleWorkspace rows; any other
        // filter is a case-insensitive substring match on name, label or url, so "login" matches
        // every site whose url contains it.
        val sites = when (filter) {
            "@last" -> SITES.filter { it.name == last }.ifEmpty { if (last.isEmpty()) emptyList() else listOf(Site(last, "")) }
            "" -> SITES
            else -> SITES.filter { listOf(it.name, siteLabel(it), it.url).any { s -> s.contains(filter, true) } }
        }
        sites.forEach { s -> rows.put(JSONObject().put("name", s.name).put("label", siteLabel(s)).put("url", s.url).put("icon", s.icon)) }
        // Google services read their data from the same card.
        if (filter == "") GoogleWorkspace.entries.forEach { w ->
            rows.put(JSONObject().put("name", w.label).put("label", w.label).put("url", "").put("icon", "🔗")
                .put("read", JSONObject().put("query", "").put("days", 7)))
        }
        return rows
    }

    // SiteLabels maps raw names to string resources; names missing from it show as they are.
    fun siteLabel(s: Site): String = SiteLabels()[s.name]?.let { getString(it) } ?: s.name

    // The text before " (" and trimmed: "Name (detail)" gives "Name".
    fun siteShort(s: Site): String = siteLabel(s).substringBefore(" (").trim()

    fun showConnections() {
        // GoogleWorkspace rows come before the site rows; the text watcher filters the prebuilt
        // site rows and the empty-result line without rebuilding the sheet.
        sheet(getString(R.string.m_conn_title)) { box, redraw ->
            val search = EditText(this).apply {
                hint = getString(R.string.m_conn_search)
                textSize = 15f
                background = Ui.round(Ui.c(this@MainActivity, R.color.card), Ui.dp(this@MainActivity, 16))
                setPadding(Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 10))
            }
            box.addView(search, Ui.lp(-1, -2))
            val empty = Ui.text(this, "", 15f, Ui.c(this, R.color.brand), true).apply {
                visibility = View.GONE
                setPadding(Ui.dp(this@MainActivity, 6), Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 6), Ui.dp(this@MainActivity, 12))
                setOnClickListener(ShowConnectionsEmptyClick(search, this@MainActivity))
            }
            box.addView(empty, Ui.lp(-1, -2))
            val chips = Ui.hbox(this)
            chips.addView(Ui.pill(this, getString(R.string.m_conn_all_login), Ui.c(this, R.color.brand), Color.WHITE, ShowConnectionsLoginClick(this))
                .apply { textSize = 13f }, Ui.lp(-2, -2).apply { marginEnd = Ui.dp(this@MainActivity, 6) })
            chips.addView(Ui.pill(this, getString(R.string.m_conn_drive), Ui.c(this, R.color.soft), Ui.c(this, R.color.ink), ShowConnectionsDriveClick(this))
                .apply { textSize = 13f }, Ui.lp(-2, -2).apply { marginEnd = Ui.dp(this@MainActivity, 6) })
            chips.addView(Ui.pill(this, getString(R.string.cm_t_friends), Ui.c(this, R.color.soft), Ui.c(this, R.color.ink), ShowConnectionsFriendsClick(this))
                .apply { textSize = 13f }, Ui.lp(-2, -2))
            box.addView(flow(chips), Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 10) })
            // Google services first, then the sites.
            GoogleWorkspace.entries.forEach { w ->
                box.addView(connRow("🔗", w.label, w.linked(this), WorkspaceChipClick(this) { readWorkspace(w, "", 7) }),
                    Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 6) })
            }
            val rows = SITES.map { s ->
                s to connRow(s.icon, siteLabel(s), isConnected(s.name)) { connectSite(s.name, s.url); redraw() }
            }
            rows.forEach { (_, v) -> box.addView(v, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 6) }) }
            search.addTextChangedListener(ShowConnectionsTextWatcher(rows, empty, this))
        }
    }

    // The right-hand text shows connected or connect, in the ok or brand color to match.
    private fun connRow(icon: String, label: String, on: Boolean, go: (View) -> Unit): View = Ui.hbox(this).apply {
        background = Ui.round(Ui.c(this@MainActivity, R.color.card), Ui.dp(this@MainActivity, 16))
        setPadding(Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 12))
        contentDescription = label
        setOnClickListener(go)
        addView(Ui.text(this@MainActivity, icon, 18f), Ui.lp(Ui.dp(this@MainActivity, 32), -2))
        addView(Ui.text(this@MainActivity, label, 15f, Ui.c(this@MainActivity, R.color.ink), true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, Ui.lp(0, -2, 1f))
        addView(Ui.text(this@MainActivity, getString(if (on) R.string.m_on else R.string.m_conn_do), 14f, Ui.c(this@MainActivity, if (on) R.color.ok else R.color.brand), true))
    }

    fun showFriends() = FriendsActivity.open(this)

    // ── 구글 워크스페이스 ──

    /** 서비스 승인을 받아 토큰을 넘긴다. 사용자 동의가 필요하면 동의 화면을 띄운다. */
    private fun authorizeWorkspace(service: GoogleWorkspace, then: (String) -> Unit) {
        // Three outcomes: consent needed, so the pending intent is launched and authLauncher
        // finishes the work; a token with all scopes, so the service is marked linked and then
        // runs now; anything else, including a thrown call, shows the connect-first toast.
        runCatching {
            Identity.getAuthorizationClient(this).authorize(service.request())
                .addOnSuccessListener(this) { r ->
                    val pi = r.pendingIntent
                    val token = r.accessToken
                    if (r.hasResolution() && pi != null) {
                        authThen = then; authService = service
                        authLauncher.launch(IntentSenderRequest.Builder(pi.intentSender).build())
                    } else if (!token.isNullOrBlank() && service.hasScopes(r.grantedScopes)) {
                        service.setLinked(this, true); then(token)
                    } else toast(getString(R.string.workspace_connect_first, service.label))
                }
                .addOnFailureListener(this) { toast(getString(R.string.workspace_connect_first, service.label)) }
        }.onFailure { toast(getString(R.string.workspace_connect_first, service.label)) }
    }

    override fun readWorkspace(service: GoogleWorkspace, query: String, days: Int) {
        // Closes the current sheet before authorization, since the result opens a new one.
        sheetDialog?.dismiss()
        authorizeWorkspace(service) { token -> showWorkspaceData(siteOf(service), query, days, token) }
    }

    private fun siteOf(service: GoogleWorkspace): Site =
        SITES.firstOrNull { GoogleWorkspace.named(it.name) == service } ?: Site(service.label, "")

    fun showWorkspaceData(site: Site, query: String, days: Int, token: String? = null) {
        val service = GoogleWorkspace.named(site.name)
        // A linked service reads with a fresh grant; an unlinked one shows only its connect chip.
        if (service != null && token == null && service.linked(this)) {
            authorizeWorkspace(service) { t -> showWorkspaceData(site, query, days, t) }
            return
        }
        lifecycleScope.launch {
            var failed = false
            // An unlinked service without a token skips the read (result stays null); any failure
            // of the read becomes a failure text and sets failed, which adds the retry pill below.
            val result = if (service != null && token == null) null else withContext(Dispatchers.IO) {
                runCatching { WorkspaceReadAction(site, this@MainActivity, query, days, token.orEmpty())() }
                    .getOrElse { failed = true; getString(R.string.workspace_read_failed, siteShort(site)) }
            }
            // The IO call may outlast the screen, so nothing is drawn once it is finishing or
            // destroyed.
            if (isFinishing || isDestroyed) return@launch
            sheet(siteShort(site)) { box, redraw ->
                WorkspaceSectionBuilder(this@MainActivity, service, query, result, days, site)(box, redraw)
                if (failed && service != null) box.addView(Ui.pill(this@MainActivity, getString(R.string.mt_retry), Ui.c(this@MainActivity, R.color.soft), Ui.c(this@MainActivity, R.color.ink),
                    WorkspaceChipClick(this@MainActivity, WorkspaceRetryAction(this@MainActivity, service, query, days))), Ui.lp(-1, Ui.dp(this@MainActivity, 44)).apply { topMargin = Ui.dp(this@MainActivity, 10) })
            }
        }
    }

    fun showGoogleFiles(service: GoogleWorkspace, query: String, token: String?, view: GoogleWorkspace.FileView) {
        // A null token first runs authorization and then calls this again with the granted token.
        if (token == null) { authorizeWorkspace(service) { t -> showGoogleFiles(service, query, t, view) }; return }
        lifecycleScope.launch {
            val files = withContext(Dispatchers.IO) { loadGoogleFiles(service, this@MainActivity, query, token, view) }
            if (isFinishing || isDestroyed) return@launch
            // A failed load shows a toast instead of a sheet.
            files.onSuccess { found -> sheet(service.label, GoogleFilesBuilder(this@MainActivity, query, service, found, view)) }
                .onFailure { toast(getString(R.string.workspace_read_failed, service.label)) }
        }
    }

    fun openGoogleFile(link: String) = openUrl(link)

    fun createGoogleDocument(title: String) {
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { createGoogleDocumentResult(title) }
            if (isFinishing || isDestroyed) return@launch
            val url = r.getOrNull()
            // Without a url to open, a read-failed toast names the docs service.
            if (url != null) openGoogleFile(url) else toast(getString(R.string.workspace_read_failed, GoogleWorkspace.DOCS.label))
        }
    }

    /** 문서 끝에 붙일 글을 묻고 덧붙인다. */
    fun appendGoogleParagraph(file: GoogleWorkspace.DriveFile) {
        // Input that is blank after trimming is dropped; otherwise the text is appended through
        // the other appendGoogleParagraph, which takes the text and runs in a coroutine.
        askLine(file.name, getString(R.string.workspace_append)) { text ->
            if (text.isNotBlank()) lifecycleScope.launch { appendGoogleParagraph(file, text) }
        }
    }

    fun openDriveFilePicker() = showGoogleFiles(GoogleWorkspace.DRIVE, "", null, GoogleWorkspace.FileView.RECENT)

    fun openCalendarEditor() {
        sheetDialog?.dismiss()
        // Opens the system calendar's new-event screen; a toast says so when no app handles it.
        runCatching { startActivity(Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)) }
            .onFailure { toast(getString(R.string.b_ac_no_app)) }
    }

    // ── 시트 ──

    private fun sheet(title: String, fill: (LinearLayout, () -> Unit) -> Unit) {
        // Opening any sheet closes the previous one, so at most one is shown.
        sheetDialog?.dismiss()
        val dlg = BottomSheetDialog(this)
        val box = Ui.vbox(this).apply {
            setPadding(Ui.dp(this@MainActivity, 20), Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 20), Ui.dp(this@MainActivity, 28))
        }
        sheetDialog = dlg
        lateinit var redraw: () -> Unit
        // redraw refers to itself so fill receives a callback that rebuilds this same box in
        // place.
        redraw = { SheetContent(box, this, title, fill, redraw, dlg)() }
        redraw()
        dlg.setContentView(ScrollView(this).apply { addView(box); background = Ui.sheetBg(this@MainActivity) })
        // Cleared only when this dialog is still the current one, so a late dismissal of an old
        // sheet does not forget a newer one.
        dlg.setOnDismissListener { if (sheetDialog === dlg) sheetDialog = null }
        dlg.show()
    }

    /** 글 한 줄과 오른쪽 버튼들. */
    private fun itemRow(text: String, buttons: List<Pair<String, () -> Unit>>): View = Ui.hbox(this).apply {
        background = Ui.round(Ui.c(this@MainActivity, R.color.card), Ui.dp(this@MainActivity, 14))
        setPadding(Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 8), Ui.dp(this@MainActivity, 10))
        addView(Ui.text(this@MainActivity, text, 15f, Ui.c(this@MainActivity, R.color.ink)).apply { maxLines = 4; ellipsize = TextUtils.TruncateAt.END }, Ui.lp(0, -2, 1f))
        buttons.forEach { (label, go) ->
            addView(Ui.pill(this@MainActivity, label, Ui.c(this@MainActivity, R.color.bg), Ui.c(this@MainActivity, R.color.ink)) { go() }
                .apply { textSize = 13f; minHeight = Ui.dp(this@MainActivity, 34) }, Ui.lp(-2, -2).apply { marginStart = Ui.dp(this@MainActivity, 6) })
        }
    }

    private fun section(box: LinearLayout, title: String) =
        box.addView(Ui.text(this, title, 14f, Ui.c(this, R.color.sub), true), Ui.lp(-1, -2).apply {
            topMargin = Ui.dp(this@MainActivity, 16); bottomMargin = Ui.dp(this@MainActivity, 2)
        })

    fun showMemory() {
        sheet(getString(R.string.cm_t_memory)) { box, redraw ->
            val all = store.memories()
            if (all.isEmpty()) box.addView(Ui.text(this, getString(R.string.m_memory_empty), 15f, Ui.c(this, R.color.sub)))
            // Memories are listed in reverse of the Store's order; the delete action redraws the
            // sheet.
            all.asReversed().forEach { m ->
                box.addView(itemRow(m, listOf(getString(R.string.s_delete) to MemoryRemover(this, redraw, m))),
                    Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 8) })
            }
        }
    }

    fun showTasks() {
        sheet(getString(R.string.cm_t_tasks)) { box, redraw ->
            box.addView(Ui.pill(this, getString(R.string.m_task_add), Ui.c(this, R.color.brand), Color.WHITE) {
                // A task text that is blank after trimming is not added.
                askLine(getString(R.string.m_task_add)) { t -> if (t.isNotBlank()) { store.addTask(t); redraw() } }
            }, Ui.lp(-1, Ui.dp(this, 46)))
            // Tasks are ordered by TaskDoneOrder before they are listed.
            val all = store.tasks().sortedWith(TaskDoneOrder<Any>())
            if (all.isEmpty()) box.addView(Ui.text(this, getString(R.string.m_tasks_empty), 15f, Ui.c(this, R.color.sub)), Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 12) })
            all.forEach { t ->
                val label = (if (t.done) "✔ " else "") + t.text + if (t.due.isNotBlank()) "\n${t.due}" else ""
                box.addView(itemRow(label, listOf(getString(R.string.s_delete) to TaskDeleteAction(this, redraw, t))),
                    Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 8) })
            }
        }
    }

    fun showSchedules() {
        sheet(getString(R.string.cm_t_schedules)) { box, redraw ->
            // 새 예약 — 할 일, 시각, 반복
            val what = EditText(this).apply {
                hint = getString(R.string.m_sched_what); textSize = 15f
                background = Ui.round(Ui.c(this@MainActivity, R.color.card), Ui.dp(this@MainActivity, 14))
                setPadding(Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 10))
            }
            box.addView(what, Ui.lp(-1, -2))
            // The picker starts at 09:00: hour 9 and a zero minute give "09:00".
            val h = Ref.IntRef().apply { element = 9 }
            val mi = Ref.IntRef()
            // The spinner's position indexes this list, so its order and the spinner's entries
            // must stay the same.
            val reps = listOf("none" to getString(R.string.m_rep_none), "daily" to getString(R.string.m_rep_daily),
                "weekly" to getString(R.string.m_rep_weekly), "hourly" to getString(R.string.m_rep_hourly))
            val rep = Spinner(this).apply {
                adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, reps.map { it.second })
            }
            val row = Ui.hbox(this)
            lateinit var time: TextView
            time = Ui.pill(this, "%02d:%02d".format(h.element, mi.element), Ui.c(this, R.color.soft), Ui.c(this, R.color.ink)) {
                android.app.TimePickerDialog(this, { _, hh, mm -> h.element = hh; mi.element = mm; time.text = "%02d:%02d".format(hh, mm) },
                    h.element, mi.element, true).show()
            }
            row.addView(time, Ui.lp(-2, -2).apply { marginEnd = Ui.dp(this@MainActivity, 8) })
            row.addView(rep, Ui.lp(0, -2, 1f))
            box.addView(row, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 8) })
            box.addView(Ui.pill(this, getString(R.string.m_sched_add), Ui.c(this, R.color.brand), Color.WHITE,
                ScheduleAddClick(what, this, h, mi, reps, rep, redraw)), Ui.lp(-1, Ui.dp(this, 46)).apply { topMargin = Ui.dp(this@MainActivity, 8) })

            val schedules = Schedules.all(this)
            val goals = Goals.active(this)
            val reminders = Actions.reminders(this).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.sortedWith(ScheduleEarliestFirst<Any>())
            val later = SmsLater.all(this).sortedWith(ScheduleEarliestFirst<Any>())
            val routines = Routines.all(this)
            // The empty note appears only when all five lists are empty; each list gets its
            // section header only when it has items.
            if (schedules.isEmpty() && goals.isEmpty() && reminders.isEmpty() && later.isEmpty() && routines.isEmpty())
                box.addView(Ui.text(this, getString(R.string.m_sched_empty), 15f, Ui.c(this, R.color.sub)), Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 14) })
            if (schedules.isNotEmpty()) section(box, getString(R.string.cm_t_schedules))
            schedules.sortedBy { it.optLong("next") }.forEach { s ->
                val next = s.optLong("next")
                // A next of zero or less shows no time, and repeat "none" shows no label; when
                // both are blank the row has no second line.
                val at = listOf(if (next > 0) java.text.SimpleDateFormat("M/d HH:mm", java.util.Locale.KOREA).format(java.util.Date(next)) else "",
                    reps.firstOrNull { it.first == s.optString("repeat") && it.first != "none" }?.second.orEmpty()).filter { it.isNotBlank() }.joinToString(" · ")
                box.addView(itemRow(s.optString("prompt") + if (at.isEmpty()) "" else "\n$at",
                    listOf(getString(R.string.m_cancel) to ScheduleCancelAction(this, s, redraw))), Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 8) })
            }
            if (routines.isNotEmpty()) section(box, getString(R.string.m_routines))
            routines.forEach { r ->
                box.addView(itemRow(r.optString("name") + "\n" + Routines.label(r), listOf(getString(R.string.m_goal_run) to {
                    // Running a routine closes the sheet and sends its prompt as a solo request.
                    sheetDialog?.dismiss(); send(r.optString("prompt"), null, solo = true)
                })), Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 8) })
            }
            if (goals.isNotEmpty()) section(box, getString(R.string.cm_t_goals))
            goals.forEach { g ->
                box.addView(Ui.vbox(this).apply {
                    background = Ui.round(Ui.c(this@MainActivity, R.color.card), Ui.dp(this@MainActivity, 14))
                    setPadding(Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 10))
                    addView(Ui.text(this@MainActivity, Goals.brief(g), 15f, Ui.c(this@MainActivity, R.color.ink)))
                    addView(Ui.hbox(this@MainActivity).apply {
                        addView(Ui.pill(this@MainActivity, getString(R.string.m_goal_run), Ui.c(this@MainActivity, R.color.bg), Ui.c(this@MainActivity, R.color.ink), ScheduleRunNowAction(this@MainActivity, g))
                            .apply { textSize = 13f; minHeight = Ui.dp(this@MainActivity, 34) }, Ui.lp(-2, -2).apply { marginEnd = Ui.dp(this@MainActivity, 6) })
                        addView(Ui.pill(this@MainActivity, getString(R.string.s_delete), Ui.c(this@MainActivity, R.color.bg), Ui.c(this@MainActivity, R.color.sub), ScheduleRemoveAction(this@MainActivity, g, redraw))
                            .apply { textSize = 13f; minHeight = Ui.dp(this@MainActivity, 34) }, Ui.lp(-2, -2))
                    }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 6) })
                }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 8) })
            }
            if (reminders.isNotEmpty()) section(box, getString(R.string.m_reminders))
            reminders.forEach { o ->
                box.addView(itemRow(o.optString("text") + "\n" + o.optString("at"), listOf(getString(R.string.m_cancel) to {
                    ScheduleCancelReminder(this, o)(); redraw()
                })), Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 8) })
            }
            if (later.isNotEmpty()) section(box, getString(R.string.m_sms_later))
            later.forEach { o ->
                box.addView(itemRow(listOf(o.optString("to"), o.optString("at")).filter { it.isNotBlank() }.joinToString(" · ") + "\n" + o.optString("body"),
                    listOf(getString(R.string.m_cancel) to { ScheduleCancelSms(this, o)(); redraw() })), Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 8) })
            }
        }
    }

    /** 김치가 대신 주고받는 문자 대화 한 건 — 기록, 자동 답장 켜고 끄기, 직접 보내기, 끝내기. */
    private fun showSmsThread(number: String) {
        // A number with no conversation opens nothing.
        val c = SmsChat.find(this, number) ?: return
        sheet(SmsChat.contactName(this, number).ifBlank { number }) { box, redraw ->
            val now = SmsChat.find(this, number) ?: c
            val log = now.optJSONArray("log") ?: JSONArray()
            for (i in 0 until log.length()) {
                val line = log.optJSONObject(i) ?: continue
                // Lines holding a "me" key are drawn as sent bubbles on the end side; all others
                // as received.
                val me = line.has("me")
                box.addView(Ui.text(this, if (me) line.optString("me") else line.optString("them"), 14f, Ui.c(this, R.color.ink)).apply {
                    background = Ui.round(Ui.c(this@MainActivity, if (me) R.color.me else R.color.card), Ui.dp(this@MainActivity, 14))
                    setPadding(Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 8), Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 8))
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = if (me) Gravity.END else Gravity.START; topMargin = Ui.dp(this@MainActivity, 6) })
            }
            val auto = now.optBoolean("auto")
            box.addView(Ui.hbox(this).apply {
                addView(Ui.pill(this@MainActivity, getString(R.string.m_sms_auto) + " · " + getString(if (auto) R.string.s_on else R.string.s_off),
                    Ui.c(this@MainActivity, if (auto) R.color.brand else R.color.soft), if (auto) Color.WHITE else Ui.c(this@MainActivity, R.color.ink),
                    SmsAutoToggleClick(this@MainActivity, number, auto, redraw)).apply { textSize = 13f }, Ui.lp(-2, -2).apply { marginEnd = Ui.dp(this@MainActivity, 6) })
                addView(Ui.pill(this@MainActivity, getString(R.string.m_sms_stop), Ui.c(this@MainActivity, R.color.soft), Ui.c(this@MainActivity, R.color.ink),
                    SmsStopClick(this@MainActivity, number, redraw)).apply { textSize = 13f }, Ui.lp(-2, -2))
            }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 12) })
            val field = EditText(this).apply {
                hint = getString(R.string.m_sms_input); textSize = 15f
                background = Ui.round(Ui.c(this@MainActivity, R.color.card), Ui.dp(this@MainActivity, 14))
                setPadding(Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 10))
            }
            val sendRow = Ui.hbox(this)
            sendRow.addView(field, Ui.lp(0, -2, 1f))
            sendRow.addView(Ui.pill(this, getString(R.string.cm_send), Ui.c(this, R.color.brand), Color.WHITE,
                MainActivitySendManual(field, this, number, sheetDialog ?: return@sheet)), Ui.lp(-2, -2).apply { marginStart = Ui.dp(this@MainActivity, 6) })
            box.addView(sendRow, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 10) })
        }
    }

    // The text is trimmed before done() gets it; cancel never calls done().
    fun askLine(title: String, hint: String? = null, initial: String = "", done: (String) -> Unit) {
        val field = EditText(this).apply {
            setText(initial); setSelection(initial.length)
            if (hint != null) this.hint = hint
        }
        val pad = FrameLayout(this).apply {
            setPadding(Ui.dp(this@MainActivity, 20), Ui.dp(this@MainActivity, 8), Ui.dp(this@MainActivity, 20), 0)
            addView(field)
        }
        AlertDialog.Builder(this).setTitle(title).setView(pad)
            .setPositiveButton(R.string.m_ok) { _, _ -> done(field.text.toString().trim()) }
            .setNegativeButton(R.string.m_cancel, null)
            .show()
    }

    // ── 카드가 부르는 일 ──

    /** 상품 가격 지켜보기 — 목표가를 묻고 등록한다. */
    override fun watchDialog(p: JSONObject) {
        // Only digits are kept: "12,900 won" gives 12900; no digits gives 0, and the field then
        // starts empty.
        val now = p.optString("price").filter(Char::isDigit).toIntOrNull() ?: 0
        askLine(getString(R.string.cm_t_price), getString(R.string.m_watch_target), if (now > 0) now.toString() else "") { t ->
            val target = t.filter(Char::isDigit).toIntOrNull() ?: return@askLine
            toast(PriceWatch.add(this, p.optString("title").ifBlank { p.optString("name") }, p.optString("url"), target, now, 6))
        }
    }

    /** 고른 상품의 주문서까지 브라우저로 준비하고, 결과를 대화에 남긴다. */
    override fun prepareProductOrder(offer: JSONObject, onAccepted: () -> Unit) {
        val url = offer.optString("url")
        // Only https offers are prepared.
        if (!url.startsWith("https://")) return
        hideThisRun = false
        setBrowserMini(false)
        showBrowser()
        Browser.usedByAgent = true
        webView.loadUrl(url)
        lifecycleScope.launch {
            // The order page is prepared on the phone's browser, so it waits its turn like a command does.
            val session = CommandSession()
            // The session is acquired on IO so the wait for a turn does not block the UI; any
            // exception's message becomes the reply, and the session is released in every case.
            val said = try {
                withContext(Dispatchers.IO) { SessionAcquire(session)() }
                // Coupang's order page is confirmed natively (CoupangCheckout.confirm); other markets go through MarketCheckout.
                if (Uri.parse(url).host == "www.coupang.com") CoupangCheckout.prepare(webView, offer, PreviewLoader(this@MainActivity), PaymentInputVisibility(this@MainActivity))
                else withContext(Dispatchers.IO) { MarketPrepare(offer)() }
            } catch (e: Exception) { e.message.orEmpty() }
            finally { session.release() }
            if (isFinishing || isDestroyed) return@launch
            // Called whether the preparation succeeded or failed, as long as the screen still
            // exists.
            onAccepted()
            if (said.isNotBlank()) { msgs.add(Msg("assistant", said)); save() }
            render(true)
        }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    companion object {
        // The most recent messages drawn by render(); older ones stay only in the Store.
        private const val MAX_DRAWN = 80
        /** 방금 푼 잠금을 다시 묻지 않는 시간. */
        private const val LOCK_GRACE_MS = 60_000L
        // Shared by every instance and @Volatile so a write from one thread is seen by the others.
        @Volatile private var unlockedAt = 0L

        /** 연결 화면에 보이는 사이트(이름은 SiteLabels 의 키). */
        val SITES = listOf(
            Site("네이버 (쇼핑·예약·메일·페이)", "https://nid.naver.com/nidlogin.login", "🟢"),
            Site("쿠팡", "https://login.coupang.com/login/login.pang", "🛒"),
            Site("유튜브 (구글 로그인)", "https://accounts.google.com/ServiceLogin?continue=https%3A%2F%2Fm.youtube.com%2F", "▶️"),
            Site("지메일", "", "✉️"),
            Site("무신사", "https://www.musinsa.com/auth/login", "👕"),
            Site("지그재그", "https://zigzag.kr/login", "👗"),
            Site("에이블리", "https://m.a-bly.com/login", "👚"),
            Site("올리브영", "https://m.oliveyoung.co.kr/m/login/loginForm.do", "💄"),
            Site("다이소몰", "https://www.daisomall.co.kr/member/login", "🧺"),
            Site("G마켓", "https://signinssl.gmarket.co.kr/login/login", "🛍"),
            Site("11번가", "https://login.11st.co.kr/auth/front/login.tmall", "🛍"),
            Site("알리익스프레스", "https://login.aliexpress.com/", "📦"),
            Site("테무", "https://www.temu.com/login.html", "📦"),
            Site("캐치테이블 (식당 예약)", "https://app.catchtable.co.kr/ct/login", "🍽"),
            Site("요기요 (배달)", "https://www.yogiyo.co.kr/mobile/#/login/", "🛵"),
            Site("정부24 (민원·증명서·혜택)", "https://www.gov.kr/nlogin", "🏛"),
            Site("홈택스 (연말정산·세금 신고·증명)", "https://hometax.go.kr/", "🧾"),
            Site("코레일 (한국철도)", "https://www.korail.com/ticket/login", "🚄"),
            Site("SRT (수서고속철도)", "https://etk.srail.kr/cmc/01/selectLoginForm.do", "🚅"),
            Site("코버스 (고속버스 예매)", "https://www.kobus.co.kr/mrs/mrscfm.do", "🚌"),
            Site("티머니 시외버스 (비회원 예매)", "https://txbus.t-money.co.kr/", "🚌"),
            Site("메가박스 (영화 예매)", "https://m.megabox.co.kr/login", "🎬"),
            Site("롯데시네마 (영화 예매)", "https://www.lottecinema.co.kr/NLCMW/Member/Login", "🎬"),
            Site("CGV (영화 예매)", "https://m.cgv.co.kr/WebApp/Member/Login.aspx", "🎬"),
            Site("노션 (이메일로 로그인)", "https://www.notion.so/login", "📝"),
            Site("인스타그램", "https://www.instagram.com/accounts/login/", "📷"),
            Site("스레드 (인스타 계정)", "https://www.threads.net/login", "🧵"),
            Site("슬랙 (알림으로 연결)", "", "💬", notif = true),
            Site("디스코드 (알림으로 연결)", "", "💬", notif = true),
            Site("왓츠앱 (알림으로 연결)", "", "💬", notif = true),
            Site("인스타 DM (알림으로 연결)", "", "💬", notif = true),
            Site("스레드 알림 (알림으로 연결)", "", "💬", notif = true),
        )

        /** 작업 기록의 한 단계를 보인다 — 순서·이름, 시각·주소, 그때의 화면. */
        fun showReplayStep(steps: JSONArray, index: Ref.IntRef, head: TextView, sub: TextView, icon: ImageView, activity: MainActivity) {
            // An index past the end leaves the view as it is. Example: index 2 of 5 steps shows
            // "3/5 · " and the label; the image is cleared when the step has no image name or its
            // file is missing.
            val s = steps.optJSONObject(index.element) ?: return
            head.text = "${index.element + 1}/${steps.length()} · ${s.optString("label")}"
            sub.text = listOf(s.optString("t"), s.optString("url")).filter { it.isNotBlank() }.joinToString(" · ")
            val f = Recorder.image(activity, s.optString("img"))
            icon.setImageBitmap(if (s.optString("img").isNotBlank() && f.exists()) BitmapFactory.decodeFile(f.path) else null)
        }

        /** 내려받기가 끝나면 그 결과를 대화에 남긴다. 받은 파일은 파일 카드로 보인다. */
        fun addDownloadDoneMessage(text: String, activity: MainActivity, saved: Boolean, name: String, mime: String) {
            // The runnable is posted and can run after the screen is gone, so a destroyed activity
            // records nothing.
            if (activity.isDestroyed) return
            val uri = WebDownload.last?.uri
            val cards = JSONArray()
            // A files card is attached only when the download was saved and WebDownload.last has a
            // uri; otherwise the message carries text alone.
            if (saved && uri != null) cards.put(JSONObject().put("type", "files").put("items", JSONArray().put(
                JSONObject().put("name", name).put("mime", mime).put("uri", uri.toString()))))
            activity.msgs.add(Msg("assistant", text, cards))
            activity.save()
            activity.render(true)
        }
    }
}
