/*
 * Agent tool that removes a saved routine by name: the name argument goes straight to
 * `Routines.delete`, and whatever string that returns becomes the tool's reply.
 */
package com.dalvodex.kimchi.tools.routine

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Routines
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** 반복 할 일 지우기. 이름으로 찾는다. */
class RoutineDeleteTool : AgentTool {
    override val name = "routine_delete"
    override fun label(a: JSONObject) = "🔁 ${ToolText.t(R.string.t_lb_040)} · ${a.optString("name")}"
    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "🔁 루틴 지우기",
        JSONObject().put("name", ToolKit.s("루틴 이름")),
        listOf("name"),
    )

    /**
     * `optString` turns a missing name into an empty string rather than null, so `Routines.delete`
     * always receives a non-null name.
     */
    override fun run(env: ToolEnv, a: JSONObject) =
        Routines.delete(env.ctx, a.optString("name"))
}
