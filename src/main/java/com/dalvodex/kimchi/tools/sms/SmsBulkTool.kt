/*
 * Prepares a group text for the user to confirm but never sends it. run rejects an empty recipient
 * list. Otherwise it puts an "sms_bulk" card into env.cards with the recipients and body exactly
 * as given. It then returns a status line with the head count, and sending happens only when the
 * user taps that card.
 */
package com.dalvodex.kimchi.tools.sms

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

class SmsBulkTool : AgentTool {
    override val name = "sms_bulk"

    override fun schema() = ToolKit.fn(
        name,
        "단체 문자 확인 카드 만들기(보내기는 사용자가 카드에서 누름). body 에 {이름} 을 쓰면 사람마다 이름이 들어감",
        JSONObject()
            .put("recipients", JSONObject().put("type", "array").put("items",
                JSONObject().put("type", "object").put("properties",
                    JSONObject()
                        .put("name", ToolKit.s("이름"))
                        .put("number", ToolKit.s("번호")))))
            .put("body", ToolKit.s("보낼 문자(광고면 맨 앞 (광고)·끝에 무료수신거부 안내)")),
        listOf("recipients", "body")
    )

    /**
     * The count falls back to 0 when recipients is missing, so the label never fails before run.
     */
    override fun label(a: JSONObject) =
        "📨 ${ToolText.t(R.string.t_lb_034)} · ${ToolText.t(R.string.t_n_people, a.optJSONArray("recipients")?.length() ?: 0)}"

    override fun run(env: ToolEnv, a: JSONObject): String {
        // A missing or non-array recipients value becomes an empty array, so the check below
        // handles it.
        val recipients = a.optJSONArray("recipients") ?: JSONArray()
        if (recipients.length() == 0) return "받는 사람이 없음"
        // Entries are not validated here, and the {이름} placeholder in body is left unreplaced.
        env.cards.put(JSONObject().put("type", "sms_bulk")
            .put("recipients", recipients)
            .put("body", a.optString("body")))
        return "단체 문자 확인 카드를 보여 줬음(${recipients.length()}명, 보내기는 사용자가 누름)"
    }
}
