/*
 * Lets an in-app WebView press a seller's final purchase or cancellation button only after the
 * user approves a native dialog. submit checks the request text and button label, asks page script
 * for the order details, and publishes a single static pending Review. It then taps the button and
 * waits on that review's latch. confirm releases the latch when the page sends
 * "kimchi-shop:<token>" and the user answers the dialog. After approval, submit polls the page for
 * a receipt state and can pause once for payment authentication. Its finally block clears pending
 * and resets the page script.
 */
package com.dalvodex.kimchi

import android.app.AlertDialog
import android.net.Uri
import android.os.SystemClock
import android.webkit.JsResult
import android.webkit.WebView
import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class ShopDecision(private val request: String, private val selectedOrigin: String? = null, private val offer: JSONObject? = null) {
    /**
     * Set before the tap, so even a failed or denied attempt blocks any repeat from the same
     * instance.
     */
    private var attempted = false

    /**
     * decided is counted down exactly once by whichever dialog path ends; approved is volatile
     * because the dialog handler writes it and submit reads it after await returns.
     */
    private data class Review(val view: WebView, val url: String, val token: String, val detail: JSONObject, val cancel: Boolean) {
        val decided = CountDownLatch(1)
        @Volatile var approved = false
    }

    fun submit(id: Int, label: String, evaluate: (String) -> String): String {
        // The whole trimmed label must match, so "주문 취소하기" counts as a cancel but "주문 취소하기 안내"
        // does not.
        val cancel = cancellation.matches(label.trim())
        val text = request.substringBefore(" (https://")
        // The request must contain no negation or inquiry wording and must name the action: "취소"
        // for a cancel, or a purchase word without "취소" for a payment.
        if (!Regex("하지\\s*마|말아|말고|여부|방법|가능한지|조회|내역.{0,5}(?:보여|확인)").containsMatchIn(text) &&
            (if (cancel) text.contains("취소") else Regex("구매|주문|결제|사\\s*줘|이걸로").containsMatchIn(text) && !text.contains("취소")) &&
            !Browser.headless) {
            val view = Browser.web ?: return "주문 화면이 열리지 않았어요."
            val current = Browser.currentUrl()
            val uri = Uri.parse(current)
            // Only https pages qualify, on a listed host or on exactly the authority of the
            // product the user chose.
            if (uri.scheme != "https" || (uri.host !in hosts && (selectedOrigin == null || uri.encodedAuthority != selectedOrigin))) {
                return "이 판매처의 주문 확인 화면을 지원하지 않아요."
            }
            if (attempted) return "이 요청에서는 이미 결정했어요. 다시 누르지 말고 주문 내역을 확인하세요."
            val token = UUID.randomUUID().toString()
            val action = if (cancel) "cancel" else "pay"
            // The token passed here must come back as the page's "kimchi-shop:<token>" message
            // before confirm will show a dialog; a reply that is not JSON stops here.
            val detail = evaluate("window.__kimchiShopDecision?.($id,'$action','$token') || ''")
                .let { runCatching { JSONObject(it) }.getOrNull() }
                ?: return "상품·수량·최종 금액을 확인할 수 없어요. 해당 주문의 상세 확인 화면을 먼저 열어 주세요."
            // For a chosen offer, the checkout host must belong to its source, titles must match
            // after normalize, the quantity must be exactly "1" and the amount must be positive.
            offer?.let { chosen ->
                val checkoutHost = MarketPurchase.checkoutHost(chosen.optString("source"), current)
                if (!checkoutHost ||
                    detail.optString("title").normalize() != chosen.optString("title").normalize() ||
                    detail.optString("quantity") != "1" || detail.optLong("amount") <= 0L) {
                    evaluate("window.__kimchiShopDecision?.(0)")
                    return "주문서의 판매처·상품명·수량을 선택과 대조할 수 없어 결제를 멈췄어요."
                }
            }
            val expression = "window.__kimchiShopReceipt?.($detail,'$action') || ''"
            // An existing receipt means the seller already handled this order, so nothing is
            // pressed again.
            if (evaluate(expression).isNotBlank()) return "이미 판매처의 처리 결과가 있어요. 주문 내역을 확인해 주세요."
            val review = Review(view, current, token, detail, cancel)
            // The class-wide lock allows only one pending decision across all instances.
            synchronized(ShopDecision::class.java) {
                if (pending != null) return "진행 중인 주문 결정을 기다려 주세요."
                pending = review
            }
            try {
                attempted = true
                // The tap only hits if the page is still at the reviewed URL and the button
                // carrying data-kb id is present.
                val marker = "location.href === ${JSONObject.quote(current)} && document.querySelector('[data-kb=\"$id\"]')"
                // A failed tap, 120 s without an answer, or a refusal all end here without
                // polling.
                if (!Browser.tapElement(marker) || !review.decided.await(120, TimeUnit.SECONDS) || !review.approved) {
                    return "구매 또는 취소 요청의 승인을 확인하지 못했어요. 다시 실행하지 마세요."
                }
                // Poll the seller page for the receipt state, pausing once for payment authentication.
                val deadline = SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(5)
                var checks = 0
                var checkout = false
                // 14 checks of 450 ms give about 6.3 s of polling; resetting checks after
                // authentication lets the 5-minute deadline become the real bound.
                while (checks < 14 && SystemClock.elapsedRealtime() < deadline) {
                    Thread.sleep(450)
                    // continue skips checks++, so a visible payment popup pauses the count and
                    // only the deadline limits it.
                    if (offer != null && Browser.paymentPopupVisible()) continue
                    val price = Uri.parse(Browser.currentUrl())
                    val approvedCheckout = offer != null &&
                        MarketPurchase.checkoutHost(offer.optString("source"), price.toString())
                    // Receipt states are read only from https pages on the starting host or the
                    // offer's approved checkout host.
                    if (price.scheme == "https" && (price.host == uri.host || approvedCheckout)) {
                        when (evaluate(expression)) {
                            "ordered" -> return "판매처에서 해당 상품의 주문 완료와 주문번호를 확인했어요."
                            "cancelled" -> return "판매처에서 해당 주문번호의 취소 완료를 확인했어요."
                            "requested" -> return "판매처에서 취소 신청 접수를 확인했어요. 환불 완료 여부는 별도예요."
                        }
                        // Asks for help at most once per submit, and only when a password field or
                        // authentication iframe is actually rendered.
                        if (offer != null && !checkout &&
                            evaluate("Boolean([...document.querySelectorAll('input[type=password],iframe[title*=인증]')].some(e=>e.getClientRects().length))") == "true") {
                            val outcome = Browser.askHelp("결제사의 인증을 마친 뒤 ‘이어서 해’를 눌러 주세요.")
                            // Any answer other than a solved one stops polling and falls through
                            // to the "requested once" message.
                            if (!outcome.startsWith("사용자가 해결함")) break
                            checks = 0
                            checkout = true
                        }
                    }
                    checks++
                }
                return "판매처에 한 번 요청했어요. 다시 실행하지 말고 주문 내역에서 접수 또는 완료 상태를 확인하세요."
            } finally {
                // Runs on every exit after registration, including early returns, so a stale
                // review cannot approve a later dialog.
                pending = null
                evaluate("window.__kimchiShopDecision?.(0)")
            }
        }
        return "이 요청에는 해당 주문 작업을 실행할 수 없어요."
    }

    /**
     * For example, "Kimchi 1kg!" becomes "kimchi1kg".
     */
    private fun String.normalize() = lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)

    companion object {
        // Matches labels such as "12,000원 결제하기" or "place order", with or without a leading price.
        private val purchase = Regex("(?:[\\d,]+\\s*원\\s*)?(?:결제하기|주문하고\\s*결제하기|주문\\s*결제하기|pay now|place order)", RegexOption.IGNORE_CASE)
        private val cancellation = Regex("주문\\s*취소(?:하기|\\s*신청|\\s*확정)?|취소\\s*(?:신청하기|신청|요청|확정|완료하기)")

        private val hosts = setOf(
            "order.pay.naver.com", "orders.pay.naver.com", "m.pay.naver.com",
            "pay.naver.com", "smartstore.naver.com", "m.smartstore.naver.com", "brand.naver.com",
            "checkout.coupang.com", "mc.coupang.com", "order.coupang.com",
            "order.11st.co.kr", "buy.gmarket.co.kr"
        )

        @Volatile private var pending: Review? = null

        // True only while an approved purchase review, not a cancel review, belongs to this very
        // WebView.
        fun authenticating(view: WebView) = pending?.let { it.view === view && !it.cancel && it.approved } == true

        fun finalButton(label: String) = purchase.matches(label.trim()) || cancellation.matches(label.trim())

        // chosen is a 1-based item index. The URL is used only if the last user request quotes it
        // as "(url)".
        fun fromMessages(history: List<Msg>): ShopDecision {
            val request = history.lastOrNull { it.role == "user" }?.text.orEmpty()
            val selected = history
                .asReversed().asSequence().filter { it.role == "assistant" }
                .flatMap { message -> (0 until message.actions.length()).asSequence().mapNotNull(message.actions::optJSONObject) }
                .filter { it.optString("type") == "products" && it.optInt("chosen") > 0 }
                .mapNotNull { action -> action.optJSONArray("items")?.optJSONObject(action.optInt("chosen") - 1)?.optString("url") }
                .firstOrNull { offerUrl -> offerUrl.isNotBlank() && request.contains("($offerUrl)") }
            val origin = selected
                ?.let(Uri::parse)?.takeIf { it.scheme == "https" && it.userInfo == null }?.encodedAuthority
            return ShopDecision(request, origin)
        }

        fun confirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            // Returns false for unrelated messages so they get normal handling; true means this
            // call took ownership of result.
            if (message == null || !message.startsWith("kimchi-shop:")) return false
            val review = pending
            // A dialog from a different view, a moved page or a wrong token is refused without
            // asking the user.
            if (review == null || review.view !== view || url != review.url || view.url != url || message != "kimchi-shop:${review.token}") {
                result?.cancel()
                return true
            }
            val detail = review.detail
            // For example, an amount of 12000 is shown as "12,000원".
            val amount = String.format(Locale.KOREA, "%,d원", detail.getLong("amount"))
            val work = if (review.cancel) "환불 예정" else "최종 결제"
            val order = detail.optString("order")
                .takeIf(String::isNotBlank)
                ?.let { "\n주문번호 $it" }
                .orEmpty()
            AlertDialog.Builder(view.context)
                .setTitle(if (review.cancel) "이 주문을 취소할까요?" else "이 상품을 구매할까요?")
                .setMessage(
                    "${detail.getString("title")} · 수량 ${detail.getString("quantity")}\n$work $amount$order\n" +
                            Uri.parse(url).host
                )
                .setPositiveButton(if (review.cancel) "주문 취소하기" else "$amount 구매하기") { _, _ ->
                    if (pending === review && view.url == url) {
                        review.approved = true
                        result?.confirm()
                    } else {
                        result?.cancel()
                    }
                    // Each dialog path counts down, so submit's await ends as soon as the user
                    // answers.
                    review.decided.countDown()
                }
                .setNegativeButton("돌아가기") { _, _ ->
                    result?.cancel()
                    review.decided.countDown()
                }
                .setOnCancelListener {
                    result?.cancel()
                    review.decided.countDown()
                }
                .show()
            return true
        }
    }
}
