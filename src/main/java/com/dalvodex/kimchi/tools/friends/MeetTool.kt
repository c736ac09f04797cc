/*
 * Handles an agent's "meet" action by dispatching on its "action" argument. For "list", it returns
 * Meet's text. For "choose", it confirms a numbered slot from the latest received offer. For
 * "start", it resolves the friend, builds a time window, creates the request through Meet, then
 * blocks while polling FriendHub until the request reaches a known state or the wait runs out. Any
 * exception is returned as an error string instead of being thrown.
 */
package com.dalvodex.kimchi.tools.friends

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.friends.FriendHub
import com.dalvodex.kimchi.friends.Friends
import com.dalvodex.kimchi.friends.Meet
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText

import org.json.JSONArray
import org.json.JSONObject

/**
 * Arranges a meeting with a friend: start → poll FriendHub with a short deadline for the offer
 * → confirm on "choose".
 */
class MeetTool : AgentTool {
    override val name = "meet"
    /**
     * One JSONObject instance is reused as the schema for minutes, day_start, day_end and n.
     */
    private val integerSchema = JSONObject().put("type", "integer")

    /**
     * Only "action" is required; run applies defaults for the other arguments.
     */
    override fun schema() = ToolKit.fn(name,
        "\uD83D\uDCC5 약속 확정까지: start(who, title, minutes, from, to, " +
        "day_start, day_end, place: 친구 김치와 바쁜 시간만 주고받아 둘 다 비는 후보 2~3개를 " +
        "친구에게 보냄 → 친구가 고르면 양쪽 캘린더에 자동 등록), choose(who, n: 친구가 보낸 후보 중 " +
        "n번으로 확정, 0 이면 다 안 됨 — 사용자가 직접 고른 번호만), list(진행 중·확정된 약속). " +
        "from/to 는 'yyyy-MM-dd' 또는 'yyyy-MM-dd HH:mm'(없으면 지금부터 7일), " +
        "day_start/day_end 는 시(저녁이면 18~22, 점심이면 11~14)",
        JSONObject()
            .put("action", JSONObject().put("type", "string")
                .put("enum", JSONArray(listOf("start", "choose", "list"))))
            .put("who", ToolKit.s("친구 이름"))
            .put("title", ToolKit.s("약속 이름(예: 저녁 식사)"))
            .put("minutes", integerSchema)
            .put("from", ToolKit.s("시작 날짜"))
            .put("to", ToolKit.s("끝 날짜"))
            .put("day_start", integerSchema)
            .put("day_end", integerSchema)
            .put("place", ToolKit.s("장소(선택)"))
            .put("n", integerSchema),
        listOf("action"))

    /**
     * Any action other than start or choose, including a missing one, gets the list label.
     */
    override fun label(a: JSONObject) = "\uD83D\uDCC5 " + when (a.optString("action")) {
        "start" -> ToolText.t(R.string.t_lbm_meet, a.optString("who"))
        "choose" -> ToolText.t(R.string.t_lbm_meet_pick, a.optInt("n"))
        else -> ToolText.t(R.string.t_lbm_meet_list)
    }

    override fun run(env: ToolEnv, a: JSONObject): String {
        val ctx = env.ctx
        return try {
            // Listing needs no friend, so it returns before any lookup or sync.
            if (a.optString("action") == "list") return Meet.listText(ctx)
            var f = Friends.find(ctx, a.optString("who"))
            // On a miss, Friends.sync runs once and the lookup is retried.
            if (f == null) { Friends.sync(ctx); f = Friends.find(ctx, a.optString("who")) }

            if (a.optString("action") == "choose") {
                // A blank "who" is allowed; the offer is then looked up with a null id, and the
                // friend is taken from the offer's "fid".
                if (f == null && a.optString("who").isNotBlank()) return "그 친구가 없음"
                val offer = Meet.latestOffer(ctx, f?.id) ?: return "받은 약속 후보가 없음"
                val friend = f ?: Friends.list(ctx).firstOrNull { it.id == offer.optString("fid") }
                    ?: return "그 친구가 없음"
                // n defaults to 1 when absent.
                return Meet.choose(ctx, friend, offer.optString("mid"), a.optInt("n", 1))
            }

            // Starting requires a resolved friend; otherwise the reply lists known friend labels,
            // or a placeholder if there are none.
            val friend = f ?: return "그런 친구 없음. 친구 목록: " +
                Friends.list(ctx).joinToString(", ") { it.label }.ifEmpty { "(없음)" }
            val now = System.currentTimeMillis()
            val from = Meet.parseTime(a.optString("from")) ?: now
            var to = Meet.parseTime(a.optString("to"))
            // With no "to", the window is from plus 604,800,000 ms. A 'yyyy-MM-dd' value is 10
            // characters and gets one day added; 'yyyy-MM-dd HH:mm' is 16 characters and is kept
            // as parsed.
            if (to == null) to = from + 7 * 86_400_000L
            else if (a.optString("to").trim().length <= 10) to += 86_400_000L  // date-only → whole day
            // Non-positive minutes or day_end fall back to 60 and 21. day_start only gets a
            // default of 10.
            val id = Meet.start(ctx, friend, a.optString("title"),
                a.optInt("minutes", 60).let { if (it > 0) it else 60 }, from, to,
                a.optInt("day_start", 10), a.optInt("day_end", 21).let { if (it > 0) it else 21 },
                a.optString("place"))
            // Wait briefly for the friend's reply, polling FriendHub every few seconds.
            val deadline = System.currentTimeMillis() + 45_000
            while (System.currentTimeMillis() < deadline) {
                // Sleeping before each poll gives at most about 15 polls in 45 s. The sleep blocks
                // the calling thread.
                Thread.sleep(3_000); FriendHub.poll(ctx)
                // If the record disappears, the loop stops and the "no reply yet" message is
                // returned.
                val r = Meet.get(ctx, id) ?: break
                // Any other state keeps the loop waiting.
                when (r.optString("state")) {
                    "offered" -> {
                        // Slots are numbered from 1, matching the n that choose expects.
                        val slots = Meet.slotsOf(r.optJSONArray("slots"))
                        return friend.label + " 님 김치에게 후보를 보냄:\n" +
                            slots.mapIndexed { i, s -> "${i + 1}) ${Meet.label(s)}" }.joinToString("\n") +
                            "\n" + friend.label + " 님이 고르면 양쪽 캘린더에 자동으로 들어감(결과는 대화창에 알려 줌)"
                    }
                    "refused" -> return friend.label + " 님은 일정을 공개하지 않음 → 직접 시간을 물어보라고 안내"
                    "none" -> return "그 기간엔 둘 다 비는 시간이 없음 → 기간이나 시간대를 넓혀 다시"
                }
            }
            "${friend.label} 님 김치에게 빈 시간을 물어봤음. 아직 답이 없음(폰이 꺼져 있을 수 있음) — " +
                "답이 오면 후보를 자동으로 보내고 대화창에 알려 줌"
        } catch (e: Throwable) {
            "약속 잡기 오류: ${e.message}"
        }
    }
}
