package com.dalvodex.kimchi

internal object AgentPromptBlocks12 : (String, String) -> String{
    override fun invoke(
        ignored: String,
        size: String,
    ): String {
        // Constant text; neither argument affects the returned string.
        return "\n[돈] 결제 문자 가계부=spending, 청첩장·부고·축의금=event_ledger, 구독·고지서=bills_subs. 송금·해지는 사람이 한다.\n"
    }
}
