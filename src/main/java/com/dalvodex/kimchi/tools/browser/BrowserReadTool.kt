/*
 * Agent tool with no arguments that re-reads the current in-app browser page through Browser.read,
 * the same call BrowserOpenTool uses when only a tab is switched.
 */
package com.dalvodex.kimchi.tools.browser

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

class BrowserReadTool : AgentTool {
    override val name = "browser_read"
    override fun schema() = ToolKit.fn(name, "지금 브라우저 페이지 다시 읽기", JSONObject(), emptyList())
    override fun label(a: JSONObject) = "🌐 ${ToolText.t(R.string.t_lb_081)}"
    override fun run(env: ToolEnv, a: JSONObject) = Browser.read()
}
