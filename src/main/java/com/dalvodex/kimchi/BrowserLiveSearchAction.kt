package com.dalvodex.kimchi

import java.util.concurrent.CountDownLatch

// 검색 페이지 열기: 창을 보이게 하고, 숨겨진 창이면 크기를 먼저 잡은 뒤 로드한다.
    internal class BrowserLiveSearchAction(private val url: String) : (CountDownLatch, Browser.Box<Unit>) -> Unit {
    override fun invoke(latch: CountDownLatch, box: Browser.Box<Unit>) {
        Browser.onShow?.invoke()
        Browser.sizeIfHidden()
        // The latch is released right after loadUrl, without waiting for the page to finish.
        Browser.web?.loadUrl(url)
        latch.countDown()
    }
}
