package com.dalvodex.kimchi

import java.util.concurrent.CountDownLatch

// 클릭 때 현재 주소를 읽는다
object BrowserClickUrlReader : (CountDownLatch, Browser.Box<String>) -> Unit {
        override fun invoke(latch: CountDownLatch, box: Browser.Box<String>) {
            val before = Browser.web?.url ?: ""
            // With no view or no loaded page, the box holds "". The latch is released either way.
            box.v = before                      // 현재 주소, 없으면 빈 문자열
            latch.countDown()
        }
    }
