/*
 * Agent tool with no arguments that asks Browser.products for the product list of the current
 * shopping search page, which the schema describes as JSON with names, prices, discounts, delivery
 * badges, ratings, reviews, images, links and an ad flag.
 */
package com.dalvodex.kimchi.tools.browser

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

class BrowserProductsTool : AgentTool {
    override val name = "browser_products"

    override fun schema() = ToolKit.fn(
        name,
        "지금 브라우저의 쇼핑 검색 결과에서 상품 목록(이름·가격·원래가격·할인·배송 배지·도착·별점·리뷰수·사진·링크·광고 여부)을 JSON 으로 뽑기",
        JSONObject(),
        emptyList(),
    )

    override fun label(a: JSONObject) =
        "🛍️ ${ToolText.t(R.string.t_lb_084)}"

    override fun run(env: ToolEnv, a: JSONObject) = Browser.products()
}
