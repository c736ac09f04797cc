/*
 * Drives the in-app browser from a merchant's product page to its checkout and hands the final
 * payment tap to ShopDecision. prepare polls the current URL until a deadline: on the product page
 * it taps the single buy button once, and on the checkout host it looks for exactly one final
 * payment button to mark and submit. If a login, product or checkout page shows an empty password
 * or option field, it asks the user for help once per page kind and restarts the timeout.
 */
package com.dalvodex.kimchi

import android.os.SystemClock
import java.net.URI
import org.json.JSONObject

object MarketCheckout {
    /**
     * Among visible, enabled buy buttons outside recommendation blocks, keeps only the innermost
     * ones. It returns the single one left, or else the single one whose centre hit-tests to
     * itself. If several remain, it returns the first only when all share tag, href, onclick,
     * formAction and text; otherwise it returns null.
     */
    internal val productButton = """(() => {
        const buttons = [...document.querySelectorAll('button,a,[role=button]')].filter(e =>
            !e.disabled && e.getAttribute('aria-disabled') !== 'true' && e.getClientRects().length &&
            getComputedStyle(e).visibility !== 'hidden' && /^(바로\s*구매(?:하기)?|구매하기)$/.test(e.innerText.trim()) &&
            !e.closest('[class*=recommend i],[class*=related i],[class*=recommendation i]'));
        const leaves = buttons.filter(e => !buttons.some(other => other !== e && e.contains(other)));
        if (leaves.length === 1) return leaves[0];
        const inFront = leaves.filter(e => {
            const r = e.getBoundingClientRect();
            const top = Math.max(0,r.top), bottom = Math.min(innerHeight,r.bottom);
            const left = Math.max(0,r.left), right = Math.min(innerWidth,r.right);
            return top < bottom && left < right && e.contains(document.elementFromPoint((left+right)/2,(top+bottom)/2));
        });
        if (inFront.length === 1) return inFront[0];
        // The merchant can render the same buy control in both the product panel and a sticky bar.
        const target = e => [e.tagName,e.getAttribute('href'),e.getAttribute('onclick'),e.formAction,e.innerText.trim()].join('|');
        return inFront.length && inFront.every(e => target(e) === target(inFront[0])) ? inFront[0] : null;
    })()"""
    // Marks the single final payment button with data-kb="910001" and returns its label.
    private val paymentButton = """(() => {
        const buttons = [...document.querySelectorAll('button,input[type=submit],a,[role=button]')].filter(e =>
            !e.disabled && e.getClientRects().length && /^(?:[\d,]+\s*원\s*)?(?:결제하기|주문하고\s*결제하기|주문\s*결제하기)$/.test((e.innerText || e.value || '').trim()));
        if (buttons.length !== 1) return '';
        document.querySelector('[data-kb="910001"]')?.removeAttribute('data-kb');
        buttons[0].setAttribute('data-kb','910001');
        return (buttons[0].innerText || buttons[0].value).trim();
    })()"""
    /**
     * Pages on these hosts count as "login" even when they also match the product or checkout
     * checks.
     */
    private val loginHosts = setOf("nid.naver.com", "login.11st.co.kr", "signinssl.gmarket.co.kr")
    /**
     * Yields 'yes' when any visible password field, required select or option select is still
     * empty, otherwise an empty string.
     */
    private val needsInput = """(() => {
        const visible = e => e.getClientRects().length && getComputedStyle(e).visibility !== 'hidden';
        return [...document.querySelectorAll('input[type=password],select[required],select[name*=option i]')]
            .some(e => visible(e) && !e.value) ? 'yes' : '';
    })()"""

    /**
     * Returns a user-facing message: either the submit result or why it stopped. org.json throws
     * if "source" or "url" is missing.
     */
    fun prepare(offer: JSONObject): String {
        val source = offer.getString("source")
        val productUrl = offer.getString("url")
        val solved = mutableSetOf<String>()
        var wasProduct = false
        var deadline = SystemClock.elapsedRealtime() + 30_000
        while (SystemClock.elapsedRealtime() < deadline) {
            val url = Browser.currentUrl()
            // An unparsable or non-https URL only waits and retries, still bounded by the
            // deadline.
            val current = runCatching { URI(url) }.getOrNull() ?: run { Thread.sleep(250); continue }
            if (current.scheme != "https") { Thread.sleep(250); continue }
            // After the buy button was tapped, submit once the checkout page shows its final payment button.
            if (wasProduct && MarketPurchase.checkoutHost(source, url)) {
                // The label is empty unless exactly one payment button matched.
                val label = Browser.evalJs(paymentButton)
                if (ShopDecision.finalButton(label)) {
                    return ShopDecision("선택한 상품 구매", current.rawAuthority, offer)
                        .submit(910001, label, Browser::evalJs)
                }
            }
            val viewingProduct = MarketPurchase.sameProduct(productUrl, url)
            // The location.href guard makes the expression falsy if the page navigated after the
            // URL was read, so wasProduct stays false and the tap is retried.
            if (!wasProduct && viewingProduct && Browser.tapElement("location.href === ${JSONObject.quote(url)} && $productButton")) {
                wasProduct = true
            }
            val fingerprint = when {
                current.host in loginHosts -> "login"
                viewingProduct -> "option"
                MarketPurchase.checkoutHost(source, url) -> "checkout"
                else -> ""
            }
            // Each page kind prompts at most once, so a later empty field on the same kind of page
            // is not asked about again.
            if (fingerprint.isNotEmpty() && fingerprint !in solved && Browser.evalJs(needsInput) == "yes") {
                val resolved = Browser.askHelp("판매처에서 로그인 또는 상품 옵션을 선택한 뒤 ‘이어서 해’를 눌러 주세요.")
                // Any reply without the resolved prefix ends preparation without submitting.
                if (!resolved.startsWith("사용자가 해결함")) return "판매처 입력 단계에서 주문 준비를 멈췄어요."
                solved += fingerprint
                // Back on the product page, the buy button has to be tapped again.
                if (MarketPurchase.sameProduct(productUrl, Browser.currentUrl())) wasProduct = false
                // Restart the timeout after the user's help.
                deadline = SystemClock.elapsedRealtime() + 30_000
            }
            Thread.sleep(300)
        }
        // Reached when 30 seconds pass since the start or the last help without a payment submit.
        return "${source}에서 선택한 상품의 주문서를 확인하지 못했어요. 결제 요청은 보내지 않았어요."
    }
}
