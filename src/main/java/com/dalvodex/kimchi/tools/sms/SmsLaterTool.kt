/*
 * Lists or cancels scheduled texts through SmsLater and never creates one. run sends only an
 * action of exactly "cancel" to SmsLater.cancel with the id string. Any other action, including a
 * missing one, falls through to SmsLater.listText.
 */
package com.dalvodex.kimchi.tools.sms

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.SmsLater
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

/** 예약 문자 목록·취소 (확정은 사용자 버튼). 새 예약은 이 도구가 아니라 propose_action(sms_later)로. */
class SmsLaterTool : AgentTool {
    override val name = "sms_later"

    /**
     * Only action is required, so a cancel call may arrive without an id and SmsLater.cancel
     * receives that value as is.
     */
    override fun schema() = ToolKit.fn(
        name, "예약 문자 목록 보기(list)·지우기(cancel). 새 예약은 이 도구가 아니라 " +
            "propose_action type=sms_later 카드로 만든다(사용자가 '예약하기'를 눌러야 걸린다)",
        JSONObject()
            .put("action", JSONObject().put("type", "string").put("enum", JSONArray(listOf("list", "cancel"))))
            .put("id", ToolKit.s("cancel 할 예약 [번호]")),
        listOf("action")
    )

    override fun label(a: JSONObject) =
        "⏰ " + ToolText.t(if (a.optString("action") == "cancel") R.string.t_lb_035 else R.string.t_lb_036)

    override fun run(env: ToolEnv, a: JSONObject): String =
        if (a.optString("action") == "cancel") SmsLater.cancel(env.ctx, a.optString("id"))
        else SmsLater.listText(env.ctx)
}
