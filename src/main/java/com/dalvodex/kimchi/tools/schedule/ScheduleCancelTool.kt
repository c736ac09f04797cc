/*
 * Wraps cancelling a scheduled job as an agent tool whose schema declares one required id
 * argument.
 */
package com.dalvodex.kimchi.tools.schedule

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Schedules
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

class ScheduleCancelTool : AgentTool {
    override val name: String = "schedule_cancel"

    override fun schema(): JSONObject {
        val properties = JSONObject().put("id", ToolKit.s("schedule_list 의 [번호]"))
        return ToolKit.fn("schedule_cancel", "예약 작업 지우기", properties, listOf("id"))
    }

    override fun label(a: JSONObject): String = "⏰ ${ToolText.t(R.string.t_lb_012)}"

    override fun run(env: ToolEnv, a: JSONObject): String {
        // optString turns a missing id into an empty string, so Schedules.cancel receives that
        // rather than null, and its reply text is returned unchanged.
        return Schedules.cancel(env.ctx, a.optString("id"))
    }
}
