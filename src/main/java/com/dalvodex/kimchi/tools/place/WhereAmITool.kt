/*
 * Tool with no parameters that returns Device.whereAmI for the context. Its label is a pin plus a
 * localized string.
 */
package com.dalvodex.kimchi.tools.place

import com.dalvodex.kimchi.Device
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

class WhereAmITool : AgentTool {
    override val name = "where_am_i"
    override fun schema(): JSONObject = ToolKit.fn(name, "지금 내 위치(대략)", JSONObject(), emptyList())

    override fun label(a: JSONObject): String = "📍 ${ToolText.t(R.string.t_lb_070)}"

    /**
     * No card is built here; the device text is returned unchanged.
     */
    override fun run(env: ToolEnv, a: JSONObject): String = Device.whereAmI(env.ctx)
}
