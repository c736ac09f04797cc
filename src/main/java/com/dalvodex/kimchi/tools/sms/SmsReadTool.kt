/*
 * Reads recent texts from the phone through Sms.recent, filtered by query. It may then mark the
 * queried number as seen through SmsTone.
 */
package com.dalvodex.kimchi.tools.sms

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Sms
import com.dalvodex.kimchi.SmsTone
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** 문자 읽기 — query 로 이미 온 답(인증번호·예약 확인 등)을 바로 찾는다. */
class SmsReadTool : AgentTool {
    override val name = "sms_read"

    override fun schema() = ToolKit.fn(
        name,
        "폰의 최근 문자 읽기(인증번호·예약 확인 문자 등). query 로 거르기",
        JSONObject()
            .put("count", JSONObject().put("type", "integer"))
            .put("query", ToolKit.s("찾을 글자·번호, 없으면 빈칸")),
        emptyList()
    )

    override fun label(a: JSONObject) = "💬 ${ToolText.t(R.string.t_lb_033)}"

    override fun run(env: ToolEnv, a: JSONObject): String {
        // The seen check below counts digits anywhere in query, so "010-1234-5678" (11 digits)
        // qualifies but "1234" does not.
        val query = a.optString("query")
        // count defaults to 10 and is clamped to 1..30, so 0 becomes 1 and 100 becomes 30.
        val out = Sms.recent(env.ctx, a.optInt("count", 10).coerceIn(1, 30), query)
        // 전화번호로 찾았고 주고받은 문자가 나오면 그 번호를 본 것으로 표시
        if (query.count { c -> c.isDigit() } >= 8 && ("→" in out || "←" in out)) SmsTone.markSeen(query)
        // The text is returned unchanged whether or not the number was marked.
        return out
    }
}
