/*
 * Steps the shared WebView back one page, if present, then counts the latch down.
 */
package com.dalvodex.kimchi

import java.util.concurrent.CountDownLatch

// 뒤로
object BrowserBackAction : (CountDownLatch, Browser.Box<Unit>) -> Unit {
        override fun invoke(latch: CountDownLatch, box: Browser.Box<Unit>) {
            (Browser.web)?.goBack()
            latch.countDown()
        }
    }
