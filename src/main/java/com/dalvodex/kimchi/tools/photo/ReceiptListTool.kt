/*
 * Lists the expense entries recorded from receipt photos by handing all the work to
 * Receipts.listText with the request's month, which the schema describes as yyyy-MM or blank for
 * every month.
 */
package com.dalvodex.kimchi.tools.photo

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Receipts
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** 🧾 영수증 가계부: 사진으로 적은 지출 목록·월 합계. */
class ReceiptListTool : AgentTool {
    override val name = "receipt_list"

    override fun schema() = ToolKit.fn(
        name,
        "🧾 영수증 가계부(사진으로 적은 것) 목록·합계. month=yyyy-MM, 빈칸이면 전부",
        JSONObject().put("month", ToolKit.s("yyyy-MM 또는 빈칸")),
        emptyList()
    )

    override fun label(a: JSONObject) = "🧾 " + ToolText.t(R.string.t_lb_143)
    /**
     * A missing month arrives as an empty string through optString.
     */
    override fun run(env: ToolEnv, a: JSONObject) = Receipts.listText(env.ctx, a.optString("month"))
}
