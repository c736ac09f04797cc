package com.dalvodex.kimchi

import java.util.concurrent.CountDownLatch

// 조용한 열기 중 지금의 주소를 읽는다(없으면 빈 문자열)
object BrowserOpenQuietNowUrlReader : (CountDownLatch, Browser.Box<String>) -> Unit {
    override fun invoke(latch: CountDownLatch, box: Browser.Box<String>) {
        // The box is set before countDown, so the waiter sees this value.
        box.v = Browser.web?.url ?: ""
        latch.countDown()
    }
}
