package com.dalvodex.kimchi

internal object AgentPromptBlocks17 : (String, String) -> String{
    override fun invoke(
        ignored: String,
        size: String,
    ): String {
        // Returns the same short text for any input, including empty strings.
        return "\n[연결] \"○○ 연결해 줘·로그인해 줘\"는 되묻지 말고 site_connect(이름 없이 부르면 연결 목록).\n"
    }
}
