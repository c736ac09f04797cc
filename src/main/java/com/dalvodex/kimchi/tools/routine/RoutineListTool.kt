/*
 * Agent tool with no arguments that replies with the routine list text built by
 * `Routines.listText`.
 */
package com.dalvodex.kimchi.tools.routine

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Routines
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** 반복 할 일 목록 보기. */
class RoutineListTool : AgentTool {
    override val name = "routine_list"
    override fun label(a: JSONObject) = "🔁 ${ToolText.t(R.string.t_lb_038)}"
    /**
     * No properties and no required fields, so the model calls it bare and `run` ignores `a`.
     */
    override fun schema(): JSONObject = ToolKit.fn(name, "🔁 루틴 목록", JSONObject(), emptyList())
    override fun run(env: ToolEnv, a: JSONObject) = Routines.listText(env.ctx)
}
