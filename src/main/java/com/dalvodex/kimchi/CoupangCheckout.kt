/*
 * Drives a purchase in a WebView from a product page to a confirmed order, but only clicks the
 * final payment button after the user accepts a native dialog. prepare opens the offer URL, polls
 * the page through the bundled order script until the order sheet reports a valid amount, and
 * records the current order count. It then stores an Approval in pending and taps the page's
 * payment button. That tap is expected to raise a JavaScript dialog that reaches confirm, which
 * checks the message against pending and shows the dialog. The shared fields pending and
 * acceptedToken carry the user's answer back to prepare, which then watches for a receipt or
 * compares order counts before and after.
 */
package com.dalvodex.kimchi

import android.app.AlertDialog
import android.net.Uri
import android.os.SystemClock
import android.webkit.JsResult
import android.webkit.WebView
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 쿠팡 주문서에서 사용자 확인을 거쳐 결제를 요청하고 주문 완료를 확인합니다. */
object CoupangCheckout {
    const val COMPLETE = "쿠팡 주문 완료를 확인했어요."
    const val UNCONFIRMED = "결제를 한 번 요청했어요. 아직 주문 완료를 확인할 수 없어요."
    const val HISTORY = "https://mc.coupang.com/ssr/mobile/order/list"
    private val orderHost = "checkout.coupang.com"
    /**
     * Written by prepare and confirm; only the Approval whose token matches the current run may be
     * cleared or accepted.
     */
    private var pending: Approval? = null
    private var acceptedToken: String? = null

    internal fun orderPage(url: String): Boolean {
        val uri = Uri.parse(url)
        return uri.scheme == "https" && uri.host == orderHost &&
            Regex("^/(?:cart|direct)/checkout(?:/.*)?$").matches(uri.path.orEmpty())
    }

    /**
     * evaluateJavascript returns its result as JSON text, so wrapping it in brackets and taking
     * element 0 unwraps a quoted string, for example "\"ready\"" becomes ready; a parse failure
     * yields an empty string.
     */
    private suspend fun eval(view: WebView, code: String): String =
        suspendCancellableCoroutine { cont ->
            view.evaluateJavascript(code) { value ->
                if (cont.isActive) cont.resume(
                    runCatching { JSONArray("[$value]").optString(0) }.getOrDefault(""),
                )
            }
        }

    /** 주문서의 결제 요청을 네이티브 확인 창으로 사용자에게 승인받습니다. */
    fun confirm(
        view: WebView,
        url: String?,
        message: String?,
        result: JsResult?,
    ): Boolean {
        // Returns false for other dialogs so they keep their normal handling; every prefixed
        // message is consumed, and a mismatched one is cancelled.
        if (message?.startsWith("kimchi-order:") != true) return false
        val approval = pending ?: run {
            result?.cancel()
            return true
        }
        // The message must come from the same WebView on the same URL and carry the exact token
        // and amount, for example kimchi-order:<token>:35000.
        if (
            view !== approval.view || url != approval.url || view.url != url ||
            message != "kimchi-order:${approval.token}:${approval.amount}"
        ) {
            result?.cancel()
            return true
        }
        // Groups digits with the default locale's separator, so an amount of 35000 is shown as
        // 35,000원.
        val price = "%,d원".format(approval.amount.toLong())
        AlertDialog.Builder(view.context)
            .setTitle("김치닷 구매 확인")
            .setMessage("${approval.title} · 한 묶음\n배송비 포함 최종 금액 $price")
            .setPositiveButton("$price 구매하기") { _, _ ->
                if (pending === approval && view.url == approval.url) {
                    acceptedToken = approval.token
                    pending = null
                    result?.confirm()
                } else {
                    result?.cancel()
                }
            }
            .setNegativeButton("취소") { _, _ ->
                pending = null
                result?.cancel()
            }
            .setOnCancelListener {
                pending = null
                result?.cancel()
            }
            .show()
        return true
    }

    /**
     * 쿠팡 상품 페이지를 연 뒤 주문서로 이동할 때까지 기다리고 주문서의 금액을 검증합니다.
     * 결제 직전의 네이티브 확인을 통과해야만 결제 버튼을 누르며, 결과 안내 문구를 반환합니다.
     */
    suspend fun prepare(
        view: WebView,
        offer: JSONObject,
        open: (String) -> Unit,
        onAuthentication: (Boolean) -> Unit = {},
        history: suspend (String) -> Int? = { script ->
            withContext(Dispatchers.IO) {
                Browser.side(HISTORY, script, 3600L) { it.toIntOrNull() != null }
                    .toIntOrNull()
            }
        },
    ): String {
        val offerUrl = offer.optString("url")
        val sourceUri = Uri.parse(offerUrl)
        val sourcePath = sourceUri.path.orEmpty()
        if (
            sourceUri.scheme != "https" || sourceUri.host != "www.coupang.com" ||
            !sourcePath.startsWith("/vp/products/")
        ) return "쿠팡 상품 주소를 확인할 수 없어요."
        // Both the itemId and vendorItemId query values are required; a missing one becomes an
        // empty string and fails the digit check.
        val sourceIds = listOf(
            sourceUri.getQueryParameter("itemId").orEmpty(),
            sourceUri.getQueryParameter("vendorItemId").orEmpty(),
        )
        if (sourceIds.any { !Regex("[0-9]+").matches(it) }) return "구매할 상품 옵션을 확인할 수 없어요."
        val title = offer.getString("title")
        val token = UUID.randomUUID().toString()
        // Each value is JSON-quoted, so the title and token can be passed safely as the script's
        // first four arguments.
        val args = listOf(sourceIds[0], sourceIds[1], title, token)
            .joinToString(",") { JSONObject.quote(it) }
        val payloadScript = view.context.assets.open("booking/coupang-order.js")
            .bufferedReader().use { it.readText() }
        val countScript = view.context.assets.open("booking/coupang-orders.js")
            .bufferedReader().use { it.readText() }
        val now = LocalDate.now(ZoneId.of("Asia/Seoul"))
        // Month and day are not zero-padded, so a date in March on the 5th becomes year-3-5.
        val koreanToday = "${now.year}-${now.monthValue}-${now.dayOfMonth}"

        suspend fun read(name: String): String =
            eval(view, "$payloadScript($args,${JSONObject.quote(name)})")

        suspend fun orderCount(): Int? =
            history("$countScript(${JSONObject.quote(title)},${JSONObject.quote(koreanToday)})")

        // 주문서가 아니면 상품 페이지가 준비됐는지 확인한 뒤 주문서 진입을 시도합니다.
        open(offerUrl)
        var quote = ""
        var quoteUrl = ""
        var bridgeOpening = false
        var buyClicked = false
        var readyStableChecks = 0
        // Polls up to 60 times at 350 ms, about 21 seconds in total.
        for (attempt in 0 until 60) {
            delay(350)
            val current = view.url.orEmpty()
            if (orderPage(current)) {
                val payload = read("quote")
                if (payload == "mismatch") {
                    return "주문서의 상품 또는 수량이 선택과 달라 결제를 중단했어요."
                }
                // Accepts only 1 to 9 digits greater than zero, so an empty string, 0, or a longer
                // value keeps polling.
                if (Regex("[0-9]{1,9}").matches(payload) && payload.toLong() > 0) {
                    quote = payload
                    quoteUrl = current
                    break
                }
            } else if (!bridgeOpening) {
                if (read("ready") == "ready") {
                    bridgeOpening = read("openOrder") == "opening"
                }
            } else if (!buyClicked) {
                // 주문서로 넘어가지 않으면 잠시 기다린 뒤 구매 버튼을 직접 누릅니다.
                readyStableChecks++
                if (readyStableChecks >= 10 && read("ready") == "ready") {
                    buyClicked = true
                    withContext(Dispatchers.IO) {
                        Browser.tapElement(
                            "location.hostname === 'www.coupang.com' && " +
                                "location.href === ${JSONObject.quote(current)} && " +
                                "document.querySelector('button.prod-buy-btn[data-kimchi-ready]')",
                        )
                    }
                }
            }
        }
        if (quote.isEmpty()) {
            return "쿠팡 주문서를 확인하지 못했어요. 결제 요청은 보내지 않았어요."
        }

        // Counted before payment so the fallback check at the end has a baseline; null means the
        // count was unavailable.
        val beforeActivity = orderCount()
        // 주문 수 조회 동안 주문서 주소나 금액이 바뀌었으면 중단합니다.
        if (view.url != quoteUrl) return "주문 조건이 바뀌어 결제를 중단했어요."
        if (read("quote") != quote) {
            return "주문 조건이 바뀌어 결제를 중단했어요."
        }
        // Set before approve arms the button, so the dialog raised by the tap can be matched in
        // confirm.
        pending = Approval(view, token, title, quote, quoteUrl)
        val paymentReady = try {
            if (read("approve") != "armed") {
                // Clears pending only if it still belongs to this run, so a newer run's approval
                // is left alone.
                if (pending?.token == token) pending = null
                return "최종 주문 버튼을 확인하지 못했어요."
            }
            val paymentSelector = "button[data-kimchi-payment='$token']"
            withContext(Dispatchers.IO) {
                Browser.tapElement(
                    "location.href === ${JSONObject.quote(quoteUrl)} && " +
                        "document.querySelector(${JSONObject.quote(paymentSelector)})",
                )
            }.also { tapped -> if (!tapped && pending?.token == token) pending = null }
        } finally {
            // 확인 창이 열려 있는 동안 최대 2분 기다린 뒤 남은 승인 요청을 지웁니다.
            val deadline = SystemClock.elapsedRealtime() + 120_000L
            // Also runs on the early return above, where pending is already cleared, so the loop
            // ends at once.
            while (pending?.token == token && SystemClock.elapsedRealtime() < deadline) {
                delay(150)
            }
            if (pending?.token == token) pending = null
        }
        // Payment proceeds only if the tap succeeded and the dialog accepted this exact token.
        if (!(paymentReady && acceptedToken == token)) {
            return "구매 승인이 없어 결제를 진행하지 않았어요."
        }
        // Cleared so the accepted token cannot be reused by a later run.
        acceptedToken = null

        // 결제 인증이 끝나고 주문 완료 화면이 나타날 때까지 기다립니다.
        repeat(40) {
            delay(500)
            val challengeVisible = read("auth") == "visible"
            onAuthentication(challengeVisible)
            // return@repeat skips only the receipt check, so a visible authentication step extends
            // no deadline but simply uses up polls.
            if (challengeVisible || PopupWindow.waitingForPaymentAuthentication(view)) return@repeat
            if (read("receipt") == "complete") {
                return COMPLETE
            }
        }
        // 완료 화면을 확인하지 못하면 결제 전후의 주문 수를 비교합니다.
        val afterActivity = orderCount()
        // A missing count on either side gives UNCONFIRMED; for example, 3 orders before and 4
        // after gives COMPLETE.
        val created = beforeActivity != null && afterActivity != null &&
            afterActivity > beforeActivity
        return if (created) COMPLETE else UNCONFIRMED
    }

    /**
     * Snapshot of what the user is asked to approve; confirm compares every field except title
     * against the live dialog.
     */
    private data class Approval(
        val view: WebView,
        val token: String,
        val title: String,
        val amount: String,
        val url: String,
    )
}
