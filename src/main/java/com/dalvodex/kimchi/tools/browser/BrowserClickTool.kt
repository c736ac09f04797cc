/*
 * Agent tool that clicks an element by the number it has in the browser's element list, passing
 * that id together with the environment's shopping value to Browser.click.
 */
package com.dalvodex.kimchi.tools.browser

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

class BrowserClickTool : AgentTool {
    override val name = "browser_click"

    override fun schema() = ToolKit.fn(
        name,
        "요소 목록의 [번호] 누르기. 구매·주문취소 확정은 판매처 주문 상세와 금액을 " +
            "김치닷에서 승인받아 한 번 실행",
        JSONObject().put("id", JSONObject().put("type", "integer")),
        listOf("id"),
    )

    override fun label(a: JSONObject) =
        "👆 ${ToolText.t(R.string.t_lb_087)} [${a.optInt("id")}]"

    /**
     * optInt returns 0 when id is missing or not a number, so such a call still reaches
     * Browser.click, with id 0.
     */
    override fun run(env: ToolEnv, a: JSONObject) =
        Browser.click(a.optInt("id"), env.shopping)
}
