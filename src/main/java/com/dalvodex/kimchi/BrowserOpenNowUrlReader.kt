package com.dalvodex.kimchi

import java.util.concurrent.CountDownLatch

// 열기 중 지금의 주소를 읽는다(없으면 빈 문자열)
object BrowserOpenNowUrlReader : (CountDownLatch, Browser.Box<String>) -> Unit {
    override fun invoke(latch: CountDownLatch, box: Browser.Box<String>) {
        // Reads once, without waiting for the load. The caller chooses when to ask.
        box.v = Browser.web?.url ?: ""
        latch.countDown()
    }
}
