/*
 * Lets the model ask for a phone call through the AI phone service without dialing anything
 * itself. run checks that AiTel is configured, then adds an ai_call card to env.cards. The call is
 * placed only after the user taps that card, so run's reply tells the model to answer with one
 * short prompt.
 */
package com.dalvodex.kimchi.tools.aitel

import com.dalvodex.kimchi.AiTel
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** Offers an AI call card via 한국AI통신. */
class AiCallNowTool : AgentTool {
    override val name = "ai_call_now"

    override fun schema(): JSONObject {
        val props = JSONObject()
            .put("number", ToolKit.s("받는 번호"))
            .put("to", ToolKit.s("상대 이름(가게 이름)"))
            .put("goal", ToolKit.s("통화 목표"))
            .put("body", ToolKit.s("물어볼·전할 말"))
        // Only number and goal are required; to and body are optional.
        return ToolKit.fn(
            name,
            "사용자가 방금 직접 '○○에 전화해줘/전화로 물어봐줘'라고 했을 때만: 한국AI통신 AI 가 사용자 070 번호로 바로 전화를 건다(카드 없이). 번호는 사용자가 말했거나 장소 검색으로 찾은 가게 번호. 끝나면 ai_call_result 로 결과 확인. 사용자가 전화를 원하지 않았으면 쓰지 말 것",
            props, listOf("number", "goal")
        )
    }

    /**
     * When "to" is empty, the label shows the number instead.
     */
    override fun label(a: JSONObject) =
        "📞 ${ToolText.t(R.string.t_lb_032)} · ${a.optString("to").ifEmpty { a.optString("number") }}"

    override fun run(env: ToolEnv, a: JSONObject): String {
        // When AiTel is not configured, run returns the missing-setting reason and adds no card.
        if (!AiTel.configured(env.ctx))
            return "AI 전화가 연결 안 됨(${AiTel.missing(env.ctx)}). 설정 › AI 전화"
        // 확인은 카드에서 받는다 — 사용자가 카드를 눌러야 전화가 걸린다.
        env.cards.put(JSONObject(a.toString()).put("type", "ai_call"))
        return "전화 카드를 냈음(받는 곳·물어볼 말 표시). 사용자가 카드에서 눌러야 걸린다. " +
            "지금은 '카드에서 전화 걸기를 눌러 주세요'라고 한 줄만"
    }
}
