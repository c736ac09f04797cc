/*
 * Records the Notion page URL for a stored report by passing the call's id and url straight to
 * ReportStore.setNotion; report_get later shows that URL in its list.
 */
package com.dalvodex.kimchi.tools.report

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.ReportStore
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

class ReportSavedTool : AgentTool {
    override val name = "report_saved"
    override fun schema() = ToolKit.fn(name,
        "보고서를 노션에 저장한 뒤 그 노션 페이지 주소를 기록",
        JSONObject().put("id", ToolKit.s("make_report 가 준 id")).put("url", ToolKit.s("노션 페이지 주소")),
        listOf("id", "url"))

    override fun label(a: JSONObject) = "📓 ${ToolText.t(R.string.t_lb_130)}"

    /**
     * A missing id or url arrives as an empty string from optString. The reply is the same fixed
     * text whatever setNotion does with those values.
     */
    override fun run(env: ToolEnv, a: JSONObject): String {
        ReportStore.setNotion(env.ctx, a.optString("id"), a.optString("url"))
        return "기록했음"
    }
}
