/*
 * Shows results of AI phone calls for the model, either as a list of recent calls or as the report
 * for one call. Every path first checks AiTel configuration. In list mode it fetches up to ten
 * recent calls and prints each label with its callId, so a later call can pass that id as call_id.
 * Otherwise it uses the given call_id, or the callId of the first recent call, and asks
 * AiTel.report for the text. Fetch and report failures come back as text rather than exceptions.
 */
package com.dalvodex.kimchi.tools.aitel

import com.dalvodex.kimchi.AiCallRecord
import com.dalvodex.kimchi.AiTel
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** 한국AI통신 AI 전화 — 결과 보기. 전화를 걸 때는 propose_action(type=ai_call). */
class AiCallResultTool : AgentTool {
    override val name = "ai_call_result"

    override fun schema(): JSONObject {
        val props = JSONObject()
            .put("call_id", ToolKit.s("통화 ID(비우면 최근 통화)"))
            .put("list", ToolKit.s("yes 면 최근 통화 목록"))
        return ToolKit.fn(
            name,
            "AI 전화(한국AI통신) 결과 보기: 김치가 건 전화와 070 으로 걸려 온 전화 모두. 상태·요약·받아쓰기. call_id 를 비우면 가장 최근 통화. list=yes 면 최근 통화 목록(받은 전화 포함). 전화를 새로 걸 때는 이 도구가 아니라 propose_action(type=ai_call) 카드",
            props, emptyList()
        )
    }

    override fun label(a: JSONObject) = "📞 ${ToolText.t(R.string.t_lb_030)}"

    override fun run(env: ToolEnv, a: JSONObject): String {
        val ctx = env.ctx
        if (!AiTel.configured(ctx))
            return "AI 전화가 아직 연결 안 됨(${AiTel.missing(ctx)}). 사용자에게 설정 › AI 전화(한국AI통신)에서 키를 넣으라고 안내"
        // Only the exact string "yes" selects list mode; any other value falls through to a
        // single-call lookup.
        return if (a.optString("list") == "yes") {
            // Ten calls are fetched; a failed fetch returns a retry message at once.
            val calls = runCatching { AiTel.recentCalls(ctx, 10) }.getOrNull()
                ?: return "최근 AI 통화를 불러오지 못했어요. 잠시 뒤 다시 확인해 주세요."
            // An empty result gives a fixed "no records" line instead of an empty string.
            if (calls.length() == 0) "AI 전화 기록 없음"
            else (0 until calls.length()).joinToString("\n") { i ->
                val c = calls.getJSONObject(i)
                "${AiCallRecord.label(c)} · id=${c.optString("callId")}"
            }
        } else {
            // A call_id made only of spaces counts as blank and falls back to the first recent
            // call.
            val id = if (a.optString("call_id").isNotBlank()) a.getString("call_id")
            else {
                val calls = runCatching { AiTel.recentCalls(ctx, 10) }.getOrNull()
                    ?: return "최근 AI 통화를 불러오지 못했어요. 잠시 뒤 다시 확인해 주세요."
                // The id is empty when the list has no calls or the first entry lacks a callId.
                calls.optJSONObject(0)?.optString("callId").orEmpty()
            }
            // An exception from report becomes "조회 실패" followed by its message.
            if (id.isEmpty()) "조회할 통화가 없음"
            else runCatching { AiTel.report(ctx, id) }
                .getOrElse { "조회 실패: ${it.message}" }
        }
    }
}
