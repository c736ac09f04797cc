/*
 * Agent tool with no arguments that returns whatever text Goals.listText builds from the app
 * context. label() gives a fixed line with a target emoji.
 */
package com.dalvodex.kimchi.tools.goal

import com.dalvodex.kimchi.Goals
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

class GoalListTool : AgentTool {
    override val name = "goal_list"
    override fun schema(): JSONObject = ToolKit.fn(name,
        "장기 목표 목록과 최근 기록", JSONObject(), emptyList())
    override fun run(env: ToolEnv, a: JSONObject): String = Goals.listText(env.ctx)
    override fun label(a: JSONObject) = "🎯 ${ToolText.t(R.string.t_lb_148)}"
}
