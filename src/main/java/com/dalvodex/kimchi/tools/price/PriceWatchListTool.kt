/*
 * Exposes an agent tool with no arguments that returns the registered watch list as text from
 * PriceWatch.listText, using the context from the tool environment.
 */
package com.dalvodex.kimchi.tools.price

import com.dalvodex.kimchi.PriceWatch
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** 등록된 가격 알림 확인. */
class PriceWatchListTool : AgentTool {
    override val name = "price_watch_list"
    /**
     * The empty properties object and the empty required list tell the model to call this tool
     * with no arguments.
     */
    override fun schema() = ToolKit.fn("price_watch_list", "가격 알림 목록", JSONObject(), emptyList())
    override fun label(a: JSONObject) = "🔔 " + ToolText.t(R.string.t_lb_091)
    override fun run(env: ToolEnv, a: JSONObject) = PriceWatch.listText(env.ctx)
}
