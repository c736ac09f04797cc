/*
 * Recognizes simple Korean requests to buy one item on Coupang, fetches live search results, and
 * returns up to three ranked products as a card. query yields the item name or null. run builds
 * the search URL, passes the fetched items through shortlist and adds unit-price notes; when
 * nothing qualifies, it returns a search-link card instead.
 */
package com.dalvodex.kimchi

import java.net.URI
import java.net.URLEncoder
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object CoupangQuickBuy {
    /**
     * The item is a lazy 1–42 character capture, so "쿠팡에서 생수 사줘" yields "생수".
     */
    private val purchase = Regex(
        "^쿠팡(?:에서|으로)?\\s*(.{1,42}?)\\s*(?:사|구매해|주문해)\\s*(?:줘|주세요)[.!?~]*$"
    )
    /**
     * Any match rejects the request: lists, negation, prices, comparisons, conditions or checkout
     * wording.
     */
    private val complex =
        Regex("[\\n,;:/]|대신|말고|제외|취소|말아|않|말라|마세요|지난번|장바구니|결제|[만천백\\d]\\s*원|비교|골라|있으면|그리고")
    /**
     * A trailing count with a unit, so "콜라 24캔" gives 24.
     */
    private val pack = Regex("(\\d+)\\s*(?:개|캔|병|팩)\\s*$")

    fun query(text: String): String? {
        val match = purchase.matchEntire(text.trim()) ?: return null
        val phrase = match.groupValues[1].trim()
        val item = phrase.removeSuffix("을").removeSuffix("를").trim()
        // The complex check runs on the phrase before the particle is removed.
        return item.takeIf { it.isNotEmpty() && !complex.containsMatchIn(phrase) }
    }

    fun shortlist(query: String, items: JSONArray): List<JSONObject> {
        // Every whitespace-separated word must appear in the title, ignoring case.
        val words = query.lowercase(Locale.ROOT).split(Regex("\\s+"))
        fun safe(value: JSONObject): Boolean {
            val url = runCatching { URI(value.optString("url")) }.getOrNull()
            // Only non-ad items with a positive price and an https Coupang /vp/products/ URL pass.
            return !value.optBoolean("ad") && value.optInt("price") > 0 &&
                    url != null && url.scheme == "https" &&
                    url.host in setOf("www.coupang.com", "m.coupang.com", "coupang.com") &&
                    url.path.startsWith("/vp/products/") &&
                    words.all(value.optString("title").lowercase(Locale.ROOT)::contains)
        }

        return (0 until items.length()).mapNotNull(items::optJSONObject).filter(::safe)
            .sortedWith(
                compareByDescending<JSONObject> { it.optString("reviews").replace(",", "").toIntOrNull() ?: -1 }
                    .thenByDescending { it.optDouble("rating", -1.0) }
                    .thenBy { it.optInt("price") }
            ).distinctBy { it.optString("title").trim() }.take(3)
    }

    fun run(query: String, onStep: (String) -> Unit, cancelled: () -> Boolean): Reply {
        val url = "https://www.coupang.com/np/search?q=${URLEncoder.encode(query, "UTF-8")}"
        onStep("쿠팡에서 가격과 상품평 확인")
        // A failed fetch becomes "", which fails to parse and leads to the fallback card.
        val raw = runCatching { Browser.liveCoupangProducts(url, cancelled) }.getOrDefault("")
        if (cancelled()) return Reply("그만했어요.", JSONArray(), listOf("쿠팡에서 가격과 상품평 확인"))
        val parsed = runCatching { JSONObject(raw).optJSONArray("items") }
            .getOrNull() ?: JSONArray()
        val top = shortlist(query, parsed)
        if (top.isEmpty()) {
            val fallback = JSONObject().put("title", "쿠팡 검색 결과 열기").put("url", url)
            val cards = JSONArray().put(JSONObject().put("type", "links")
                .put("title", query)
                .put("items", JSONArray().put(fallback)))
            return Reply("가격을 확인할 수 없어요. 쿠팡 검색 결과를 열어 주세요.", cards,
                listOf("쿠팡에서 가격과 상품평 확인"))
        }

        top.forEach { item ->
            item.put("source", "쿠팡")
            val packCount = pack.find(item.optString("title"))?.groupValues?.get(1)?.toIntOrNull()
            if (packCount != null && packCount > 1) {
                // Price 12000 with "24캔" gives "1개당 500원".
                val unit = String.format(
                    java.util.Locale.KOREA,
                    "%,.0f",
                    item.optInt("price").toDouble() / packCount
                )
                item.put("note", "1개당 ${unit}원")
            }
        }
        val card = JSONObject().put("type", "products")
            .put("title", "쿠팡 · $query").put("openProduct", true)
            .put("items", JSONArray(top))
        return Reply("상품을 고르면 한 묶음으로 주문서를 준비해요. 최종 금액을 확인하면 결제가 진행돼요.",
            JSONArray().put(card), listOf("쿠팡에서 가격과 상품평 확인"))
    }
}
