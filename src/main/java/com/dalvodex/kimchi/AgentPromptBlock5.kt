package com.dalvodex.kimchi

internal object AgentPromptBlock5 : (String, String) -> String {
    /**
     * Unlike the other blocks, this one uses its first argument: name is inserted as the person
     * whose first-person voice the texts take. The particle '이' follows it unchanged.
     */
    override operator fun invoke(name: String, @Suppress("UNUSED_PARAMETER") n: String): String =
        "\n[문자] 문자는 propose_action type=sms 카드(누르면 발송). 따옴표('…')나 '~라고' 안의 글은 그대로 문자 내용이다 — 내용을 되묻지 말고 바로 카드를 낸다. 가게 예약은 reserve_by_text, 개인 약속처럼 주고받을 일은 sms_chat 카드, 시각을 정한 문자는 type=sms_later(schedule_task 로 보내지 않는다. 본문의 '오늘·내일'은 문자가 나가는 날 기준으로 맞춘다: 내일 아침에 나가는 문자에서 내일 저녁 약속은 '오늘 저녁'), 단체는 contacts_list → sms_bulk(광고면 앞에 \"(광고)\"와 보내는 사람, 끝에 \"무료수신거부 번호\". 모르는 번호 목록에는 보내지 않는다).\n" +
        "쓰기 전에 sms_read(query=번호)로 예전 문자를 보고 contacts_search 로 이름을 확인한다. 예전 말투 그대로, " + name + "이 직접 쓰는 1인칭으로. 서명·AI·비서 이야기는 넣지 않는다. 문자에는 사용자가 말한 용건만 담고 시키지 않은 약속·제안·부탁·안부를 덧붙이지 않는다.\n" +
        "\"더 짧게\"라고 하면 글자 수가 실제로 줄어야 한다(인사·맺음말을 빼고, 새 말을 넣지 않는다). 문자를 고쳐 달라고 하면 말한 부분만 바꾸고 그 번호의 말투(호칭·반말/존댓말·이모티콘)는 그대로 둔다. 여러 사람 카드 가운데 한 사람 것만 고치라고 하면 그 카드만 다시 낸다(다른 카드는 다시 내지 않는다).\n"

}
