/*
 * Maps Korean display labels to Android string resource IDs, offered as a no-argument function
 * object so callers get the table by invoking SiteLabels().
 */
package com.dalvodex.kimchi

/**
 * Being an object, there is one shared instance, but it holds no state of its own and keeps no
 * built map between calls.
 */
object SiteLabels : () -> Map<String, Int> {
    /**
     * Builds a new read-only map on each call. mapOf keeps insertion order, so iteration follows
     * the listed order. If a key were repeated, only its last value would survive.
     */
    override fun invoke(): Map<String, Int> = mapOf(
        "네이버 (쇼핑·예약·메일·페이)" to R.string.m_site_naver,
        "쿠팡" to R.string.m_site_coupang,
        "유튜브 (구글 로그인)" to R.string.m_site_youtube,
        "지메일" to R.string.m_site_gmail,
        "무신사" to R.string.m_site_musinsa,
        "지그재그" to R.string.m_site_zigzag,
        "에이블리" to R.string.m_site_ably,
        "올리브영" to R.string.m_site_oliveyoung,
        "다이소몰" to R.string.m_site_daiso,
        "G마켓" to R.string.m_site_gmarket,
        "11번가" to R.string.m_site_11st,
        "알리익스프레스" to R.string.m_site_ali,
        "테무" to R.string.m_site_temu,
        "캐치테이블 (식당 예약)" to R.string.m_site_catchtable,
        "요기요 (배달)" to R.string.m_site_yogiyo,
        "정부24 (민원·증명서·혜택)" to R.string.m_site_gov24,
        "홈택스 (연말정산·세금 신고·증명)" to R.string.m_site_hometax,
        "코레일 (한국철도)" to R.string.m_site_korail,
        "SRT (수서고속철도)" to R.string.m_site_srt,
        "코버스 (고속버스 예매)" to R.string.m_site_kobus,
        "티머니 시외버스 (비회원 예매)" to R.string.m_site_tmoney,
        "메가박스 (영화 예매)" to R.string.m_site_megabox,
        "롯데시네마 (영화 예매)" to R.string.m_site_lotte,
        "CGV (영화 예매)" to R.string.m_site_cgv,
        "노션 (이메일로 로그인)" to R.string.m_site_notion,
        "인스타그램" to R.string.m_site_instagram,
        "스레드 (인스타 계정)" to R.string.m_site_threads,
        "슬랙 (알림으로 연결)" to R.string.m_site_slack,
        "디스코드 (알림으로 연결)" to R.string.m_site_discord,
        "왓츠앱 (알림으로 연결)" to R.string.m_site_whatsapp,
        "인스타 DM (알림으로 연결)" to R.string.m_site_instadm,
        "스레드 알림 (알림으로 연결)" to R.string.m_site_threads_notif,
    )
}
