/*
 * Evaluates JavaScript in the shared WebView and puts the result string into the box.
 */
package com.dalvodex.kimchi

import java.util.concurrent.CountDownLatch

class BrowserJsRunner(private val onAccess: (() -> Unit)?, private val code: String) : (CountDownLatch, Browser.Box<String>) -> Unit {
        override fun invoke(latch: CountDownLatch, box: Browser.Box<String>) {
            val web = Browser.web
            if (web == null) {
                box.v = "\"브라우저가 없음\""; latch.countDown()
            } else {
                onAccess?.invoke()
                // Counting down only in the callback makes a waiter block until the result
                // arrives.
                web.evaluateJavascript(code) { box.v = it; latch.countDown() }
            }
        }
    }
