/*
 * Marks one stored task as done by matching part of its text, then writes the whole task list back
 * through the store.
 */
package com.dalvodex.kimchi.tools.tasks

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** 할 일 완료 표시. */
class TaskDoneTool : AgentTool {
    override val name = "task_done"
    override fun schema(): JSONObject = ToolKit.fn(name, "할 일 완료 표시",
        JSONObject().put("text", ToolKit.s("할 일 글자 일부")),
        listOf("text"))

    override fun label(args: JSONObject) = "✅ ${ToolText.t(R.string.t_lb_016)} · ${args.optString("text")}"

    override fun run(env: ToolEnv, args: JSONObject): String {
        val key = args.optString("text")
        var hit = false
        // Only the first task whose text contains key is marked done, because hit blocks later
        // matches; for example, key "milk" over ["buy milk", "milk tea"] marks only "buy milk".
        val updated = env.store.tasks().map {
            if (!hit && it.text.contains(key)) { hit = true; it.copy(done = true) } else it
        }
        // The list is saved even when nothing matched.
        env.store.saveTasks(updated)
        return if (hit) "완료 표시함" else "그런 할 일이 없음"
    }
}
