/*
 * Turns the model's propose_action arguments into confirmation cards that are stored in env.cards
 * and run only when the user taps them. For the sms, sms_later and sms_chat types, run can first
 * return a tone note from SmsTone instead of a card, so the model must call again with a rewritten
 * body. Once past that check, the arguments are copied, a booking chat gets a reservation id, and
 * the card is appended. A turn holds at most three cards.
 */
package com.dalvodex.kimchi.tools.actions

import com.dalvodex.kimchi.Actions
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.ReserveCampaign
import com.dalvodex.kimchi.SmsTone
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Proposes an action as a confirmation card. */
class ProposeActionTool : AgentTool {
    override val name = "propose_action"
    /**
     * Only "type" is required, so every other field can be missing, and run reads them with
     * optString or optBoolean defaults.
     */
    override fun schema(): JSONObject {
        val props = JSONObject()
            .put("type", JSONObject().put("type","string").put("enum", JSONArray(listOf("sms","sms_later","messenger_reply","calendar","reminder","map","web","ktx","email","link","route","sms_chat","ai_call"))))
            .put("asAssistant", JSONObject().put("type","boolean").put("description", "김치닷 AI가 자기 이름으로 상대와 문자 대화를 맡으면 true. 첫 문자는 김치닷으로 소개한다."))
            .put("goal", ToolKit.s("sms_chat·ai_call 목표(예: 토요일 2시 커트 예약 잡기)"))
            .put("from", ToolKit.s("출발지")).put("to", ToolKit.s("받는 사람·도착지·메신저 대화 이름"))
            .put("app", ToolKit.s("메신저 앱 이름(슬랙|디스코드|왓츠앱|카톡)"))
            .put("url", ToolKit.s("link 주소"))
            .put("number", ToolKit.s("전화번호")).put("body", ToolKit.s("문자·메일 본문"))
            .put("subject", ToolKit.s("메일 제목"))
            .put("title", ToolKit.s("일정 제목")).put("start", ToolKit.s("시작")).put("end", ToolKit.s("끝")).put("place", ToolKit.s("장소"))
            .put("text", ToolKit.s("알림 내용")).put("at", ToolKit.s("알림·예약 문자 시각 yyyy-MM-dd HH:mm")).put("query", ToolKit.s("검색어"))
        return ToolKit.fn(name, "사용자 승인 카드 만들기. type: sms(number,to,body) | messenger_reply(app,to,body: 슬랙·디스코드·왓츠앱·카톡 대화에 답장, to=messenger_read 의 대화 이름 그대로) | sms_later(number,to,body,at: 정한 시각에 보내는 예약 문자, 사용자가 '예약하기'를 누르면 걸림) | calendar(title,start,end,place) | reminder(text,at) | map(query) | web(query) | ktx | email(to,subject,body: '메일 써 줘·메일 초안'은 글로 길게 쓰지 말고 이 카드로. 받는 주소를 모르면 to 는 비워 둠) | link(url,title: 쿠팡·배민 앱이나 폰 브라우저로 열기) | route(from,to: 길찾기) | sms_chat(number,to,goal,body: 첫 문자를 보내고 답장이 오면 계속 문자로 대화해 목표를 이룸) | ai_call(number,to,goal,body: 한국AI통신 AI 가 사용자 070 번호로 대신 전화, 설정에 연결돼 있을 때만). 시간은 'yyyy-MM-dd HH:mm'.",
            props, listOf("type"))
    }
    override fun label(a: JSONObject) = "${Actions.icon(a)} ${ToolText.t(R.string.t_lb_097)} · ${Actions.title(a)}"
    override fun run(env: ToolEnv, a: JSONObject): String {
        // 문자 카드를 만들기 전에 번호마다 한 번 말투 안내를 돌려주고,
        // 모델이 그 말투로 body 를 고쳐 다시 부르게 한다.
        val num = a.optString("number")
        // The tone check is skipped when the AI speaks as itself (asAssistant), when the number is
        // blank, or when SmsTone.fresh reports the number as fresh.
        val rewrite = if (a.optString("type") in setOf("sms","sms_later","sms_chat")
            && !a.optBoolean("asAssistant") && num.isNotBlank() && !SmsTone.fresh(num)) {
            // If building the note throws, rewrite ends up null and the card is created at once
            // instead of bouncing back to the model.
            val note = runCatching { SmsTone.note(env.ctx, num) }.getOrNull()
            // markSeen runs before the note is returned, even when the note failed, so the model's
            // retry with the same number can get past the fresh check.
            SmsTone.markSeen(num)
            note
        } else null
        if (rewrite != null) {
            return "아직 카드를 만들지 않았음. 먼저 말투를 맞출 것.\n$rewrite\n" +
                "이 말투로 body 를 고쳐 propose_action 을 다시 부를 것(이미 맞으면 그대로 다시 부른다). 내용·사실은 바꾸지 말 것."
        }
        // Three existing cards mean a fourth request is refused and nothing is appended.
        return if (env.cards.length() >= 3) "카드는 3개까지만"
        else {
            // Copying through toString lets the reservationId below land on the stored card
            // without changing the caller's arguments.
            val card = JSONObject(a.toString())
            // 예약 대화 카드에는 예약 id 를 붙인다.
            if (card.optString("type") == "sms_chat" && ReserveCampaign.isBookingChat(card)) {
                card.put("reservationId", UUID.randomUUID().toString())
            }
            env.cards.put(card)
            "카드를 만들었음(사용자가 누르면 실행)"
        }
    }
}
