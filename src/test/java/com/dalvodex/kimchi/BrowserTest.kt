/*
 * Drives Browser and its tools against a WebView subclass that records every script it is asked to
 * run, answers each from a lambda, and fires page-started and page-finished on its client 300 ms
 * after each load. Tool calls run on a background thread while the test thread keeps idling the
 * main looper, so work posted to the main thread by the browser and by the delayed load can
 * proceed. Cookies are cleared before each test, which the payment test relies on to begin with no
 * login cookie.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolRegistry
import java.time.Duration
import java.util.Collections
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The agent's browser under Robolectric's WebView. Robolectric runs no page script, so the view
 * below answers each script the way the page would and finishes each load shortly after it starts.
 */
@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    /**
     * answer maps a script's text to the JSON-encoded value the page would return.
     */
    private class PageView(ctx: Context, val answer: (String) -> String) : WebView(ctx) {
        /**
         * Synchronized, so adds and the test's later reads do not race if they come from different
         * threads.
         */
        val scripts: MutableList<String> = Collections.synchronizedList(mutableListOf())
        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            scripts += script
            // Answers synchronously, inside the evaluateJavascript call itself.
            resultCallback?.onReceiveValue(answer(script))
        }
        override fun loadUrl(url: String) {
            super.loadUrl(url)
            // Posted on the main looper, so the load completes only when the looper is idled, and
            // it goes to whichever client is set at that moment.
            Handler(Looper.getMainLooper()).postDelayed({
                webViewClient.onPageStarted(this, url, null)
                webViewClient.onPageFinished(this, url)
            }, 300)
        }
    }

    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the Store is only built on first use inside a test.
     */
    private val env by lazy { ToolEnv(ctx, Store(ctx)) }

    /** A page whose body has text and whose control list names its address. */
    private fun page(extra: (String) -> String? = { null }) = PageView(ctx) { js ->
        extra(js) ?: when {
            // The control-list script gets a quoted string holding the current URL, a title and
            // the page body; quote gives the JSON-string form that evaluateJavascript results
            // take.
            js.contains("--- 누를 수 있는 것 ---") -> JSONObject.quote("URL: ${Browser.web?.url}\n제목: 김치\n--- 본문 ---\n배추김치 만드는 법")
            // The text-length script gets 120, so the page counts as having text.
            js.contains("innerText||'').trim().length") -> "120"
            else -> "\"\""
        }
    }

    /** Runs the call on a worker, as the agent does, while this thread serves the main looper. */
    private fun <T> agent(call: () -> T): T {
        // runCatching keeps any exception from the worker so it is rethrown on the test thread.
        var out: Result<T>? = null
        val t = Thread { out = runCatching(call) }.apply { start() }
        // Advances the looper by 50 ms and sleeps 10 ms of real time on each pass, until the
        // worker ends.
        while (t.isAlive) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
        return out!!.getOrThrow()
    }

    @Before fun clean() { CookieManager.getInstance().removeAllCookies(null) }

    @Test fun browserOpenLoadsThePageAndReportsIt() {
        val web = page().also { Browser.attach(it) }
        // browser_open runs through the registry, as the agent calls it.
        val out = agent { ToolRegistry.run(env, "browser_open", JSONObject().put("url", "https://www.example.org/kimchi")) }
        assertEquals("https://www.example.org/kimchi", web.url)
        assertTrue(out, out.contains("URL: https://www.example.org/kimchi") && out.contains("배추김치 만드는 법"))
    }

    @Test fun paymentPageWaitsForLoginThenGetsTheCheckoutGuard() {
        val web = page().also { Browser.attach(it) }
        val pay = "https://order.pay.naver.com/orderSheet/1"
        // With no login cookie the open returns a message instead of loading.
        val blocked = agent { Browser.open(pay) }
        assertTrue(blocked, blocked.contains("로그인이 안 돼 있음"))
        // A null URL shows that nothing was loaded.
        assertEquals(null, web.url)
        // A login cookie for the payment site's domain lets the second open go ahead.
        CookieManager.getInstance().setCookie("https://naver.com", "NID_AUT=abc")
        agent { Browser.open(pay) }
        assertEquals(pay, web.url)
        // The guard script is read from the app's assets.
        val guard = ctx.assets.open("booking/checkout.js").bufferedReader().use { it.readText() }
        assertTrue(guard.contains("window.__kimchiShopDecision") && guard.contains("window.__kimchiShopReceipt"))
        // The guard must have been evaluated exactly as stored.
        assertTrue(web.scripts.contains(guard))
    }

    @Test fun contentListAnswersWhatTheScriptReturns() {
        val list = """{"site":"m.blog.naver.com","count":1,"items":[{"kind":"blog","title":"김장 후기","url":"https://blog.naver.com/a/223456789012"}]}"""
        // This page answers content_list scripts with the fixed list and leaves others to the
        // default answers.
        val web = page { js -> if (js.contains("content_list:")) JSONObject.quote(list) else null }
        Browser.attach(web)
        val out = agent { ToolRegistry.run(env, "content_list", JSONObject().put("kind", "blog").put("max", 50)) }
        assertEquals(list, out)
        // The tool is asked for 50 items, but the script is expected to end with a call carrying
        // max 30 and the kind, in that key order.
        assertTrue(web.scripts.any { it.contains("content_list:") && it.endsWith("""({"max":30,"kind":"blog"})""") })
    }
}
