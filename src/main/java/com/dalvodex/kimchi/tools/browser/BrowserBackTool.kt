/*
 * Agent tool with no arguments that asks the in-app browser to go back one step and returns
 * whatever text Browser.back produces to the model.
 */
package com.dalvodex.kimchi.tools.browser

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

class BrowserBackTool : AgentTool {
    override val name = "browser_back"
    override fun schema() = ToolKit.fn(name, "뒤로 가기", JSONObject(), emptyList())
    override fun label(a: JSONObject) = "🌐 ${ToolText.t(R.string.t_lb_085)}"
    override fun run(env: ToolEnv, a: JSONObject) = Browser.back()
}
