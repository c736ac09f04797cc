/*
 * Puts the shared WebView's URL, or an empty string, into the box and releases the latch.
 */
package com.dalvodex.kimchi

import java.util.concurrent.CountDownLatch

// 현재 주소를 읽는다(없으면 빈 문자열)
object BrowserCurrentUrlReader : (CountDownLatch, Browser.Box<String>) -> Unit {
    override fun invoke(latch: CountDownLatch, box: Browser.Box<String>) {
        box.v = Browser.web?.url ?: ""
        latch.countDown()
    }
}
