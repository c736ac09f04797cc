/*
 * Exposes the phone calendar to the agent as a tool that lists events from today for a chosen
 * number of days, handing the lookup and the formatting to Device.events.
 */
package com.dalvodex.kimchi.tools.calendar

import com.dalvodex.kimchi.Device
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

class CalendarListTool : AgentTool {
    override val name = "calendar_list"
    override fun schema() = ToolKit.fn(name, "폰 캘린더 일정 보기(오늘부터 days 일)",
        JSONObject().put("days", JSONObject().put("type", "integer")), emptyList())

    override fun label(params: JSONObject) = "📅 ${ToolText.t(R.string.t_lb_021)}"
    /**
     * days falls back to 7 when it is missing or not numeric, and it is passed on without a range
     * check.
     */
    override fun run(env: ToolEnv, params: JSONObject) =
        Device.events(env.ctx, params.optInt("days", 7))
}
