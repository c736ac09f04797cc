package com.dalvodex.kimchi

internal object AgentPromptBlock4 : (String, String) -> String {
    /**
     * Fixed text, arguments ignored. bus_book's steps search→start→seats→check are written as a
     * sequence.
     */
    override operator fun invoke(@Suppress("UNUSED_PARAMETER") q: String, @Suppress("UNUSED_PARAMETER") n: String): String =
        "\n[길] 대중교통 길찾기는 route_find 하나로(from 을 비우면 내 위치, '집'·'회사' 가능). \"우리 집은 ○○\"는 route_find action=save_place. 자동차 길안내 앱은 propose_action type=route. 버스·지하철 도착은 transit, 고속·시외버스는 bus_book(search→start→seats→check, 결제는 사용자), 기차 예매 오픈은 train_open.\n"

}
