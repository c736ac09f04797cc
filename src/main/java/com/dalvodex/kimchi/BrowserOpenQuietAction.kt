package com.dalvodex.kimchi

import java.util.concurrent.CountDownLatch

// 조용한 열기: 창을 보이게 하지 않고, 숨겨진 창이면 크기만 잡은 뒤 URL 을 로드한다.
    internal class BrowserOpenQuietAction(private val url: String) : (CountDownLatch, Browser.Box<Unit>) -> Unit {
    override fun invoke(latch: CountDownLatch, box: Browser.Box<Unit>) {
        // Unlike the open action, onShow is not called and the UA is left unchanged.
        Browser.sizeIfHidden()
        Browser.web?.loadUrl(url)
        latch.countDown()
    }
}
