package com.dalvodex.kimchi

internal object AgentPromptBlock2 : (String, String) -> String {
    /**
     * Ignores both arguments and always returns the same text, opening with a newline. Its
     * numbered steps are a fixed order.
     */
    override operator fun invoke(@Suppress("UNUSED_PARAMETER") q: String, @Suppress("UNUSED_PARAMETER") n: String): String =
        "\n[다시 주문] 순서 고정: ① browser_open 주문목록(쿠팡 https://mc.coupang.com/ssr/mobile/order/list) " +
        "② delivery_orders 로 읽기 ③ 같은 물건이 있으면 그 상품 화면을 열어 장바구니 담기 ④ 목록에 없거나 못 읽으면 되묻지 말고 " +
        "search_all_malls(malls=[그 몰], query=물건) 로 찾아 카드를 낸다.\n" +
        "site_connect·browser_scroll·마이쿠팡 누르기는 하지 않는다(로그인이 풀려 있을 때만 site_connect). 결제 결정은 김치닷에서 받고 주문 접수를 확인한다.\n"

}
