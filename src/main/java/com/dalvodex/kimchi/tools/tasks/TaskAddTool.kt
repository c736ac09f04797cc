/*
 * Exposes adding a to-do item as an agent tool: the schema requires text and allows a due string,
 * the label shows the text, and run hands both to the store.
 */
package com.dalvodex.kimchi.tools.tasks

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** 할 일 추가. */
class TaskAddTool : AgentTool {
    override val name = "task_add"
    override fun schema(): JSONObject = ToolKit.fn(name, "할 일 추가",
        JSONObject()
            .put("text", ToolKit.s("할 일"))
            .put("due", ToolKit.s("yyyy-MM-dd 또는 빈칸")),
        listOf("text"))

    override fun label(args: JSONObject) = "✅ ${ToolText.t(R.string.t_lb_015)} · ${args.optString("text")}"

    override fun run(env: ToolEnv, args: JSONObject): String {
        // optString gives an empty string for a missing due, so an undated task reaches the store
        // with "" rather than null.
        env.store.addTask(args.optString("text"), args.optString("due"))
        return "추가함"
    }
}
