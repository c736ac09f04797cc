/*
 * Gives the agent a torch on/off tool. The schema requires a boolean "on", the label picks one of
 * two string resources from it, and run passes the same flag to PhoneInfo.torch and returns
 * whatever that call returns.
 */
package com.dalvodex.kimchi.tools.phone

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.phone.PhoneInfo
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** 손전등(카메라 플래시) on/off. on=true 켜기, on=false 끄기(기본 true). */
class FlashlightTool : AgentTool {
    override val name = "flashlight"
    override fun schema() = ToolKit.fn(
        name, "🔦 손전등(카메라 플래시) 켜기·끄기",
        JSONObject().put("on", PhoneToolKit.b("true=켜기, false=끄기")), listOf("on")
    )
    override fun label(a: JSONObject) =
        "🔦 " + (if (a.optBoolean("on", true)) ToolText.t(R.string.t_lb_121) else ToolText.t(R.string.t_lb_122))
    /**
     * A missing "on" defaults to true, matching the label, so a bare call turns the torch on.
     */
    override fun run(env: ToolEnv, a: JSONObject) = PhoneInfo.torch(env.ctx, a.optBoolean("on", true))
}
