/*
 * Defines the agent tool that reads recent messenger messages received as phone notifications. The
 * schema tells the model which arguments exist, label builds the status text, and run hands the
 * arguments to Messengers.recent.
 */
package com.dalvodex.kimchi.tools.messenger

import com.dalvodex.kimchi.Messengers
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/**
 * 폰 알림으로 받은 메신저(슬랙·디스코드·왓츠앱·인스타·스레드) 최근 대화 읽기.
 * 답장은 카드(propose_action)로만.
 */
class MessengerReadTool : AgentTool {
    override val name = "messenger_read"

    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "슬랙·디스코드·왓츠앱·인스타 DM·스레드에서 온 최근 메시지 읽기(폰 알림으로 받은 것, 김치 연결 뒤부터). " +
            "app 으로 거르기(슬랙|디스코드|왓츠앱|인스타|스레드), query 로 대화방·사람·글자 찾기. " +
            "답장은 propose_action type=messenger_reply(app, to=대화 이름 그대로, body) 카드로만, " +
            "'답장 가능'인 대화에만",
        JSONObject()
            .put("app", ToolKit.s("슬랙|디스코드|왓츠앱|인스타|스레드 (비우면 전부)"))
            .put("query", ToolKit.s("대화방·사람·글자"))
            .put("n", JSONObject().put("type", "integer")),
        emptyList()
    )

    /**
     * A blank app gives only the icon and label text; otherwise " · app" is appended.
     */
    override fun label(a: JSONObject) = "💬 ${ToolText.t(R.string.t_lb_093)}" + a.optString("app").let { if (it.isBlank()) "" else " · $it" }

    /**
     * Missing app or query arrive as empty strings; n defaults to 30 and is clamped, so 0 becomes
     * 1 and 200 becomes 80.
     */
    override fun run(env: ToolEnv, a: JSONObject) = Messengers.recent(
        env.ctx, a.optString("app"), a.optString("query"),
        a.optInt("n", 30).coerceIn(1, 80)
    )
}
