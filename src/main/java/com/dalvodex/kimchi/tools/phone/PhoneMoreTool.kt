/*
 * Puts call log, now-playing, arrival alerts, meetings, setup guidance and a shorts autoplay
 * switch behind one schema entry keyed by what. For calls, playing, arrive and meeting, label and
 * run both go through pick, which hands the unchanged argument object to one of four tool
 * instances held by this object. shorts and setup are handled inline. The schema merges every
 * feature's parameters into one flat object, so only what is required and each branch reads just
 * the keys it uses.
 */
package com.dalvodex.kimchi.tools.phone

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.SetupGuide
import com.dalvodex.kimchi.ShortsAuto
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText

import org.json.JSONObject

/**
 * Several phone features behind ONE schema entry (the "what" picks the feature).
 * calls, playing, arrive and meeting delegate to the existing phone tools.
 */
class PhoneMoreTool : AgentTool {

    override val name = "phone_more"

    override fun schema(): JSONObject = ToolKit.fn(name,
        "폰 기능 세 가지. what=calls: 통화 기록(kind=missed 놓친 전화|incoming|outgoing|all, query 이름·번호, n) " +
            "— '놓친 전화 있어?', '어제 누구랑 통화했지'. 다시 걸기는 하지 않는다. " +
            "what=playing: 지금 나오는 노래·영상(action=info|pause|play|next|prev) " +
            "— '지금 나오는 노래 뭐야', '다음 곡'. " +
            "what=arrive: 어떤 곳에 도착하거나 떠날 때 알림(action=add|list|remove, place 곳 이름, address 주소, " +
            "text 알릴 말, on=enter|exit, radius 미터) — '집에 도착하면 빨래 꺼내라고 알려 줘'. " +
            "what=shorts: 유튜브 쇼츠 자동으로 계속 보기(앱 안 브라우저, 끝나면 다음 쇼츠). " +
            "action=start(minutes 0=멈출 때까지)|stop — '쇼츠 계속 틀어 줘', '쇼츠 그만'. " +
            "시작하면 한 줄로만 알리고 카드는 붙이지 않는다. " +
            "what=setup: 처음 설정 안내([처음 설정 안내 중] 블록이 있을 때만). " +
            "action=status|name(value)|autofill|briefing(hour 0=안 받기)|aitel|skip(step)|done. " +
            "what=meeting: 회의 녹음·회의록(화자 구분 받아쓰기 → 요약·결정·할 일 자동 정리). " +
            "action=record 녹음 시작|open 화면|list 지난 회의록|get(id, 없으면 최근) 회의록 마크다운, " +
            "노션 저장을 부탁받으면 get+save_notion=true(초안 카드 없이 바로 저장) " +
            "— '회의 녹음해 줘', '회의록 노션에 저장해 줘'.",
        JSONObject()
            .put("what", ToolKit.s("calls | playing | arrive | meeting | setup | shorts"))
            .put("action", ToolKit.s(
                "playing: info|pause|play|next|prev · " +
                    "arrive: add|list|remove · meeting: record|open|list|get"))
            .put("id", ToolKit.s("meeting: 회의 id"))
            .put("save_notion", JSONObject().put("type", "boolean"))
            .put("value", ToolKit.s("setup: 이름"))
            .put("hour", JSONObject().put("type", "integer"))
            .put("minutes", JSONObject().put("type", "integer"))
            .put("step", ToolKit.s("setup: 넘길 단계"))
            .put("kind", ToolKit.s("calls: missed|incoming|outgoing|all"))
            .put("query", ToolKit.s("calls: 이름·번호 일부"))
            .put("n", JSONObject().put("type", "integer"))
            .put("place", ToolKit.s("arrive: 곳 이름"))
            .put("address", ToolKit.s("arrive: 주소"))
            .put("text", ToolKit.s("arrive: 알릴 말"))
            .put("on", ToolKit.s("arrive: enter|exit"))
            .put("radius", JSONObject().put("type", "integer"))
            .put("lat", JSONObject().put("type", "number"))
            .put("lng", JSONObject().put("type", "number")),
        listOf("what")
    )

    /**
     * shorts and setup are tested first because pick would otherwise send them to the call-log
     * tool's label.
     */
    override fun label(a: JSONObject): String =
        if (a.optString("what") == "shorts") "▶️ Shorts"
        else if (a.optString("what") == "setup")
            "⚙️ " + ToolText.t(R.string.setup_lb)
        else pick(a).label(a)

    private val calls = CallLogTool()
    private val playing = NowPlayingTool()
    private val arrive = ArriveTool()
    private val meeting = MeetingTool()

    /**
     * A missing or unmatched what, and calls itself, all fall to the call-log tool.
     */
    private fun pick(a: JSONObject): AgentTool = when (a.optString("what")) {
        "playing" -> playing
        "arrive" -> arrive
        "meeting" -> meeting
        else -> calls
    }

    /**
     * For shorts, only action stop halts playback. Any other action, or none, starts it with
     * minutes from the arguments, which is 0 when absent.
     */
    override fun run(env: ToolEnv, a: JSONObject): String = when (a.optString("what")) {
        "shorts" -> if (a.optString("action") == "stop") ShortsAuto.stop()
        else ShortsAuto.start(a.optInt("minutes", 0))
        "setup" -> {
            // Missing strings arrive as empty strings and hour as 0, so SetupGuide never receives
            // nulls.
            val reply = SetupGuide.run(
                env.ctx, a.optString("action"), a.optString("value"),
                a.optInt("hour", 0), a.optString("step")
            )
            // For every action except status, the card for the first step still in left is posted
            // to env.cards. When left is empty, firstOrNull passes null, and nothing is posted if
            // card returns null.
            if (a.optString("action") != "status") {
                SetupGuide.card(env.ctx, SetupGuide.left(env.ctx).firstOrNull())
                    ?.let { env.cards.put(it) }
            }
            // The suffix uses the same condition as the card above, so the reply mentions a card
            // only when one was attempted.
            reply + if (a.optString("action") != "status")
                " (다음 단계 카드는 이미 띄웠음)" else ""
        }
        else -> pick(a).run(env, a) ?: ""
    }
}
