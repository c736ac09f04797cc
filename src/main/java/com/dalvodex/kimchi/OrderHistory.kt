package com.dalvodex.kimchi

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * "쿠팡 주문 목록 가져와줘" 같은 말을 받아 그 마켓의 주문목록을 읽어 카드로 보여 준다.
 */
object OrderHistory {

    // 주문/구매 목록을 가리키는 말.
    private val what = Regex(
        """주문\s*(?:목록|내역|현황|한\s*거|한\s*것)|구매\s*(?:목록|내역)"""
    )
    private val verb = Regex(
        """(?:가져와|가져와\s*줘|가져다\s*줘|불러와|불러\s*줘|보여\s*줘|보여줘|""" +
            """알려\s*줘|읽어\s*줘|확인해\s*줘|확인해줘|뭐\s*있어|뭐야)[.!?~]*$"""
    )
    // 취소·재주문·반품·후기 같은 다른 요청이 섞이면 여기서 잡지 않는다.
    private val other = Regex(
        """취소|다시\s*주문|재주문|또\s*주문|반품|교환|환불|후기|리뷰"""
    )
    // 마켓 이름(별칭 포함) → [OrderCancel.lists] 키. 마켓명이 안 붙으면 쿠팡.
    private val names = linkedMapOf(
        "쿠팡" to "쿠팡", "11번가" to "11번가",
        "G마켓" to "G마켓", "지마켓" to "G마켓",
        "네이버쇼핑" to "네이버쇼핑", "네이버페이" to "네이버쇼핑", "스마트스토어" to "네이버쇼핑", "네이버" to "네이버쇼핑",
    )

    // 예: "내 주문 가져와줘", "쿠팡 주문 내역 가져와", "네이버페이 주문 목록 보여줘"
    // -> 이름 없으면 쿠팡, 있으면 그 마켓.
    fun parse(text: String): String? {
        val t = text.trim()
        // Text over 40 characters after trimming is rejected. It must contain both an order-list
        // phrase and a request verb, and any cancel/reorder/return/review word vetoes it.
        if (t.length > 40 || !what.containsMatchIn(t) || !verb.containsMatchIn(t) || other.containsMatchIn(t)) return null
        // The first alias in insertion order wins, so text naming two markets resolves to the
        // earlier entry.
        return names.entries.firstOrNull { t.contains(it.key, ignoreCase = true) }?.value ?: "쿠팡"
    }

    /** [market]는 [OrderCancel.lists] 키. */
    @Throws(JSONException::class)
    fun run(market: String, onStep: (String) -> Unit, cancelled: () -> Boolean): Reply {
        // getValue throws for a key missing from OrderCancel.lists, so every value in names must
        // exist there.
        val label = OrderCancel.lists.getValue(market)
        onStep("$market 주문목록 읽기")

        LoginGate.check(label)?.let {
            return reply("$market 주문목록 읽기", "$market 로그인이 안 돼 있어요. 🔗 연결에서 로그인한 뒤 다시 말해 주세요.")
        }

        // 주문 수가 두 번 연달아 같게 읽히면(또는 취소되면) 다 읽은 것으로 본다.
        var seen = -1
        val raw = Browser.side(label, Browser.ORDERS_JS, 20_000L) { r ->
            val c = runCatching { JSONObject(r).optInt("count") }.getOrDefault(0)
            // The c > 0 guard keeps repeated zero reads from ending the wait early. Unparseable
            // results count as 0.
            val done = cancelled() || (c > 0 && c == seen)
            seen = c
            done
        }
        if (cancelled()) return reply("$market 주문목록 읽기", "그만했어요.")
        // Missing or malformed items becomes an empty array and falls into the "couldn't read"
        // reply.
        val items = runCatching { JSONObject(raw).optJSONArray("items") }.getOrNull() ?: JSONArray()

        if (items.length() == 0) {
            return reply("$market 주문목록 읽기",
                "$market 주문목록에서 주문을 읽지 못했어요. 주문이 없거나 로그인이 풀렸을 수 있어요.")
        }

        // 요약 카드에 "어느 사이트 주문"인지 표시.
        for (i in 0 until items.length()) items.optJSONObject(i)?.put("source", market)

        val ongoing = (0 until items.length()).count {
            // Entries without a status read as "" and count as ongoing. For example, three items
            // with one "배송완료" gives ongoing 2.
            val s = items.optJSONObject(it)?.optString("status") ?: ""
            !s.contains(Regex("""배송\s*완료|도착\s*완료|구매확정|취소완료"""))
        }
        val card = JSONObject().put("type", "deliveries")
            .put("title", "$market 주문목록").put("items", items)
        val question = JSONObject().put("type", "choices")
            .put("question", "이 주문들로 더 해 드릴 일이 있을까요?")
            .put("options", JSONArray()
                .put(if (ongoing > 0) "$market 주문 취소해줘" else "지난번 산 물건 다시 주문해 줘")
                .put("내 택배 어디쯤 왔는지 알려 줘")
                .put("괜찮아"))
            .put("recommend", -1)

        var summary = "$market 주문 ${items.length()}건을 읽었어요."
        if (ongoing > 0) summary += " 아직 오는 중인 주문이 ${ongoing}건 있어요."
        summary += " 더 해 드릴 일이 있을까요?"
        return reply("$market 주문목록 읽기", summary, card, question)
    }

    private fun reply(step: String, speak: String, vararg out: JSONObject): Reply {
        val arr = JSONArray().apply { out.forEach { put(it) } }
        return Reply(speak, arr, listOf(step))
    }
}
