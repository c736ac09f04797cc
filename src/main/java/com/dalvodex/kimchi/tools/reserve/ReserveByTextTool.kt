/*
 * Turns the model's list of shops into a single reservation-inquiry card, keeping only places
 * whose number `ReserveCampaign.isMobile` accepts. The card goes onto `env.cards` with the goal,
 * the first message body, the kept places and the rejected ones. Nothing is sent here. The
 * returned string tells the model what the card shows and which places were dropped.
 */
package com.dalvodex.kimchi.tools.reserve

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.ReserveCampaign
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** 문자 예약 문의(확인 카드). 보내기는 사용자가 누른다. */
class ReserveByTextTool : AgentTool {
    override val name = "reserve_by_text"
    override fun label(a: JSONObject) =
        "📨 " + ToolText.t(R.string.t_lb_131) + " · " + ToolText.t(R.string.t_n_places, a.optJSONArray("places")?.length() ?: 0)
    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "여러 가게에 동시에 문자로 예약 문의(확인 카드). 사용자가 누르면 보내고, 답장은 김치가 이어서 대화해 " +
            "가게 답장과 금액을 검토한 사용자가 한 곳을 확정하면 나머지 문의는 철회. " +
            "번호는 문자 받는 번호(010 휴대폰·070·0507 안심번호)만, 02 같은 일반전화는 빠짐",
        JSONObject()
            .put("goal", ToolKit.s("예약 조건(예: 11/14 토 오후 2~5시 여자 커트 1명)"))
            .put("body", ToolKit.s("첫 문의 문자. {가게} 를 쓰면 가게 이름이 들어감"))
            .put(
                "places",
                JSONObject().put("type", "array").put(
                    "items",
                    JSONObject().put("type", "object").put(
                        "properties",
                        JSONObject()
                            .put("name", ToolKit.s("가게 이름"))
                            .put("number", ToolKit.s("전화번호"))
                            .put("address", ToolKit.s("주소·거리")),
                    ),
                ),
            ),
        listOf("goal", "body", "places"),
    )

    override fun run(env: ToolEnv, a: JSONObject): String {
        // A missing `places` array is treated as empty, so the loop does nothing and the no-number
        // reply below is returned.
        val places = a.optJSONArray("places") ?: JSONArray()
        val mobile = JSONArray()
        val skipped = mutableListOf<String>()
        for (i in 0 until places.length()) {
            val p = places.getJSONObject(i)
            // Rejected places are kept only as "name(number)" text, which is reused both in the
            // card's `skipped` list and in the reply.
            if (ReserveCampaign.isMobile(p.optString("number"))) mobile.put(p)
            else skipped.add("${p.optString("name")}(${p.optString("number")})")
        }
        // If no place passes, no card is created, and the reply lists every rejected place and
        // points the model to other channels.
        if (mobile.length() == 0) {
            return "문자를 받을 수 있는 휴대폰 번호가 하나도 없음: ${skipped.joinToString()}. " +
                "네이버 예약·톡톡을 쓰거나 번호를 안내할 것"
        }
        env.cards.put(
            JSONObject()
                .put("type", "reserve_campaign")
                .put("reservationId", UUID.randomUUID().toString())
                .put("goal", a.optString("goal"))
                .put("body", a.optString("body"))
                .put("places", mobile)
                .put("skipped", JSONArray(skipped)),
        )
        // The count covers kept places only; for example, three places where one number fails
        // `isMobile` report "2곳" and name the third as skipped.
        return "예약 문의 카드를 보여 줬음(" + mobile.length() + "곳, 보내기는 사용자가 누름)" +
            if (skipped.isNotEmpty()) " · 문자 불가로 뺀 곳: ${skipped.joinToString()}" else ""
    }
}
