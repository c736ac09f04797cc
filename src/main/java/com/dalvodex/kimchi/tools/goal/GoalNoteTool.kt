/*
 * Agent tool that adds a progress note to a goal by id through Goals.note and can also change its
 * status. The schema requires id and note.
 */
package com.dalvodex.kimchi.tools.goal

import com.dalvodex.kimchi.Goals
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

class GoalNoteTool : AgentTool {
    override val name = "goal_note"
    override fun schema(): JSONObject = ToolKit.fn(name,
        "장기 목표에 진행 기록 남기기(status: active|done|paused, 바꿀 때만)",
        JSONObject()
            .put("id", ToolKit.s("목표 번호"))
            .put("note", ToolKit.s("한 일·알게 된 것"))
            .put("status", ToolKit.s("바꿀 때만")),
        listOf("id", "note"))
    /**
     * A missing or blank status becomes null, so Goals.note gets no status change unless one was
     * actually given.
     */
    override fun run(env: ToolEnv, a: JSONObject): String =
        Goals.note(env.ctx, a.optString("id"), a.optString("note"),
            a.optString("status").ifBlank { null })
    override fun label(a: JSONObject) = "🎯 ${ToolText.t(R.string.t_lb_149)} · ${a.optString("note").take(24)}"
}
