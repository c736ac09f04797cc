/*
 * Lets the agent show a general information card. The tool's arguments become the card itself,
 * which is appended to the shared env.cards list that the other card tools also write to.
 */
package com.dalvodex.kimchi.tools.cards

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

class ShowInfoTool : AgentTool {
    override val name = "show_info"
    override fun schema() = ToolKit.fn(name,
        "정보 카드 보여 주기: 날씨·주가·환율·일정·요약·설명·확인 결과처럼 상품/결과/영상/배송 카드가 맞지 않는 모든 답. rows 는 아이콘·항목·값 줄",
        JSONObject()
            .put("icon", ToolKit.s("제목 이모지"))
            .put("title", ToolKit.s("카드 제목"))
            .put("subtitle", ToolKit.s("한 줄 부제(기준 시각 등)"))
            .put("rows", JSONObject().put("type", "array").put("items",
                JSONObject().put("type", "object").put("properties",
                    JSONObject().put("icon", ToolKit.s("이모지"))
                        .put("label", ToolKit.s("항목"))
                        .put("value", ToolKit.s("값")))))
            .put("note", ToolKit.s("한 줄 팁·주의"))
            .put("url", ToolKit.s("자세히 보기 주소(있으면)")),
        listOf("title", "rows"))

    /**
     * The card title is cut to 20 characters so the progress label stays short.
     */
    override fun label(params: JSONObject) =
        "📌 ${ToolText.t(R.string.t_lb_042)} · ${params.optString("title").take(20)}"

    override fun run(env: ToolEnv, params: JSONObject): String {
        // Copying params through its string form keeps the stored card apart from the call
        // arguments. type is forced to info, and rows is always an array, empty when missing or
        // not an array.
        env.cards.put(JSONObject(params.toString()).put("type", "info").put("rows", params.optJSONArray("rows") ?: JSONArray()))
        return "정보 카드를 보여 줌"
    }
}
