package com.dalvodex.kimchi

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray

/**
 * 한국AI통신 콘솔을 앱 안에서 연다(가입·본인 확인·결제·잔액은 사용자가 직접).
 * API 키 화면이 열리면 화면에 보이는 API 키와 계정 ID(AC…)를 읽어 키가 실제로 도는지 확인(probe)한 뒤
 * 저장하고, 070 번호·에이전트를 채워 받는 전화를 에이전트로 돌린다.
 */
class AiTelLinkActivity : AppCompatActivity() {

    companion object {
        /** 콘솔 주소. 설정 값 [PREF](kimchi_prefs)로 바꿀 수 있다. */
        const val CONSOLE = "https://koreaaitel.com"
        const val PREF = "aitel_console_url"

        /** 페이지의 글과 입력칸 값을 JSON 배열로 돌려주는 스크립트. */
        private const val READ = "(function(){var o=[document.body?document.body.innerText:''];" +
            "document.querySelectorAll('input,textarea').forEach(function(e){if(e.value)o.push(e.value)});return JSON.stringify(o)})()"

        private val ACCOUNT = Regex("^AC[0-9A-Za-z]{6,}$")
        private val TOKEN = Regex("[A-Za-z0-9_.\\-]{20,}")
    }

    private val main = Handler(Looper.getMainLooper())
    private lateinit var web: WebView
    private lateinit var status: TextView
    /** 확인해 본 (키, 계정) 쌍 — 같은 쌍을 두 번 묻지 않는다. */
    private val tried = HashSet<String>()
    @Volatile private var linking = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // 키가 화면에 보이므로 캡처·녹화를 막는다.
        window.setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE)
        val root = Ui.vbox(this).apply { setBackgroundColor(Ui.c(this@AiTelLinkActivity, R.color.bg)); fitsSystemWindows = true }
        val head = Ui.hbox(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(Ui.dp(this@AiTelLinkActivity, 8), Ui.dp(this@AiTelLinkActivity, 6), Ui.dp(this@AiTelLinkActivity, 8), Ui.dp(this@AiTelLinkActivity, 6)) }
        head.addView(Ui.iconBtn(this, R.drawable.ic5_arrow_left, tr(this, R.string.s_back)) { finish() },
            Ui.lp(Ui.dp(this, 44), Ui.dp(this, 44)))
        head.addView(Ui.text(this, "한국AI통신 연결", 19f, Ui.c(this, R.color.ink), true), Ui.lp(0, -2, 1f))
        root.addView(head, Ui.lp(-1, -2))
        status = Ui.text(this, "가입·본인 확인·결제는 직접 해 주세요. API 키 화면을 열면 김치닷이 키와 계정 ID 를 읽어 연결해요.",
            13f, Ui.c(this, R.color.sub)).apply { setPadding(Ui.dp(this@AiTelLinkActivity, 16), 0, Ui.dp(this@AiTelLinkActivity, 16), Ui.dp(this@AiTelLinkActivity, 8)) }
        root.addView(status, Ui.lp(-1, -2))
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // 콘솔 안의 이동은 이 화면에서 그대로 연다.
            webViewClient = WebViewClient()
        }
        root.addView(web, Ui.lp(-1, 0, 1f))
        setContentView(root)
        val url = getSharedPreferences("kimchi_prefs", MODE_PRIVATE).getString(PREF, null)?.takeIf { it.isNotBlank() } ?: CONSOLE
        web.loadUrl(url)
        main.postDelayed(::poll, 2000)
    }

    override fun onDestroy() {
        main.removeCallbacksAndMessages(null)
        web.destroy()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    /** 2초마다 페이지를 읽어 키와 계정 ID 를 찾는다. 연결되면 멈춘다. */
    private fun poll() {
        if (isFinishing || linking) return
        web.evaluateJavascript(READ) { v ->
            val texts = runCatching { JSONArray(JSONArray("[$v]").getString(0)) }.getOrNull()
            if (texts != null) found(texts)
            if (!linking) main.postDelayed(::poll, 2000)
        }
    }

    private fun found(texts: JSONArray) {
        val tokens = (0 until texts.length()).flatMap { i -> TOKEN.findAll(texts.optString(i)).map { it.value }.toList() }.distinct()
        val accounts = tokens.filter { ACCOUNT.matches(it) }
        val keys = tokens.filter { !ACCOUNT.matches(it) }
        val pairs = accounts.flatMap { a -> keys.map { it to a } }.filter { (k, a) -> tried.add("$k|$a") }
        if (pairs.isEmpty()) return
        linking = true
        status.text = "키를 찾았어요. 확인하는 중…"
        Thread {
            val ok = pairs.take(6).firstOrNull { (k, a) -> AiTel.probe(this, k, a) }
            val msg = if (ok == null) null else runCatching { link(ok.first, ok.second) }
                .getOrElse { "연결 실패: ${it.message.orEmpty().take(80)}" }
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                if (msg == null) {
                    // None of the keys on the page worked: keep watching the page.
                    linking = false
                    status.text = "화면의 키로 연결하지 못했어요. API 키 화면을 열어 주세요."
                    main.postDelayed(::poll, 2000)
                    return@runOnUiThread
                }
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                finish()
            }
        }.start()
    }

    /** 키·계정을 저장하고, 빈 번호·에이전트를 채운 뒤 받는 전화를 에이전트로 돌린다. */
    private fun link(key: String, account: String): String {
        AiTel.setApiKey(this, key)
        AiTel.setAccountId(this, account)
        val nums = AiTel.numbers(this)
        if (AiTel.fromNumber(this).isEmpty() && nums.isNotEmpty()) AiTel.setFromNumber(this, nums[0])
        val ags = AiTel.agents(this)
        if (AiTel.agentId(this).isEmpty()) {
            if (ags.isNotEmpty()) AiTel.setAgentId(this, ags[0].first) else AiTel.createAgent(this, "김치닷")
        }
        if (AiTel.fromNumber(this).isNotEmpty() && AiTel.agentId(this).isNotEmpty()) AiTel.routeToAgent(this)
        return "한국AI통신을 연결했어요" + if (AiTel.fromNumber(this).isEmpty()) " · AI 전화 화면에서 070 번호를 받아 주세요" else ""
    }
}
