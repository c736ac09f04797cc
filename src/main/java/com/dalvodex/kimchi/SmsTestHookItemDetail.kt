package com.dalvodex.kimchi

import org.json.JSONArray

/** i 번째 상품 한 항목: 가격/원가, 광고 여부, 이미지 URL 유무, 제목·URL 앞부분. */
private class SmsTestHookItemDetail(private val items: JSONArray) : (Int) -> CharSequence {
    override fun invoke(i: Int): CharSequence {
        val o = items.getJSONObject(i)
        // img is true for any value starting with http, including https. A missing price or
        // original prints 0.
        return "· ${o.optInt("price")}/${o.optInt("original")} ad=${o.optBoolean("ad")} img=${o.optString("image").startsWith("http")} [${o.optString("title").take(34)}] ${o.optString("url").take(90)}"
    }
}
