/*
 * Wraps Browser.orders() as an agent tool that reads the order list currently open in the browser.
 * Its schema declares no parameters and requires none, and its label pairs a parcel emoji with a
 * localized string.
 */
package com.dalvodex.kimchi.tools.delivery

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** 지금 브라우저에 열린 주문목록을 JSON 으로 읽는다. */
class DeliveryOrdersTool : AgentTool {
    override val name = "delivery_orders"
    override fun schema() = ToolKit.fn(name,
        "지금 브라우저에 열린 주문목록(쿠팡 https://mc.coupang.com/ssr/mobile/order/list · 네이버페이 https://m.pay.naver.com/o/home · 알리 https://ko.aliexpress.com/p/order/index.html · 테무 https://www.temu.com/kr/bgt_orders.html)에서 주문별 상품·상태·도착 예정·배송조회 주소를 JSON 으로 뽑기",
        JSONObject(), emptyList())

    override fun label(a: JSONObject) = "📦 ${ToolText.t(R.string.t_lb_126)}"
    /**
     * Arguments are ignored; the result is whatever string Browser.orders() returns, passed on
     * unchanged.
     */
    override fun run(env: ToolEnv, a: JSONObject): String =
        Browser.orders()
}
