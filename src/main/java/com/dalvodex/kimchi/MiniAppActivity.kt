/*
 * Opens one stored mini app by its id: a top bar with back, title and a share button above a
 * WebView that shows the app's HTML. The page is loaded as inline data, every other request gets
 * an empty reply and no navigation is allowed, so the page only has what MiniApps.html returns.
 * The page reads and writes its stored values through the KimchiApp bridge, keyed by id. While
 * resumed, the activity wraps the MiniApps.onShared listener to push shared-value changes into the
 * page, and restores the earlier listener on pause. shareDialog sends the app to one chosen friend
 * on a background thread.
 */
package com.dalvodex.kimchi

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.kimchi.friends.Friends
import com.dalvodex.kimchi.friends.MiniApps
import java.io.ByteArrayInputStream
import org.json.JSONObject

/**
 * 미니앱 실행 창 — 위 막대(이모지·이름)와 MiniApps.html 을 띄운 WebView.
 *
 *  - 바깥 주소(글꼴·그림·스크립트·fetch)는 전부 막는다: 네트워크 읽기 금지 + 요청 가로채기.
 *  - 기록은 KimchiApp 다리로: save/load(내 값), saveShared/loadShared(같이 쓰는 값), me(내 이름).
 *  - 친구가 같이 쓰는 값을 바꾸면 window.onKimchiShared(글)을 부른다.
 */
class MiniAppActivity : AppCompatActivity() {

    /**
     * Set once in onCreate from the intent extra, or "" when the extra is missing; every bridge
     * call and the shared-value filter use it.
     */
    private var id = ""
    lateinit var web: WebView
    /**
     * The listener that was in MiniApps.onShared when this activity resumed; onPause puts it back.
     */
    private var before: ((String, String) -> Unit)? = null

    /** 미니앱 페이지가 부르는 다리(window.KimchiApp). */
    inner class Bridge {
        @JavascriptInterface fun save(s: String): Boolean = MiniApps.saveData(this@MiniAppActivity, id, s)
        @JavascriptInterface fun load(): String = MiniApps.data(this@MiniAppActivity, id)
        @JavascriptInterface fun saveShared(s: String): Boolean = MiniApps.saveShared(this@MiniAppActivity, id, s)
        @JavascriptInterface fun loadShared(): String = MiniApps.shared(this@MiniAppActivity, id)
        /**
         * Falls back to "나" when the stored name is blank.
         */
        @JavascriptInterface fun me(): String = Friends.myName(this@MiniAppActivity).ifBlank { "나" }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        id = intent.getStringExtra(EXTRA_ID).orEmpty()
        // 없는 앱이나 아직 받지 않은 앱은 열지 않는다.
        val app = MiniApps.byId(this, id)?.takeUnless { it.optBoolean("pending") }
        // Finishing here leaves web uninitialized, which is why onResume, onPause and onDestroy
        // check ::web.isInitialized.
        if (app == null) { finish(); return }
        MiniApps.touch(this, id)

        val root = Ui.vbox(this).apply { setBackgroundColor(Ui.c(this@MiniAppActivity, R.color.bg)); fitsSystemWindows = true }
        val bar = Ui.hbox(this).apply { setPadding(Ui.dp(this@MiniAppActivity, 8), Ui.dp(this@MiniAppActivity, 6), Ui.dp(this@MiniAppActivity, 8), Ui.dp(this@MiniAppActivity, 6)) }
        bar.addView(Ui.iconBtn(this, R.drawable.ic5_arrow_left, tr(R.string.s_back), 0) { finish() }, Ui.lp(Ui.dp(this, 44), Ui.dp(this, 44)))
        bar.addView(Ui.text(this, app.optString("emoji").ifBlank { "🧩" } + " " + app.optString("name"), 19f, Ui.c(this, R.color.ink), true).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).also { it.marginStart = Ui.dp(this, 4) })
        // The share pill offers the same app id to a friend.
        bar.addView(Ui.pill(this, tr(R.string.ma_share), Ui.c(this, R.color.soft), Ui.c(this, R.color.ink)) { shareDialog(this, id) }.apply {
            textSize = 13f; minHeight = Ui.dp(this@MiniAppActivity, 36)
        }, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(bar, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        web = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#0E0F12"))
            settings.javaScriptEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.blockNetworkLoads = true
            webViewClient = object : WebViewClient() {
                // 페이지 자신(data/about) 말고는 빈 응답.
                override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                    val u = request?.url?.toString().orEmpty()
                    // Returning null lets the WebView load these itself; they are the page's own
                    // data and blank-base addresses.
                    if (u.startsWith("data:") || u.startsWith("about:")) return null
                    // Everything else, including fetch and images, gets an empty text/plain body
                    // instead of the real resource.
                    return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
                }
                // 다른 주소로 넘어가지 않는다.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = true
            }
            // Registered before the page loads so its script can find window.KimchiApp on first
            // run.
            addJavascriptInterface(Bridge(), "KimchiApp")
        }
        root.addView(web, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // With a null base URL the page runs on an about:blank origin, which the interceptor lets
        // through.
        web.loadDataWithBaseURL(null, MiniApps.html(this, id), "text/html", "utf-8", null)
    }

    override fun onResume() {
        super.onResume()
        // Guards the case where onCreate finished early.
        if (!::web.isInitialized) return
        before = MiniApps.onShared
        val prev = before
        // The new listener acts only for this app's id but always calls prev, so listeners
        // installed earlier still get every event.
        MiniApps.onShared = { appId, v ->
            if (appId == id) runOnUiThread {
                // JSONObject.quote turns v into a quoted, escaped JavaScript string, so text like
                // a"b arrives as one argument; the && test skips pages that define no handler.
                if (!isDestroyed) web.evaluateJavascript("window.onKimchiShared && window.onKimchiShared(${JSONObject.quote(v)})", null)
            }
            prev?.invoke(appId, v)
        }
    }

    override fun onPause() {
        super.onPause()
        if (::web.isInitialized) MiniApps.onShared = before
    }

    override fun onDestroy() {
        // Destroyed before super.onDestroy so the WebView is released while the activity still
        // exists.
        if (::web.isInitialized) web.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_ID = "miniapp_id"

        fun open(ctx: Context, id: String) {
            // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            ctx.startActivity(Intent(ctx, MiniAppActivity::class.java).putExtra(EXTRA_ID, id)
                .apply { if (ctx !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        }

        /** 친구 한 명을 골라 선물한다. 보내기는 작업 스레드에서, 결과는 토스트로. */
        fun shareDialog(a: Activity, id: String) {
            val friends = Friends.list(a)
            // With no friends only a toast shows and no dialog opens.
            if (friends.isEmpty()) { Toast.makeText(a, a.tr(R.string.f_no_friends_t), Toast.LENGTH_SHORT).show(); return }
            AlertDialog.Builder(a)
                .setTitle(a.tr(R.string.ma_share))
                .setItems(friends.map { it.label }.toTypedArray()) { _, w ->
                    val f = friends[w]
                    // The send runs off the UI thread; the second value of the result is the
                    // message shown in the toast.
                    Thread {
                        val r = MiniApps.share(a, f, id)
                        a.runOnUiThread { Toast.makeText(a, r.second, Toast.LENGTH_LONG).show() }
                    }.start()
                }
                .setNegativeButton(a.getString(R.string.b_cancel), null)
                .show()
        }
    }
}
