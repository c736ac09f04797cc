package com.dalvodex.kimchi

import org.json.JSONObject

/**
 * 상품 URL 을 열고, 기준가 없이 읽은 가격과 목록가를 기준으로 읽은 가격을
 * 목록가와 비교해(같음/비슷/다름) 한 줄로 보고한다.
 */
private object SmsTestHookPriceReport : (JSONObject) -> CharSequence {
    override fun invoke(item: JSONObject): CharSequence {
        Browser.openQuiet(item.optString("url"))
        // The fixed 2.5 s wait lets the opened page load before readPage reads it.
        Thread.sleep(2500)
        val without = PriceWatch.readPage(0).first
        val matched = PriceWatch.readPage(item.optInt("price")).first
        val target = item.optInt("price")
        // Within 15% counts as close. A target of 10000 accepts 8500 to 11500.
        fun ok(p: Int) = if (p == target) "같음" else if (target > 0 && Math.abs(p - target) <= target * 0.15) "비슷" else "다름"
        return "목록 ${target} | 기준 없이 ${without}(${ok(without)}) | 기준 주고 ${matched}(${ok(matched)}) | 목록화면=${PriceWatch.isListUrl(item.optString("url"))} | ${item.optString("title").take(24)} | ${Browser.currentUrl().take(70)}"
    }
}
