/*
 * Exposes friend features to the agent as one tool. The schema lists the actions and their
 * arguments, label picks a display string, and run dispatches on "action" to Friends, FriendHub
 * and Perm, returning Korean text for the agent. Lookups by "who" retry once after Friends.sync,
 * so a friend missing from the local list can still be found. The ask action posts a question,
 * then polls until an answer arrives or a minute passes.
 */
package com.dalvodex.kimchi.tools.friends

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.friends.FriendHub
import com.dalvodex.kimchi.friends.Friends
import com.dalvodex.kimchi.friends.Perm
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText

import org.json.JSONArray
import org.json.JSONObject

// 친구를 맺고, 친구 김치에게 물어보거나 전할 말을 보내고, 공개 범위를 정한다.
class FriendTool : AgentTool {
    override val name = "friend"
    /**
     * Only "action" is required, so the schema does not enforce that ask needs who and text or
     * that accept needs code.
     */
    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "👥 친구 김치: list(친구 목록), invite(초대 코드 만들기), accept(code: 받은 초대 코드로 친구 맺기), " +
            "ask(who, text: 친구 김치에게 물어보고 답을 기다림 — 약속 잡기·빈 시간·취향 묻기), " +
            "tell(who, text: 친구에게 말 전해 주기), log(who: 친구 김치와 나눈 대화), " +
            "rules(공개 범위·비밀 목록 보기), perm(who, cal, mem, fam: 이 친구에게 보여 줄 범위 바꾸기 — cal 은 none(안 보여 줌)·busy(바쁨/한가만)·detail(내용까지), 사용자가 시킬 때만). 약속 잡기는 meet 도구",
        JSONObject()
            .put("action", JSONObject().put("type", "string")
                .put("enum", JSONArray(listOf("list", "invite", "accept", "ask", "tell", "log", "rules", "perm"))))
            .put("who", ToolKit.s("친구 이름·별명"))
            .put("text", ToolKit.s("묻거나 전할 말"))
            .put("code", ToolKit.s("초대 코드 8자"))
            .put("cal", JSONObject().put("type", "string").put("enum", JSONArray(listOf("none", "busy", "detail"))))
            .put("mem", JSONObject().put("type", "boolean"))
            .put("fam", JSONObject().put("type", "boolean")), listOf("action")
    )
    /**
     * The list, log, rules and perm actions, and a missing action, all fall through to the generic
     * label.
     */
    override fun label(a: JSONObject) = when (a.optString("action")) {
        "ask" -> "🤝 ${ToolText.t(R.string.t_lbm_ask_friend, a.optString("who"))}"
        "tell" -> "💌 ${ToolText.t(R.string.t_lbm_tell, a.optString("who"))}"
        "invite" -> "👥 ${ToolText.t(R.string.t_lbm_invite)}"
        "accept" -> "👥 ${ToolText.t(R.string.t_lb_136)}"
        else -> "👥 ${ToolText.t(R.string.t_lb_137)}"
    }

    override fun run(env: com.dalvodex.kimchi.tools.ToolEnv, a: JSONObject): String {
        val ctx = env.ctx
        // Catching Throwable means any failure below, including an interrupted sleep during ask,
        // returns an error string instead of leaving run.
        return try {
            when (a.optString("action")) {
                "list" -> Friends.sync(ctx).let { fs ->
                    if (fs.isEmpty()) "친구 없음. invite 로 초대 코드를 만들어 친구에게 주거나, 친구 코드로 accept"
                    else fs.joinToString("\n") { "· ${it.label}" }
                }
                "invite" -> Friends.invite(ctx).let { (code, link) ->
                    "초대 코드 $code (24시간, 한 번만). 링크 $link → 친구에게 보내고, 친구 김치에서 " +
                        "'초대 코드 $code 로 친구 맺어줘' 하면 됨. 코드를 show_info 로 크게 보여 줄 것"
                }
                "accept" -> Friends.accept(ctx, a.optString("code"))
                    .let { FriendHub.schedule(ctx); "${it.label} 님과 친구가 됨" }
                "rules" -> FriendHub.rulesText(ctx) + "\n바꾸기: 🔗 연결 → 👥 친구 화면"
                "perm" -> {
                    // Try the local list first, then sync and search again; if both fail, run
                    // returns early with the known friend labels, or "(없음)" when there are none.
                    val f = Friends.find(ctx, a.optString("who"))
                        ?: Friends.sync(ctx).let { Friends.find(ctx, a.optString("who")) }
                        ?: return "그런 친구 없음. 친구 목록: ${Friends.list(ctx).joinToString(", ") { it.label }.ifEmpty { "(없음)" }}"
                    // Perm.set runs only when at least one setting is supplied; absent fields and
                    // a blank cal pass null. So perm with only who just reports the current scope.
                    if (a.has("cal") || a.has("mem") || a.has("fam"))
                        Perm.set(ctx, f.id,
                            a.optString("cal").ifBlank { null },
                            if (a.has("mem")) a.optBoolean("mem") else null,
                            if (a.has("fam")) a.optBoolean("fam") else null
                        )
                    "${f.label} 님 김치에게: ${Perm.text(Perm.get(ctx, f.id))}"
                }
                "ask", "log", "tell" -> {
                    val f = Friends.find(ctx, a.optString("who"))
                        ?: Friends.sync(ctx).let { Friends.find(ctx, a.optString("who")) }
                        ?: return "그런 친구 없음. 친구 목록: ${Friends.list(ctx).joinToString(", ") { it.label }.ifEmpty { "(없음)" }}"
                    // Any action other than tell or log that reaches this branch is ask.
                    when (a.optString("action")) {
                        "tell" -> { FriendHub.tell(ctx, f, a.optString("text")); "${f.label} 님 김치에게 전함" }
                        "log" -> FriendHub.logText(ctx, f)
                        else -> {
                            // The returned qid is the key that FriendHub.answer uses to match the
                            // reply.
                            val qid = FriendHub.ask(ctx, f, a.optString("text"))
                            // 같은 턴에서 잠깐 기다려 본다(친구가 곧 응답하면 여기서 끝남).
                            var ans: String? = null
                            // A 60-second deadline with 4-second sleeps gives about 15 polls. This
                            // blocks the calling thread for up to a minute, plus the time of the
                            // last poll.
                            val deadline = System.currentTimeMillis() + 60_000
                            while (System.currentTimeMillis() < deadline) {
                                Thread.sleep(4000)
                                // Poll before answer so that replies fetched in this round are
                                // already visible to the lookup.
                                FriendHub.poll(ctx)
                                ans = FriendHub.answer(qid)
                                if (ans != null) break
                            }
                            // After a timeout the question stays posted, and the agent is told
                            // that the answer will arrive later.
                            ans?.let { "${f.label} 님 김치 답: $it" }
                                ?: "${f.label} 님 김치에게 물어봤음. 친구 폰이 꺼져 있는지 아직 답이 없음 — 답이 오면 대화창에 알려 줌"
                        }
                    }
                }
                else -> "action 확인"
            }
        } catch (e: Throwable) {
            "친구 연결 오류: ${e.message}"
        }
    }
}
