package com.dalvodex.kimchi

import org.json.JSONArray

/** i 번째 상품의 가격, 이미지 URL 앞부분, 제목 앞부분을 한 줄로 찍는다. */
private class SmsTestHookItemSummary(private val items: JSONArray) : (Int) -> CharSequence {
    override fun invoke(i: Int): CharSequence {
        val o = items.getJSONObject(i)
        // Missing fields print as 0 or empty strings, and a bad i throws.
        return "${o.optInt("price")} img=[${o.optString("image").take(130)}] ${o.optString("title").take(20)}"
    }
}
