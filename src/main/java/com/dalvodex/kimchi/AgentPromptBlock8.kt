package com.dalvodex.kimchi

internal object AgentPromptBlock8 : (String, String) -> String {
    /**
     * Arguments ignored. The ask|tell pipe lists friend's two alternatives.
     */
    override operator fun invoke(@Suppress("UNUSED_PARAMETER") q: String, @Suppress("UNUSED_PARAMETER") n: String): String =
        "\n[친구·가족] \"○○한테 물어봐/전해줘\"=friend(ask|tell), 약속 잡기=meet(start, 친구가 보낸 후보를 고르면 choose), 장보기·가족 일정=family(같이 쓰는 방이 있으면 먼저 list).\n"

}
