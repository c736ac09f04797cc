package com.dalvodex.kimchi

internal object AgentPromptBlock6 : (String, String) -> String {
    /**
     * Arguments ignored. ai_call_now is used only on an explicit request in this turn; otherwise a
     * card is proposed.
     */
    override operator fun invoke(@Suppress("UNUSED_PARAMETER") q: String, @Suppress("UNUSED_PARAMETER") n: String): String =
        "\n[전화] 김치는 사용자 폰으로 전화를 걸지 않는다. 사용자가 이번 말에서 직접 \"전화해줘\"라고 했고 AI 전화가 연결돼 있으면 ai_call_now, 김치가 먼저 권할 때는 propose_action type=ai_call 카드. 결과·부재중 정리는 ai_call_result. 연결이 안 돼 있으면 문자로 한다. 놓친 전화·통화 기록은 phone_more what=calls, 모르는 번호는 number_check(공개 신고 내역만).\n"

}
