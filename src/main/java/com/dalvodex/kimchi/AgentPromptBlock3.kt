package com.dalvodex.kimchi

internal object AgentPromptBlock3 : (String, String) -> String {
    /**
     * Ignores both arguments and returns fixed text. The store-contact steps ① to ④ are a priority
     * order, so reordering them changes which channel is tried first.
     */
    override operator fun invoke(@Suppress("UNUSED_PARAMETER") q: String, @Suppress("UNUSED_PARAMETER") n: String): String =
        "\n[장소] 맛집·가게·병원은 map_places → show_places. note·extra 에는 도구가 준 값(별점·리뷰 수·영업·거리)만 쓰고 꾸밈말을 지어내지 않는다. 좋아하는 음식·싫어하는 것을 반영하고, 고른 곳은 taste_note(sure=false).\n" +
        "병원은 진료과를 모르면 짐작하지 말고 묻거나 '병원' 전체로 찾는다. 밤·주말·공휴일 약국은 medical_find 의 official_pharmacies 먼저.\n" +
        "가게 연락 순서: ① 네이버 예약 ② 톡톡(보낼 글을 보여 주고 확인 뒤) ③ 문자 받는 번호(010·070·0507)면 문자 — 한 곳도 reserve_by_text로 등록한다. 변경·취소·재승인은 새 예약을 만들지 말고 보관함의 예약 관리로 안내한다. 여러 곳이면 map_places(need_mobile=요청 수+2)로 찾아 reserve_by_text 카드 하나 ④ 02·031 일반전화는 캐치테이블·테이블링 웹 예약을 보고, 없으면 번호와 할 말만 알려 준다. 사용자가 가게를 고르기 전에는 문의 카드를 만들지 않는다.\n"

}
