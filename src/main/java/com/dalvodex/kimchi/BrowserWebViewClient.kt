/*
 * Keeps shared Browser state in step with page events: a start clears the view's failure mark,
 * sets loading and picks the user agent; a main-frame error marks it failed; a finish clears
 * loading, runs the guard script and helpers, then reports the URL.
 */
package com.dalvodex.kimchi

import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class BrowserWebViewClient(private val checkoutGuard: String) : WebViewClient() {

    override fun shouldOverrideUrlLoading(v: WebView?, r: WebResourceRequest?): Boolean =
        Browser.appLink(v, r?.url?.toString())

    override fun onPageStarted(v: WebView?, url: String?, f: Bitmap?) {
        // Clearing first means a failed mark only reflects the load now in progress.
        Browser.failedPages.remove(v)
        Browser.loading = true
        // 데스크톱을 원하는 주소면 데스크톱 UA, 아니면 처음 저장해 둔 모바일 UA 로 맞춘다.
        v?.settings?.run {
            if (Browser.mobileUa == null) Browser.mobileUa = userAgentString
            val want = if (url != null && Browser.wantsDesktop(url)) DESKTOP_UA else Browser.mobileUa
            if (want != null && userAgentString != want) {
                userAgentString = want
                // Wide viewport and overview mode are on only for the desktop agent, and turn off
                // again when the mobile one returns.
                useWideViewPort = want == DESKTOP_UA
                loadWithOverviewMode = want == DESKTOP_UA
            }
        }
    }

    override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
        if (r.isForMainFrame) Browser.failedPages[v] = true
    }

    override fun onPageFinished(v: WebView?, url: String?) {
        Browser.loading = false
        // Flushing writes the page's cookies to persistent storage.
        CookieManager.getInstance().flush()
        v?.evaluateJavascript(checkoutGuard, null)
        AppBannerCleaner.run(v)
        ConsentCleaner.run(v)
        LoginKeep.run(v, url)
        // 페이지 로드가 끝났음을 알린다.
        url?.let { Browser.onPageDone?.invoke(it) }
    }

    private companion object {
        const val DESKTOP_UA =
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"
    }
}
