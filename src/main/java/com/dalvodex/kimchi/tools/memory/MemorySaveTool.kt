/*
 * Passes the fact argument to the store's remember and replies with a fixed confirmation text.
 */
package com.dalvodex.kimchi.tools.memory

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** memory_save — 사용자에 대한 오래 쓸 사실을 기억 */
class MemorySaveTool : AgentTool {
    override val name = "memory_save"
    override fun schema() = ToolKit.fn(
        "memory_save",
        "사용자에 대한 오래 쓸 사실을 저장(취향·가족·주소·알레르기 등)",
        JSONObject().put("fact", ToolKit.s("한 문장")),
        listOf("fact"),
    )
    override fun label(a: JSONObject) = "🧠 ${ToolText.t(R.string.t_lb_024)} · ${a.optString("fact")}"
    override fun run(env: ToolEnv, a: JSONObject): String {
        // A missing fact is still passed on as optString's default value.
        env.store.remember(a.optString("fact"))
        // The reply is the same whatever remember does with the text.
        return "저장함"
    }
}
