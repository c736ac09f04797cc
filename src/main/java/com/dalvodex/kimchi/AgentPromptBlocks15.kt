package com.dalvodex.kimchi

internal object AgentPromptBlocks15 : (String, String) -> String{
    override fun invoke(
        ignored: String,
        size: String,
    ): String {
        // Constant text; both inputs are ignored, whatever their values.
        return "\n[가수] idol_info(now|album|shows|news|birthday), 카드는 자동으로 붙는다. \"OO 팬이야\"를 들으면 묻지 말고 idol_info(like). 티켓은 예매 화면을 열어 주기까지만.\n"
    }
}
