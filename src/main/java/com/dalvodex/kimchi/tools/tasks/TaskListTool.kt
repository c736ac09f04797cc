/*
 * Renders every stored task as one line for the agent, showing a checkbox, then the text, then the
 * due value.
 */
package com.dalvodex.kimchi.tools.tasks

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** 할 일 목록 조회. */
class TaskListTool : AgentTool {
    override val name = "task_list"
    override fun schema(): JSONObject = ToolKit.fn(name, "할 일 목록", JSONObject(), emptyList())

    override fun label(args: JSONObject) = "✅ ${ToolText.t(R.string.t_lb_017)}"

    /**
     * When the store has no tasks the join is empty, and ifEmpty swaps in a placeholder; an
     * undated task line ends with a trailing space.
     */
    override fun run(env: ToolEnv, args: JSONObject): String =
        env.store.tasks().joinToString("\n") { "${if (it.done) "[x]" else "[ ]"} ${it.text} ${it.due}" }
            .ifEmpty { "(없음)" }
}
