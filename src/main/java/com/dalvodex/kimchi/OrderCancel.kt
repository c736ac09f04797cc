/*
 * Parses a typed cancel or return request into an Ask, then drives the market's order-list page in
 * Browser with injected JavaScript to cancel the order or start a return. run opens the list URL
 * from lists and polls finder until a matching order's button carries data-kimchi-cancel. It taps
 * that button, taps again on an order-management page when finder reports via 'manage', and then
 * hands off: returns go to returnFlow, and cancels loop over stepper. stepper marks reason radios
 * and next buttons with data-kimchi-step for tapping, and marks a lone final button with data-kb
 * for ShopDecision. finder and stepper each clear their own old marks before setting new ones, and
 * the polling loops check cancelled on every pass.
 */
package com.dalvodex.kimchi

import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject

/**
 * 마켓의 주문목록 웹 화면을 열어 주문 취소나 반품 신청을 한 단계씩 진행한다.
 */
object OrderCancel {

    /**
     * market is the matched market name, or empty when none was found; product is the leftover
     * item words; returning is true for a return request.
     */
    data class Ask(val market: String, val product: String, val returning: Boolean = false)

    /**
     * parse tries ask first and askReturn second, and uses the first capture group of whichever
     * matches as the rest of the sentence.
     */
    private val ask = Regex("")
    private val askReturn = Regex("")

    /**
     * Returns null when neither pattern matches the whole trimmed text, when the rest mentions
     * another task, or when no market is named and the request is neither a return nor an inquiry
     * form.
     */
    fun parse(text: String): Ask? {
        val t = text.trim()
        /**
         * This is true exactly when ask fails, so whenever the next line does not return null, the
         * match came from askReturn.
         */
        val returning = ask.matchEntire(t) == null
        val re = ask.matchEntire(t) ?: askReturn.matchEntire(t) ?: return null
        var rest = re.groupValues[1]
        // 예약·알림·송금 같은 다른 일이나 방법을 묻는 말은 취소 지시로 보지 않는다.
        if (other.containsMatchIn(rest)) return null
        /**
         * linkedMapOf keeps insertion order, so when several aliases appear, the first one
         * contained (ignoring case) wins.
         */
        val hit = names.entries.firstOrNull { rest.contains(it.key, ignoreCase = true) }
        // 마켓 이름이 없으면 반품 요청이거나 inquiry 꼴일 때만 받는다.
        if (hit == null && !returning && !inquiry.containsMatchIn(rest)) return null
        /**
         * Every alias is stripped, not only the one that matched, so the product text is left
         * without market names.
         */
        for (alias in names.keys) rest = rest.replace(alias, " ", ignoreCase = true)
        /**
         * Each pass appends a space, so a filler at the very end still has whitespace after it;
         * the second pass catches fillers that become matchable only after the first removal.
         */
        repeat(2) { rest = filler.replace("$rest ", " ") }
        return Ask(hit?.value ?: "", Regex("").replace(rest.trim(), " "), returning)
    }

    // 취소와 상관없는 다른 일이나 방법 문의를 가르는 낱말
    private val other = Regex("예약|일정|알람|알림|구독|전화|문자|메일|송금|이체|회의|약속|하지\\s*마|말고|방법|가능|어떻게")
    /**
     * inquiry only lets a request with no market name through; other is checked first, so an
     * inquiry that also hits other is still rejected.
     */
    private val inquiry = Regex("")

    // 마켓 별칭 → 마켓 이름. 앞에 둔 별칭이 먼저 맞는다.
    private val names = linkedMapOf(
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "",
        "" to "",
        "스마트스토어" to "",
        "" to "",
    )

    // 품명에서 뺄 군더더기
    private val filler = Regex("")

    // 마켓별 주문목록 주소
    val lists = mapOf(
        "" to "https://mc.coupang.com/ssr/mobile/order/list",
        "" to "https://m.11st.co.kr/MW/MyPage/V1/orderDeliveryList.tmall",
        "" to "https://my.gmarket.co.kr/",
        "" to "https://new-m.pay.naver.com/historybenefit/paymenthistory",
    )

    // 취소 화면을 한 단계씩 읽는다 — 완료면 'done', 사유 라디오를 골라야 하면 'reason',
    // 최종 단추가 하나면 'final:단추 글자', 다음 단추가 하나면 'next'.
    internal val stepper = """(() => {
        const visible = e => e.getClientRects().length && getComputedStyle(e).visibility !== 'hidden';
        const label = e => (e.innerText || e.value || e.getAttribute('aria-label') || '').replace(/\s+/g,' ').trim();
        const heads = [...document.querySelectorAll('h1,h2,h3,[role=heading],[role=status]')].filter(visible).map(label);
        if (heads.some(h => /취소(?:가)?\s*완료|취소\s*(?:신청|요청)(?:이)?\s*(?:접수|완료)/.test(h))) return 'done';
        const buttons = [...document.querySelectorAll('button,input[type=submit],input[type=button],a,[role=button]')].filter(e => visible(e) && !e.disabled && e.getAttribute('aria-disabled') !== 'true');
        const final = buttons.filter(e => !e.hasAttribute('data-kimchi-cancel') && /^(?:주문\s*취소(?:하기|\s*신청|\s*확정)?|취소\s*(?:신청하기|신청|요청|확정|완료하기))$/.test(label(e)));
        document.querySelectorAll('[data-kimchi-step]').forEach(e => e.removeAttribute('data-kimchi-step'));
        const reasons = [...document.querySelectorAll('input[type=radio]')].filter(e => {
            const box = e.closest('label') || document.querySelector('label[for="' + e.id + '"]') || e.parentElement;
            return box && visible(box);
        });
        if (reasons.length && !reasons.some(e => e.checked)) {
            const box = e => e.closest('label') || document.querySelector('label[for="' + e.id + '"]') || e.parentElement;
            const pick = reasons.find(e => /단순\s*변심|주문\s*실수|잘못\s*주문|필요\s*없|다른\s*상품/.test(label(box(e)))) || reasons[0];
            box(pick).setAttribute('data-kimchi-step','1');
            return 'reason';
        }
        if (final.length === 1) {
            document.querySelector('[data-kb="910002"]')?.removeAttribute('data-kb');
            final[0].setAttribute('data-kb','910002');
            return 'final:' + label(final[0]);
        }
        const next = buttons.filter(e => /^(?:다음|다음\s*단계|다음으로|계속|계속하기)$/.test(label(e)));
        if (next.length === 1) { next[0].setAttribute('data-kimchi-step','1'); return 'next'; }
        return '';
    })()"""

    // 비밀번호 칸이 보이면 로그인 화면으로 본다.
    private val needsLogin = """(() => [...document.querySelectorAll('input[type=password]')].some(e => e.getClientRects().length) ? 'yes' : '')()"""

    // 주문목록에서 품명 낱말이 모두 든 주문 칸을 찾아 그 단추에 data-kimchi-cancel 표식을 단다.
    // 이미 끝난 주문은 건너뛰고 ended로 센다.
    internal fun finder(product: String, returning: Boolean = false): String = """${JSONObject.quote(product)}.toLowerCase().split(/\s+/).filter(Boolean);
        const norm = t => t.toLowerCase().replace(/[\s,]/g,'');
        const all = [...document.querySelectorAll('a,button,[role=button]')].filter(e => visible(e) && !e.disabled);
        let ended = 0;
        const pick = (re, skip) => {
            const buttons = all.filter(e => re.test(label(e)));
            const rows = [];
            for (const b of buttons) {
                let row = b.parentElement;
                while (row && row !== document.body && (row.innerText || '').trim().length < 40) row = row.parentElement;
                if (!row || row === document.body) continue;
                // 그 주문만 담은 가장 큰 칸(상태 글자가 단추 줄 밖에 있다)
                let block = row;
                while (block.parentElement && block.parentElement !== document.body && (block.parentElement.innerText || '').length < 600
                    && buttons.filter(o => block.parentElement.contains(o)).length === 1
                    && ((block.parentElement.innerText || '').match(/\d{4}\.\s*\d{1,2}\.\s*\d{1,2}/g) || []).length <= 1) block = block.parentElement;
                const text = (block.innerText || '').replace(/\s+/g,' ').trim();
                if (text.length > 1500 || !words.every(w => norm(text).includes(norm(w)))) continue;
                if (skip.test(text)) { ended++; continue; }
                rows.push({b, text});
            }
            return rows;
        };
        document.querySelectorAll('[data-kimchi-cancel]').forEach(e => e.removeAttribute('data-kimchi-cancel'));
        let via = 'cancel', rows = ${returning} ? [] : pick(want, /취소\s*(?:완료|접수)/);
        if (!rows.length) { via = 'manage'; rows = pick(manage, ${returning} ? /취소\s*(?:완료|접수)|반품\s*(?:완료|접수)/ : over); }
        if (!rows.length) return JSON.stringify({count:0, text:'', ended});
        rows[0].b.setAttribute('data-kimchi-cancel','1');
        return JSON.stringify({count:rows.length, text:rows[0].text.slice(0,140), via});
    })()"""

    // 주문 관리 화면의 상태를 읽는다 — 아직 목록 주소 그대로면 빈 값을 돌려준다.
    internal fun opener(listUrl: String, returning: Boolean = false): String = """(() => {
        if (location.href === ${JSONObject.quote(listUrl)}) return '';
        const visible = e => e.getClientRects().length && getComputedStyle(e).visibility !== 'hidden';
        // 쿠팡은 '교환, 반품 신청' 아래에 '…까지 신청 가능'이 한 줄 더 붙는다 → 첫 줄만 본다
        const first = e => (e.innerText || e.value || '').trim().split('\n')[0].replace(/\s+/g,' ').trim();
        const want = ${returning}${returning}"""

    /** 주문목록을 열어 맞는 주문을 찾고, 취소(또는 반품) 화면을 끝까지 진행한다. 막히면 보내지 않고 알린다. */
    fun run(request: String, ask: Ask, onStep: (String) -> Unit,
            cancelled: () -> Boolean): Reply {
        // getValue throws NoSuchElementException when ask.market is not a key of lists.
        val url = lists.getValue(ask.market)
        val verb = if (ask.returning) "" else ""
        val step = "${ask.market} 주문목록에서 $verb"
        fun reply(text: String, needHand: Boolean = true) =
            Reply(text, JSONArray(), listOf(step))

        onStep(step)

        // Without a visible browser nothing is tried, because every later step taps and reads the
        // live page.
        if (Browser.headless) return reply("$verb${if (ask.returning) "" else ""} 화면을 열어 둔 상태에서만 할 수 있어요.")
        // The text Browser.open returns is checked for the not-logged-in phrase before any polling
        // starts.
        if (Browser.open(url).contains("로그인이 안 돼 있음")) {
            return reply("${ask.market} 로그인이 안 돼 있어요. 🔗 연결에서 로그인한 뒤 다시 말해 주세요.", false)
        }

        // 주문목록에서 맞는 주문 칸이 잡힐 때까지 기다린다.
        val findUntil = SystemClock.elapsedRealtime() + 25_000L
        // ended keeps the count of finished orders from the latest finder result, so the checks
        // after the loop can tell 'nothing found' from 'only finished orders'.
        var ended = 0
        var row: JSONObject? = null
        // This gives about 60 passes at 400 ms within 25 seconds. Each pass checks cancellation
        // and a visible password field before it runs finder.
        while (row == null && SystemClock.elapsedRealtime() < findUntil) {
            if (cancelled()) return reply("", false)
            Thread.sleep(400)
            if (Browser.evalJs(needsLogin) == "yes") {
                return reply("${ask.market} 로그인이 풀려 있어요. 🔗 연결에서 로그인한 뒤 다시 말해 주세요.")
            }
            // finder splits product into lower-case words. For each candidate button it climbs to
            // the first ancestor with at least 40 characters of text, then widens while the parent
            // stays under 600 characters, holds no other candidate button and shows at most one
            // yyyy.m.d date. A block is kept only if it contains every word, with spaces and
            // commas ignored; an empty product gives no words, so every block passes. Output that
            // cannot be parsed becomes null.
            row = runCatching { JSONObject(Browser.evalJs(finder(ask.product, ask.returning))) }.getOrNull()
            if (row != null) ended = row.optInt("ended")
            // continue leaves the loop because row is now non-null; otherwise row is reset, so a
            // count-0 result keeps polling.
            if (row != null && row.optInt("count") > 0) continue
            row = null
        }
        // The finished-orders offer is checked before both not-found replies, so a finished match
        // leads to the return suggestion.
        if (row == null && ended > 0) {
            return offerReturn(ask, step,
                "${ask.market}${if (ask.product.isNotEmpty()) ask.product else ""} 주문은 이미 배송이 끝나 취소할 수 없어요.")
        }
        if (row == null && ask.returning) {
            return reply("${ask.market} 주문목록에서${if (ask.product.isNotEmpty()) ask.product else ""} 반품할 주문을 찾지 못했어요.")
        }
        if (row == null) {
            return reply(
                if (ask.product.isEmpty()) "${ask.market} 주문목록에서 취소할 수 있는 주문을 찾지 못했어요. 이미 배송이 시작됐거나 취소된 주문일 수 있어요."
                else "${ask.market} 주문목록에서 ‘${ask.product}’ 주문 중 취소할 수 있는 것을 찾지 못했어요."
            )
        }
        val productName = Regex("").replace(row.optString("text"), "")

        val origin = Browser.currentUrl()
        // The predicate holds only while the page is still at the list URL and a marked button
        // exists.
        if (!Browser.tapElement("location.href === ${JSONObject.quote(origin)} && document.querySelector('[data-kimchi-cancel]')")) {
            return reply("주문목록에서 그 주문을 열지 못했어요.")
        }
        // 주문 관리 화면을 거치는 마켓은 그 화면에서 취소 단추를 한 번 더 누른다.
        if (row.optString("via") == "manage") {
            // A 'delivered' reading is trusted only if a second read 1.5 seconds later agrees;
            // otherwise state is cleared and polling goes on.
            val openUntil = SystemClock.elapsedRealtime() + 15_000L
            var state = ""
            while (state != "" && SystemClock.elapsedRealtime() < openUntil) {
                if (cancelled()) return reply("그만했어요. 취소 요청은 보내지 않았어요.", false)
                Thread.sleep(500)
                state = Browser.evalJs(opener(origin, ask.returning)).trim(*charArrayOf())
                if (state != "delivered") continue
                // 잠시 뒤 다시 봐도 배송됨이면 그대로 믿는다.
                Thread.sleep(1500)
                if (Browser.evalJs(opener(origin)).trim(*charArrayOf()) == "delivered") break
                state = ""
            }
            // A confirmed 'delivered' leads to the return offer; any other non-empty state ends
            // with a reply that depends on returning.
            if (state == "delivered") {
                return offerReturn(ask, step, "이미 배송된 주문이라 취소는 안 돼요.")
            }
            if (state != "" && ask.returning) {
                return reply("주문 관리 화면에 반품 신청이 없어요. 반품 기간이 지났거나 반품이 안 되는 상품일 수 있어요.\n$productName")
            }
            if (state != "") {
                return reply("주문 관리 화면에서 취소 단추를 찾지 못했어요. 배송이 시작돼 취소가 막힌 주문일 수 있어요.\n$productName")
            }
            // The management URL is captured so the second tap is tied to that page, just as the
            // first tap was tied to the list.
            val managed = Browser.currentUrl()
            if (!Browser.tapElement("location.href === ${JSONObject.quote(managed)} && document.querySelector('[data-kimchi-cancel]')")) {
                return reply("주문 관리 화면의 취소 단추를 누르지 못했어요.")
            }
        }
        // Returns go to returnFlow, which only reads the page and never submits.
        if (ask.returning) return returnFlow(ask, productName, onStep, cancelled, ::reply)
        onStep("취소 사유 선택 후 취소 확인 화면 열기")

        var filled = 0
        val stepUntil = SystemClock.elapsedRealtime() + 40_000L
        // The loop stops after 8 successful taps or 40 seconds. A pass that attempts a tap takes
        // at least 1.1 seconds because of the two sleeps.
        while (SystemClock.elapsedRealtime() < stepUntil && filled < 8) {
            if (cancelled()) return reply("그만했어요. 취소 요청은 보내지 않았어요.", false)
            Thread.sleep(500)
            // stepper checks in this order: a completion heading gives 'done'; an unchecked group
            // of visible radios gets its preferred reason label marked, or the first label, giving
            // 'reason'; exactly one final button gets data-kb and gives 'final:' plus its label;
            // exactly one next button gives 'next'; anything else gives an empty string. Because
            // radios come first, a reason is chosen before the final button is offered.
            val now = Browser.evalJs(stepper)
            if (now == "done") return reply("${ask.market}에서 주문 취소가 접수된 것을 확인했어요.\n$productName")
            if (now.startsWith("final:")) {
                // 표식(data-kb=910002)을 단 최종 단추는 ShopDecision에 넘기고, 돌아온 문장으로 답을 정한다.
                val say = ShopDecision(request).submit(910002, now.removePrefix("final:"), Browser::evalJs)
                return when {
                    // A refusal phrase leaves the order as it was; a sentence without the expected
                    // acknowledgement phrases goes to byHand; any other sentence is shown with
                    // productName.
                    say.contains("승인을 확인하지") -> reply("취소를 승인하지 않아 주문은 그대로 뒀어요.\n$productName")
                    "" !in say && "취소 신청 접수" !in say && "" !in say -> byHand(ask, productName, ::reply)
                    else -> reply("$say\n$productName")
                }
            }
            // An empty result means the page is still loading or unclear, so the loop polls again
            // without tapping.
            if (now != "reason" && now != "next") continue
            val here = Browser.currentUrl()
            // filled counts only taps that succeeded on the unchanged URL, so failed taps do not
            // use up the limit of 8.
            if (Browser.tapElement("location.href === ${JSONObject.quote(here)} && document.querySelector('[data-kimchi-step]')")) {
                filled++
            }
            // The pause after a tap gives the next screen time to render before stepper reads it
            // again.
            Thread.sleep(600)
        }

        // The loop ended on the time limit or the tap limit without a done or final result.
        return byHand(ask, productName, ::reply)
    }

    /** 취소 화면을 끝까지 진행하지 못했을 때, 요청을 보내지 않았다고 알린다. */
    private fun byHand(ask: Ask, productName: String, reply: (String, Boolean) -> Reply): Reply {
        return reply("${ask.market} 취소 화면을 끝까지 읽지 못해 취소 요청은 보내지 않았어요. 주문은 그대로예요.\n$productName", false)
    }

    // 배송이 끝나 취소할 수 없는 주문엔 반품 신청을 권하는 선택지를 붙인다.
    private fun offerReturn(ask: Ask, step: String, message: String): Reply {
        // Empty parts are dropped, so with an empty product the option reads as the market
        // followed by the fixed phrase.
        val item = listOf(ask.market, ask.product, "주문 반품 신청해줘").filter { it.isNotEmpty() }.joinToString(" ")
        // recommend 0 points at the first option, the return request text.
        return Reply("$message 반품을 신청해 드릴까요?", JSONArray().put(JSONObject().put("type", "choices").put("question", "반품을 신청해 드릴까요?").put("options", JSONArray().put(item).put("")).put("recommend", 0)), listOf(step))
    }

    // 반품 신청 화면을 읽어, 반품이 막혔는지 사유 선택 단계까지 왔는지만 알린다. 신청은 보내지 않는다.
    private fun returnFlow(ask: Ask, productName: String, onStep: (String) -> Unit,
                           cancelled: () -> Boolean,
                           reply: (String, Boolean) -> Reply): Reply {
        onStep("반품 신청 화면 확인")
        // unavailable detects a blocked return, and reason detects that the page has reached the
        // item or reason selection step.
        val unavailable = Regex("접수할 수 없는 상태|신청할 수 없|반품이 불가|반품 불가|반품할 수 없")
        val reason = Regex("상품을 선택해|사유 선택|반품 사유|해결방법")
        val limit = SystemClock.elapsedRealtime() + 20_000L
        var reasonSeen = 0
        // The loop stops early after six passes that show the reason step, within a 20-second
        // limit at 700 ms per pass.
        while (SystemClock.elapsedRealtime() < limit && reasonSeen < 6) {
            if (cancelled()) return reply("그만했어요. 반품 신청은 보내지 않았어요.", false)
            Thread.sleep(700)
            // Up to 4000 characters of page text are read, with whitespace collapsed, so the
            // patterns can match phrases that span line breaks.
            val body = Browser.evalJs("(document.body.innerText||'').replace(/\\s+/g,' ').slice(0,4000)")
            // The blocked check runs before the reason check on each pass, so a blocked message
            // wins even if the reason text is also shown.
            if (unavailable.containsMatchIn(body)) {
                // recommend is -1 here, unlike offerReturn, so no option is suggested.
                val choice = JSONObject().put("type", "choices")
                    .put("question", "대신 해 드릴 일이 있을까요?")
                    .put("options", JSONArray()
                        .put(ask.market)
                        .put("${ask.market} 주문목록 가져와").put(""))
                    .put("recommend", -1)
                val text = "${ask.market}에 이 상품은 지금 반품을 접수할 수 없는 상태라고 나와요. 반품 신청은 하지 못했어요.\n" +
                    "$productName\n대신 해 드릴 일이 있을까요?"
                return Reply(text, JSONArray().put(choice), listOf("반품 신청 화면 확인"))
            }
            if (reason.containsMatchIn(body)) reasonSeen++
        }
        // Both endings report that nothing was sent; they differ only in whether the reason step
        // was ever seen.
        return reply(
            if (reasonSeen > 0)
                "반품 신청 화면까지 갔지만 마지막 신청 단계는 아직 제가 끝내지 못해요. 신청은 보내지 않았어요.\n$productName"
            else "반품 신청 화면을 읽지 못했어요. 신청은 보내지 않았어요.\n$productName",
            false,
        )
    }
}
