/*
 * Reads the store's remembered facts and returns them one per line, or "(없음)" when that joined
 * text is empty.
 */
package com.dalvodex.kimchi.tools.memory

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** memory_list — 기억하는 사실 목록 */
class MemoryListTool : AgentTool {
    override val name = "memory_list"
    override fun schema() = ToolKit.fn("memory_list", "사용자에 대해 기억하는 사실 목록", JSONObject(), emptyList())
    override fun label(a: JSONObject) = "🧠 ${ToolText.t(R.string.t_lb_023)}"
    /**
     * Takes no arguments, so the input object is ignored.
     */
    override fun run(env: ToolEnv, a: JSONObject): String =
        env.store.memories().joinToString("\n").ifEmpty { "(없음)" }
}
