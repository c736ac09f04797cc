/*
 * Reads logged messenger notifications, groups them into rooms through KakaoRooms, and answers
 * with a text digest plus an info card. run stops early if notification access is off or no room
 * matches. Otherwise it adds up to 12 rooms to env.cards and returns the same 12 rooms as text.
 * Nothing is sent here; rooms where Messengers.canReply allows a reply are only marked.
 */
package com.dalvodex.kimchi.tools.kakao

import com.dalvodex.kimchi.Messengers
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 카톡 알림 읽기 — 톡방별로 묶어 최근 대화를 보여 줌.
 * 답장은 하지 않음 — 요약 카드로 보여주고, 보내기는 messenger_reply 카드(사용자 승인)로만.
 * 연결 방법: 🔗 연결 → 메신저 → '김치' 알림 접근 켜기.
 */
class KakaoReadTool : AgentTool {
    override val name = "kakao_read"
    override fun schema(): JSONObject = ToolKit.fn(name,
        "💛 카톡 알림 읽기(김치 알림 연결 뒤에 온 것, 폰 안에서만): 방별로 묶어 메시지 수·사람·최근 메시지. query 로 방 이름·사람·글자 찾기, hours 로 기간(기본 24). '단톡방 뭐래?'면 방마다 2~3줄로 요약해 show_info 카드. 답장은 propose_action type=messenger_reply(app=카톡, to=방 이름 그대로, body) 카드로만 — '답장 가능'인 방에만, 보내기는 사용자가 누름",
        JSONObject().put("query", ToolKit.s("방 이름·사람·글자(비우면 전부)"))
            .put("hours", JSONObject().put("type", "integer")),
        emptyList())

    override fun run(env: ToolEnv, a: JSONObject): String {
        val ctx = env.ctx
        if (!Messengers.enabled(ctx)) return "알림 읽기 연결이 꺼져 있음. 사용자에게 🔗 연결 → 메신저에서 '김치' 알림 접근을 켜 달라고 할 것"
        // hours defaults to 24 and is clamped to 1..336, so 0 becomes 1 and 500 becomes 336.
        val hours = a.optInt("hours", 24).coerceIn(1, 336)
        // This is the cutoff timestamp; 24 hours puts it 86,400,000 ms before now.
        val cut = System.currentTimeMillis() - hours * 3600_000L
        val rooms = KakaoRooms.group(Messengers.log(ctx), cut, a.optString("query"))
        if (rooms.isEmpty()) return "(최근 $hours 시간 카톡 알림 없음 — 김치 연결 뒤, 알림이 켜진 방만 보여요)"
        env.cards.put(JSONObject().put("type", "info").put("icon", "💬").put("title", ToolText.t(R.string.kakao_recent))
            .put("rows", JSONArray().apply {
                // Each card row holds the room name and the text of its last recent message, cut
                // to 100 characters, or an empty value when there is none.
                rooms.take(12).forEach { r -> put(JSONObject().put("label", r.name)
                    .put("value", (r.recent.lastOrNull()?.optString("text") ?: "").take(100))) }
            }))
        val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.KOREA)
        return rooms.take(12).joinToString("\n") { r ->
            "[${r.name}] ${if (KakaoRooms.isGroup(r)) "단톡" else "1:1"} · ${r.count}개 · 마지막 ${fmt.format(Date(r.lastAt))}" +
            (if (Messengers.canReply("카톡", r.name)) " · 답장 가능" else "") + "\n" +
            r.recent.joinToString("\n") { "  " + it.optString("from") + ": " + it.optString("text").take(200) }
        }
    }

    /**
     * The label gets " · query" appended only when query is not blank.
     */
    override fun label(a: JSONObject) = "💛 " + ToolText.t(R.string.t_lb_150) + a.optString("query").ifBlank { "" }.let { if (it.isBlank()) "" else " · $it" }
}
