/*
 * Registers a screen watch through an agent tool call. The schema describes five kinds of watch
 * and their optional fields to the model. run passes the JSON arguments directly to PriceWatch.add
 * and fills in defaults for any that are missing. The tool itself only forwards the request.
 */
package com.dalvodex.kimchi.tools.price

import com.dalvodex.kimchi.PriceWatch
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.friends.Meet
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

/** 화면 변화 알림 등록. */
class PriceWatchTool : AgentTool {
    override val name = "price_watch"
    /**
     * Only url and title are required. kind is limited to the five enum values here, but run
     * passes whatever string arrives without checking it again.
     */
    override fun schema() = ToolKit.fn(
        "price_watch",
        "🔔 대신 기다리기: every_hours 마다 화면을 직접 열어 확인하고 바뀌면 알림. " +
            "kind: price(목표가 이하·가격 하락, target_price 0 이면 내려가기만 하면), restock(재입고), " +
            "slot(예약 빈자리: keyword 가 나타나거나 gone(기본 '마감|매진|예약 불가')이 사라지면), " +
            "ticket(티켓 오픈: open_at 'yyyy-MM-dd HH:mm' 10분 전 알림 + '오픈 예정' 표시가 사라지거나 keyword(예: 예매하기)가 나타나면), " +
            "text(keyword 나타남/gone 사라짐). " +
            "예매·결제는 하지 않고 알리기만",
        JSONObject()
            .put("url", ToolKit.s("지켜볼 화면 주소. price·restock 은 반드시 그 상품의 상품 화면 주소(검색 결과·목록 화면 주소는 거절된다)"))
            .put("title", ToolKit.s("이름"))
            .put("kind", JSONObject().put("type", "string")
                .put("enum", JSONArray(listOf("price", "restock", "slot", "ticket", "text"))))
            .put("keyword", ToolKit.s("나타나면 알릴 글자('|'로 여러 개)"))
            .put("gone", ToolKit.s("사라지면 알릴 글자('|'로 여러 개)"))
            .put("open_at", ToolKit.s("티켓 오픈 시각 yyyy-MM-dd HH:mm"))
            .put("target_price", JSONObject().put("type", "integer"))
            .put("now_price", JSONObject().put("type", "integer"))
            .put("every_hours", JSONObject().put("type", "integer"))
            ,
        listOf("url", "title")
    )
    /**
     * The label shows at most the first 20 characters of title. When title is absent, optString
     * gives an empty string, so the label ends with the separator.
     */
    override fun label(a: JSONObject) = "🔔 " + ToolText.t(R.string.t_lb_092) + " · " + a.optString("title").take(20)
    /**
     * Missing integers default to 0 and kind defaults to "price". every_hours falls back to 6 both
     * when it is absent and when it is zero or negative, so -3 becomes 6. open_at becomes 0L
     * whenever Meet.parseTime returns null.
     */
    override fun run(env: ToolEnv, a: JSONObject): String =
        PriceWatch.add(
            env.ctx, a.optString("title"), a.optString("url"),
            a.optInt("target_price", 0), a.optInt("now_price", 0),
            a.optInt("every_hours", 6).takeIf { it > 0 } ?: 6,
            a.optString("kind", "price"),
            a.optString("keyword"),
            a.optString("gone"),
            Meet.parseTime(a.optString("open_at")) ?: 0L,
        )
}
