/*
 * Adds a card of type "deliveries" to env.cards from an items array. The agent fills that array
 * from delivery_orders results or parcel messages, and only items is required by the schema.
 */
package com.dalvodex.kimchi.tools.delivery

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

/** 배송 카드를 env 의 카드 목록에 쌓는다. */
class ShowDeliveriesTool : AgentTool {
    override val name = "show_deliveries"
    override fun schema() = ToolKit.fn(name,
        "배송 카드 보여 주기(도착 예정이 가까운 순). delivery_orders·택배 문자에서 읽은 값을 옮긴다",
        JSONObject().put("title", ToolKit.s("카드 제목(예: 오는 중인 택배)"))
            .put("items", JSONObject().put("type","array").put("items",
                JSONObject().put("type", "object").put("properties",
                    JSONObject().put("title", ToolKit.s("상품명"))
                        .put("source", ToolKit.s("쿠팡·네이버·택배사"))
                        .put("status", ToolKit.s("배송중·배송완료 등"))
                        .put("date", ToolKit.s("도착(예정)일"))
                        .put("arrive", ToolKit.s("도착 안내 원문"))
                        .put("image", ToolKit.s("사진"))
                        .put("track", ToolKit.s("배송조회 주소"))
                        .put("url", ToolKit.s("주문 주소"))))),
        listOf("items"))

    /**
     * The label counts the items, using 0 when the key is missing or does not hold an array.
     */
    override fun label(a: JSONObject) =
        "📦 ${ToolText.t(R.string.t_lb_125)} · ${ToolText.t(R.string.t_n_items, a.optJSONArray("items")?.length() ?: 0)}"
    override fun run(env: ToolEnv, a: JSONObject): String {
        // A missing items key and an empty array both end in the message on the next line, and no
        // card is added.
        val items = a.optJSONArray("items") ?: JSONArray()
        if (items.length() == 0) return "배송 정보가 없음"
        // The card holds the title, which is an empty string when not given, and the items array
        // as received. Items are not checked or sorted here, so any ordering by arrival date has
        // to come from the caller.
        env.cards.put(JSONObject().put("type", "deliveries")
            .put("title", a.optString("title")).put("items", items))
        return "배송 카드를 보여 줬음"
    }
}
