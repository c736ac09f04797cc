/*
 * Loads a URL in the shared WebView after showing it, switching to a desktop user agent first when
 * the URL wants one.
 */
package com.dalvodex.kimchi

import java.util.concurrent.CountDownLatch

// 열기
    internal class BrowserOpenAction(private val url: String) : (CountDownLatch, Browser.Box<Unit>) -> Unit {
    override fun invoke(latch: CountDownLatch, box: Browser.Box<Unit>) {
        Browser.onShow?.invoke()
        // Saves the first seen user agent as Browser.mobileUa, which the page-start hook uses to
        // switch back.
        Browser.web?.settings?.let { s ->
            if (Browser.mobileUa == null) Browser.mobileUa = s.userAgentString
            val want = Browser.wantsDesktop(url)
            if (want && s.userAgentString != DESKTOP_UA) {                  // 데스크톱이어야 할 곳에 모바일이면
                s.userAgentString = DESKTOP_UA                             // → 데스크톱으로 바꿔 로드된 페이지 wide viewport
                s.useWideViewPort = true
                s.loadWithOverviewMode = true
            }
        }
        Browser.sizeIfHidden()
        Browser.web?.loadUrl(url)
        // Counts down right after loadUrl starts, so waiters do not wait for the page to finish.
        latch.countDown()
    }

    private companion object {
        const val DESKTOP_UA =
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"
    }
}
