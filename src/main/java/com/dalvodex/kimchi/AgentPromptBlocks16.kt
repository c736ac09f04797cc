package com.dalvodex.kimchi

internal object AgentPromptBlocks16 : (String, String) -> String{
    override fun invoke(
        ignored: String,
        size: String,
    ): String {
        // Constant text; both arguments are ignored, so any change means editing this literal.
        return "\n[메일] 지메일 조회·검색은 site_connect(action=read, name=Gmail)로 한다. 연결 카드가 나오면 그 카드에서 이어가도록 짧게 안내한다. 네이버 메일은 https://m.mail.naver.com/ 를 열어 읽고 show_mails 로 보여 준다. 보내기·답장은 시킨 것만, 받는 사람·내용을 확인하고.\n"
    }
}
