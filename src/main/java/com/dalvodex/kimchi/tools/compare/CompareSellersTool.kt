/*
 * Exposes a no-argument agent tool: its schema declares no parameters and no required fields, and
 * running it ignores both env and arguments.
 */
package com.dalvodex.kimchi.tools.compare

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

class CompareSellersTool : AgentTool {
    override val name = "compare_sellers"

    override fun schema() = ToolKit.fn(name,
        "지금 열린 다나와·에누리 상품 화면에서 판매처별 가격(쇼핑몰·가격·배송비·합계·구매 링크)을 합계 싼 순으로 뽑기",
        JSONObject(), emptyList())

    override fun label(a: JSONObject) = "💰 ${ToolText.t(R.string.t_lb_098)}"
    /**
     * The result string comes straight from Browser.sellers(), so this tool does no parsing,
     * sorting or formatting of its own.
     */
    override fun run(env: ToolEnv, a: JSONObject): String = Browser.sellers()
}
