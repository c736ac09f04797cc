/*
 * Exposes goal registration as an agent tool. schema() requires only title, and run() passes
 * title, detail and an hour interval to Goals.add, returning its text as the tool result.
 */
package com.dalvodex.kimchi.tools.goal

import com.dalvodex.kimchi.Goals
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

class GoalAddTool : AgentTool {
    override val name = "goal_add"
    override fun schema(): JSONObject = ToolKit.fn(name,
        "장기 목표 등록: 김치가 every_hours 마다 스스로 기록을 읽고 다음 걸음을 진행·기록하고 의미 있는 변화만 알림",
        JSONObject()
            .put("title", ToolKit.s("목표 한 줄(예: 생수 2L 24개 1만원 이하로 사기)"))
            .put("detail", ToolKit.s("조건·기한·선호 등 자세히"))
            .put("every_hours", JSONObject().put("type", "integer")),
        listOf("title"))
    /**
     * A missing every_hours becomes 24, and zero or negative values are also replaced by 24. For
     * example, -3 becomes 24 while 6 stays 6.
     */
    override fun run(env: ToolEnv, a: JSONObject): String =
        Goals.add(env.ctx, a.optString("title"), a.optString("detail"),
            a.optInt("every_hours", 24).takeIf { it > 0 } ?: 24)
    override fun label(a: JSONObject) = "🎯 ${ToolText.t(R.string.t_lb_147)} · ${a.optString("title").take(20)}"
}
