/*
 * Handles a WebView's new-window request in one of two ways. The first is a Dialog holding its own
 * WebView, used for payment authentication or login. The second is a throwaway WebView that only
 * catches the first URL and loads it in the parent. Both paths place the new WebView in the
 * Message's WebViewTransport and send it, which lets the page's window request go ahead. Payment
 * dialogs are kept per parent in a weak map so waitingForPaymentAuthentication can see whether one
 * is still showing, and the dismiss listener removes that entry and destroys the dialog's WebView.
 */
package com.dalvodex.kimchi

import android.app.Dialog
import android.os.Message
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import java.util.WeakHashMap

/** WebView의 새 창 요청(window.open / target=_blank)을 처리한다.
 *  결제 인증·로그인 창은 Dialog로 띄우고, 그 밖의 창은 부모 WebView에서 연다. */
object PopupWindow {
    /** 결제 인증 Dialog를 연 부모 WebView별로 보관한다. */
    private val paymentDialogs = WeakHashMap<WebView, Dialog>()

    /**
     * True only while a payment dialog opened for this exact parent is showing.
     */
    fun waitingForPaymentAuthentication(view: WebView): Boolean =
        paymentDialogs[view]?.isShowing == true

    /**
     * Matched anywhere in the parent's current URL, ignoring case, so a path containing "author"
     * also matches "auth".
     */
    private val LOGIN = Regex(
        "login|signin|sign_in|auth|oauth|account|member|kakao|accounts\\.google|facebook\\.com",
        RegexOption.IGNORE_CASE)

    /**
     * Returns false only for a null message; every other case uses the message and returns true.
     * The payment check runs first, so checkout pages get a payment dialog whatever the gesture or
     * agent state.
     */
    fun open(parent: WebView, msg: Message?, userGesture: Boolean = true): Boolean {
        if (msg == null) return false
        // A parent with no URL is tested as an empty string.
        val u = parent.url ?: ""
        if (CoupangCheckout.orderPage(u) || ShopDecision.authenticating(parent)) return dialog(parent, msg, true)
        // 에이전트가 쓰는 중이 아니고 사용자 제스처로 열린 로그인 URL만 Dialog 창으로 연다.
        if (!Browser.usedByAgent && userGesture && LOGIN.containsMatchIn(u)) return dialog(parent, msg, false)
        return sameView(parent, msg)
    }

    /** 임시 WebView로 새 창의 첫 URL을 받아 부모 WebView에서 연다. */
    private fun sameView(parent: WebView, m: Message): Boolean {
        // This view is never added to a layout; it exists only to receive the popup's first
        // navigation.
        val view = WebView(parent.context)
        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest?): Boolean {
                val s = r?.url?.toString().orEmpty()
                // The "http" prefix also covers https; any other scheme goes to Browser.appLink on
                // the parent.
                if (s.startsWith("http")) parent.loadUrl(s) else Browser.appLink(parent, s)
                runCatching { view.destroy() }
                return true
            }
        }
        (m.obj as? WebView.WebViewTransport)?.webView = view
        // Sending the message hands the transport back so the WebView links the new view to the
        // page that opened it.
        m.sendToTarget()
        return true
    }

    private fun dialog(parent: WebView, m: Message, payment: Boolean): Boolean {
        val a = parent.context
        val w = WebView(a)
        w.settings.javaScriptEnabled = true
        w.settings.domStorageEnabled = true
        // The popup reuses the parent's user agent and allows third-party cookies and further
        // windows, so sign-in and payment pages behave as they do in the parent.
        w.settings.userAgentString = parent.settings.userAgentString
        w.settings.setSupportMultipleWindows(true)
        w.settings.javaScriptCanOpenWindowsAutomatically = true
        CookieManager.getInstance().setAcceptThirdPartyCookies(w, true)
        val d = Dialog(a, android.R.style.Theme_DeviceDefault_Light_NoActionBar)
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val bar = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(Ui.dp(a, 12), Ui.dp(a, 6), Ui.dp(a, 12), Ui.dp(a, 6))
            addView(Ui.text(a, tr(a, R.string.m_close), 16f).apply {
                setPadding(Ui.dp(a, 6), Ui.dp(a, 8), Ui.dp(a, 16), Ui.dp(a, 8))
                setOnClickListener { d.dismiss() }
            })
            // The payment title is a fixed Korean string, while the login title is localized.
            addView(Ui.text(a,
                if (payment) "결제 인증" else tr(a, R.string.m_login_window), 15f))
        }
        root.addView(bar)
        // Zero height with weight 1 lets the WebView fill all the space below the bar.
        root.addView(w, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        w.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest?): Boolean =
                Browser.appLink(v, r?.url?.toString())
            override fun onPageFinished(v: WebView, url: String?) {
                // Flushing after each page writes cookies to storage before the dialog can close,
                // and LoginKeep.run then sees every finished page.
                CookieManager.getInstance().flush()
                LoginKeep.run(v, url)
            }
        }
        w.webChromeClient = object : WebChromeClient() {
            // A page calling window.close() dismisses the dialog, which runs the cleanup listener.
            override fun onCloseWindow(window: WebView?) { runCatching { d.dismiss() } }
            override fun onCreateWindow(v: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                // A nested window opens another login-style dialog with this dialog's WebView as
                // its parent, and that dialog is not tracked as a payment dialog.
                return dialogOrSame(w, resultMsg)
            }
        }
        d.setContentView(root)
        d.setOnDismissListener {
            // The identity check keeps an older dialog's dismissal from removing a newer dialog
            // stored for the same parent.
            if (paymentDialogs[parent] === d) paymentDialogs.remove(parent)
            runCatching { w.stopLoading(); w.destroy() }
            CookieManager.getInstance().flush()
        }
        if (payment) paymentDialogs[parent] = d
        d.show()
        // The size is set after show(): 92% of the width, and 72% of the height for payment or 48%
        // for login. On a 1080×2400 screen that gives 993×1728 or 993×1152.
        d.window?.setLayout((a.resources.displayMetrics.widthPixels * 0.92f).toInt(),
            (a.resources.displayMetrics.heightPixels * if (payment) 0.72f else 0.48f).toInt())
        (m.obj as? WebView.WebViewTransport)?.webView = w
        m.sendToTarget()
        return true
    }

    /** Dialog 안의 WebView가 연 새 창도 Dialog 창으로 연다. */
    fun dialogOrSame(parent: WebView, msg: Message?): Boolean =
        if (msg == null) false else dialog(parent, msg, payment = false)
}
