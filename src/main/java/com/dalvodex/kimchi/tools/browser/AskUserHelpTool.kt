/*
 * Agent tool that hands the in-app browser to the user for steps the agent must not or cannot do,
 * such as logins or captchas, by forwarding the required reason to Browser.askHelp.
 */
package com.dalvodex.kimchi.tools.browser

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

class AskUserHelpTool : AgentTool {
    override val name = "ask_user_help"

    override fun schema() = ToolKit.fn(
        name,
        "로그인·비밀번호·캡차·보안 키패드·본인인증·문자 인증처럼 " +
            "김치가 하면 안 되거나 못 하는 단계에서 브라우저를 사용자에게 넘기고, " +
            "사용자가 해결하고 '이어서 해'를 누를 때까지 기다린다(최대 5분)",
        JSONObject().put(
            "reason",
            ToolKit.s("사용자가 할 일 한 줄(예: 쿠팡 로그인, 보안문자 입력)"),
        ),
        listOf("reason"),
    )

    /**
     * The label keeps only the first 24 characters of the reason, and a missing reason shows as
     * empty.
     */
    override fun label(a: JSONObject) =
        "🙋 ${ToolText.t(R.string.t_lb_083)} · ${a.optString("reason").take(24)}"

    override fun run(env: ToolEnv, a: JSONObject) = Browser.askHelp(a.optString("reason"))
}
