/*
 * Looks up a routine by name and hands its saved prompt back to the model as an instruction to
 * carry out now. The routine's work therefore happens in the model's following steps, not inside
 * this tool.
 */
package com.dalvodex.kimchi.tools.routine

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Routines
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** 반복 할 일 지금 실행 — 저장된 부탁을 꺼낸다. */
class RoutineRunTool : AgentTool {
    override val name = "routine_run"
    override fun label(a: JSONObject) = "🔁 ${ToolText.t(R.string.t_lb_039)} · ${a.optString("name")}"
    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "🔁 루틴 지금 실행: 이름으로 루틴의 부탁을 꺼낸다. 돌려받은 부탁을 바로 이어서 처리할 것",
        JSONObject().put("name", ToolKit.s("루틴 이름")),
        listOf("name"),
    )

    override fun run(env: ToolEnv, a: JSONObject): String {
        // When no routine matches, the reply includes the full list so the model can retry with an
        // existing name.
        val r = Routines.find(env.ctx, a.optString("name"))
            ?: return "그런 루틴이 없음. 목록: ${Routines.listText(env.ctx)}"
        // The name shown comes from the stored routine, not from the argument, so the reply
        // reflects the saved spelling.
        return "루틴 '${r.optString("name")}' 의 부탁을 지금 처리할 것: ${r.optString("prompt")}"
    }
}
