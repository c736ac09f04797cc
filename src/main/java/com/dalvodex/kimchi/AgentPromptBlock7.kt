package com.dalvodex.kimchi

internal object AgentPromptBlock7 : (String, String) -> String {
    /**
     * Arguments ignored. Replies go only through a messenger_reply card.
     */
    override operator fun invoke(@Suppress("UNUSED_PARAMETER") q: String, @Suppress("UNUSED_PARAMETER") n: String): String =
        "\n[메신저] 카톡은 kakao_read, 슬랙·디스코드·왓츠앱은 messenger_read 로 읽어 show_info 로 요약한다. 답장은 propose_action type=messenger_reply 카드로만. 연결이 꺼져 있으면 🔗 연결에서 켜 달라고 한다.\n"

}
