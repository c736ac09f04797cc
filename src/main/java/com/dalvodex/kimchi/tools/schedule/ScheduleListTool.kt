/*
 * Exposes listing scheduled jobs as an agent tool that takes no arguments; run() ignores its input
 * and returns the text that Schedules.listText builds from the environment's context.
 */
package com.dalvodex.kimchi.tools.schedule

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Schedules
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

class ScheduleListTool : AgentTool {
    override val name: String = "schedule_list"

    override fun schema(): JSONObject =
        ToolKit.fn("schedule_list", "예약 작업 목록", JSONObject(), emptyList())

    override fun label(a: JSONObject): String = "⏰ ${ToolText.t(R.string.t_lb_014)}"

    override fun run(env: ToolEnv, a: JSONObject): String = Schedules.listText(env.ctx)
}
