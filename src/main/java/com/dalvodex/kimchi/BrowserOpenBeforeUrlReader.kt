package com.dalvodex.kimchi

import java.util.concurrent.CountDownLatch

// 열기 전에 현재 주소를 읽는다(없으면 빈 문자열)
object BrowserOpenBeforeUrlReader : (CountDownLatch, Browser.Box<String>) -> Unit {
    override fun invoke(latch: CountDownLatch, box: Browser.Box<String>) {
        // Read before loading, so callers can compare it with the address after opening.
        box.v = Browser.web?.url ?: ""
        latch.countDown()
    }
}
