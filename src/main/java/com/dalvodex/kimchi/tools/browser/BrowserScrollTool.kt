/*
 * Agent tool with no arguments that scrolls the in-app browser down and, as its description tells
 * the model, reads the page again, returning the text from Browser.scroll.
 */
package com.dalvodex.kimchi.tools.browser

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

class BrowserScrollTool : AgentTool {
    override val name = "browser_scroll"
    override fun schema() = ToolKit.fn(name, "아래로 스크롤하고 다시 읽기", JSONObject(), emptyList())
    override fun label(a: JSONObject) = "🌐 ${ToolText.t(R.string.t_lb_082)}"
    override fun run(env: ToolEnv, a: JSONObject) = Browser.scroll()
}
