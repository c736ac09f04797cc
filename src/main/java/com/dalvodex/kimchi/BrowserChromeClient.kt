package com.dalvodex.kimchi

import android.net.Uri
import android.os.Message
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import com.dalvodex.kimchi.phone.WebUpload

/** 팝업창·파일 올리기·경고창 같은, 페이지가 "창" 단위로 요청하는 것들을 한데 모아 맡아둔다. */
class BrowserChromeClient(private val w: WebView) : WebChromeClient() {

    // "파일 첨부" 창이 뜨면 사용자가 올릴 파일을 고르게 한다.
    override fun onShowFileChooser(v: WebView?, cb: ValueCallback<Array<Uri>>?, p: FileChooserParams?): Boolean =
        WebUpload.choose(w.context, cb, p)

    // 새 창 요청은 PopupWindow 에 맡긴다.
    override fun onCreateWindow(v: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        // Passes on whether a user gesture triggered the request. The returned value tells WebView
        // whether a new window was actually made for resultMsg.
        return PopupWindow.open(w, resultMsg, isUserGesture)
    }

    // alert 는 기록하고 사람에게 보여 준 뒤 확인으로 닫는다.
    override fun onJsAlert(v: WebView?, u: String?, m: String?, r: JsResult?): Boolean {
        said(m)
        // Confirming unblocks the page's alert call. Returning true keeps WebView from showing its
        // own dialog.
        r?.confirm()
        return true
    }

    // confirm/prompt 는 에이전트가 쓰는 중이면 기록하고 취소한다.
    override fun onJsConfirm(v: WebView?, u: String?, m: String?, r: JsResult?): Boolean {
        // Order matters: the checkout and shop handlers answer first, even when no agent is in
        // use. Returning false hands the dialog to WebView's default.
        if (CoupangCheckout.confirm(v ?: w, u, m, r)) return true
        if (ShopDecision.confirm(v, u, m, r)) return true
        if (!Browser.usedByAgent) return false
        said(m, "확인 창(취소함)")
        r?.cancel()
        return true
    }

    override fun onJsPrompt(v: WebView?, u: String?, m: String?, d: String?, r: JsPromptResult?): Boolean {
        if (!Browser.usedByAgent) return false
        said(m, "입력 창(취소함)")
        // A cancelled prompt gives the page null instead of text.
        r?.cancel()
        return true
    }

    // 위치 권한 요청 — 에이전트가 쓰는 중이면 거절하고 기록한다.
    override fun onGeolocationPermissionsShowPrompt(origin: String?, cb: GeolocationPermissions.Callback?) {
        if (Browser.usedByAgent) {
            Browser.pageSaid.add("권한 요청(거절함): 위치")
            // Deny, and do not remember the choice (the second false), so the page can ask again
            // later.
            cb?.invoke(origin, false, false)
        } else super.onGeolocationPermissionsShowPrompt(origin, cb)
    }

    // 카메라·마이크 권한 — 같은 경우에 거절하고 기록한다.
    override fun onPermissionRequest(request: PermissionRequest?) {
        if (Browser.usedByAgent) {
            Browser.pageSaid.add("권한 요청(거절함): 카메라·마이크")
            request?.deny()
        } else super.onPermissionRequest(request)
    }

    // 페이지를 떠나려 할 때의 "이 페이지에서 나가시겠습니까?" 확인창.
    // 언제나 확인해 떠나게 둔다.
    override fun onJsBeforeUnload(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        result?.confirm()
        return true
    }

    // 페이지가 띄운 창의 글(앞뒤 공백 제거, 300자까지)을 pageSaid 에 최근 5개까지 남기고,
    // 사람에게도 토스트로 보여 준다.
    private fun said(m: String?, kind: String = "알림") {
        // Example: a 400-char message padded with spaces is trimmed, cut to 300 chars and stored
        // as "알림: ...". An empty or null message is not stored.
        val s = (m ?: "").trim().take(300)
        if (s.isEmpty()) return
        Browser.pageSaid.add("$kind: $s")
        // poll removes from the head, so at most five entries remain after each add.
        while (Browser.pageSaid.size > 5) Browser.pageSaid.poll()
        // runCatching keeps a failed toast from throwing out of said, so the dialog is still
        // answered.
        runCatching { Toast.makeText(w.context, s, Toast.LENGTH_LONG).show() }
    }
}
