/*
 * Gives the agent a page-text reader: run hands an https URL to WebText.fetch and returns its
 * text, while label shows the URL without its scheme, cut to 40 characters.
 */
package com.dalvodex.kimchi.tools.web

import com.dalvodex.kimchi.WebText
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import org.json.JSONObject

class WebReadTool : AgentTool {
    override val name = "web_read"
    override fun schema(): JSONObject = ToolKit.fn("web_read", "웹페이지 본문 글자 읽기",
        JSONObject().put("url", ToolKit.s("https 주소")), listOf("url"))
    override fun label(a: JSONObject): String = "📄 " + a.optString("url").removePrefix("https://").take(40)
    override fun run(env: ToolEnv, a: JSONObject): String {
        val u = a.optString("url")
        // Any other scheme, plain http included, gets a refusal message instead of a fetch.
        if (!u.startsWith("https://")) return "https 주소만 읽을 수 있음"
        return WebText.fetch(u)
    }
}
