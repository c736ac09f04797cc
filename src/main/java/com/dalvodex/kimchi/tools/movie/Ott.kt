package com.dalvodex.kimchi.tools.movie

import java.net.URLEncoder

/**
 * 한국에서 흔히 보는 OTT 10곳. 정적 데이터.
 *
 * 찾아보는 키는 세 종류:
 *   - [fromSa]       : provider id ("netflix", "disney" …)
 *   - [word]         : 문자열 안에 나오는 서비스 별칭 ("넷플", "티빙" …)
 *   - [fromProvider] : provider 이름 문자열 ("netflix", "apple tv", "amazon" …)
 */
object Ott {
    /** [search]는 검색어를 URL 인코딩해서 [searchUrl]의 {q} 자리에 넣는다. */
    data class Svc(
        val name: String,
        val words: Regex,
        val color: Int,
        val pkg: String,
        val home: String,
        val searchUrl: String,
        val saId: String? = null,
        val provider: Regex = words
    ) {
        /**
         * Every {q} is replaced. URLEncoder uses form encoding, so "a b" becomes "a+b" and Korean
         * text becomes UTF-8 percent bytes.
         */
        fun search(q: String) = searchUrl.replace("{q}", URLEncoder.encode(q, "UTF-8"))
    }

    /**
     * Order matters because word and fromProvider return the first service that matches. Only five
     * services have a saId, so fromSa returns null for the others. Where no provider regex is
     * given, it defaults to the aliases.
     */
    val ALL = listOf(
        Svc("넷플릭스", re("넷플|netflix"), -1767148, "com.netflix.mediaclient",
            "https://www.netflix.com/", "https://www.netflix.com/search?q={q}", "netflix", re("^netflix")),
        Svc("티빙", re("티빙|tving"), -60100, "net.cj.cjhv.gs.tving",
            "https://www.tving.com/", "https://www.tving.com/search?keyword={q}"),
        Svc("쿠팡플레이", re("쿠팡\\s*플레이|쿠플|coupang"), -12756226, "com.coupang.mobile.play",
            "https://www.coupangplay.com/", "https://www.coupangplay.com/search?q={q}"),
        Svc("디즈니+", re("디즈니|disney"), -16751643, "com.disney.disneyplus",
            "https://www.disneyplus.com/", "https://www.disneyplus.com/search?q={q}", "disney"),
        Svc("웨이브", re("웨이브|wavve"), -15511047, "kr.co.captv.pooqV2",
            "https://www.wavve.com/", "https://www.wavve.com/search?searchWord={q}"),
        Svc("왓챠", re("왓챠|watcha"), -64168, "com.frograms.wplay",
            "https://watcha.com/", "https://watcha.com/search?query={q}"),
        Svc("애플TV", re("애플\\s*tv|apple\\s*tv"), -16777216, "com.apple.atve.androidtv.appletv",
            "https://tv.apple.com/kr", "https://tv.apple.com/kr/search?term={q}", "apple", re("apple tv")),
        Svc("프라임 비디오", re("프라임|prime\\s*video|아마존"), -16733983, "com.amazon.avod.thirdpartyclient",
            "https://www.primevideo.com/", "https://www.primevideo.com/search/ref=atv_nb_sug?phrase={q}", "prime", re("amazon|prime video")),
        Svc("라프텔", re("라프텔|laftel"), -8295425, "laftel.net.laftel",
            "https://laftel.net/", "https://laftel.net/search?keyword={q}"),
        Svc("MUBI", re("mubi"), -16771959, "com.mubi",
            "https://mubi.com/", "https://mubi.com/search?query={q}", "mubi")
    )

    /**
     * associateBy keeps the last entry when names repeat. Every name in ALL is distinct, so each
     * name maps to exactly one Svc.
     */
    private val byName: Map<String, Svc> = ALL.associateBy { it.name }

    /** 요금표를 마지막으로 확인한 날짜. */
    const val PRICE_CHECKED = "2026-11-13"

    /**
     * 요금제 요약. [Price.source]는 출처 페이지,
     * [Price.verified]는 출처에서 확인된 값인지 여부.
     */
    data class Price(val name: String, val plans: String, val source: String, val verified: Boolean)

    /**
     * Names match ALL so that get(price.name) resolves. MUBI has no entry here.
     */
    val PRICES = listOf(
        Price("넷플릭스", "광고형 스탠다드 7,000 · 스탠다드 13,500 · 프리미엄 17,000",
            "https://help.netflix.com/ko/node/24926", true),
        Price("디즈니+", "광고형 스탠다드 7,000 · 스탠다드 11,500 · 프리미엄 16,500 · 티빙 묶음 18,000 · 티빙·웨이브 묶음 21,500",
            "https://www.disneyplus.com/ko-kr", true),
        Price("애플TV", "6,500", "https://www.apple.com/kr/apple-tv/", true),
        Price("티빙", "광고형 스탠다드 5,500 · 베이직 9,500 · 스탠다드 13,500 · 프리미엄 17,000(웹 결제)",
            "https://www.tving.com/membership/tving", false),
        Price("쿠팡플레이", "와우 멤버십 7,890 에 포함 · 일반 회원 무료(광고·일부 작품)",
            "https://www.coupangplay.com/", false),
        Price("웨이브", "광고형 5,500 · 베이직 7,900 · 스탠다드 10,900 · 프리미엄 13,900",
            "https://www.wavve.com/", false),
        Price("왓챠", "베이직 7,900 · 프리미엄 12,900", "https://watcha.com/", false),
        Price("라프텔", "베이직 9,900 · 프리미엄 14,900(웹 결제, 앱 결제는 더 비쌈)",
            "https://laftel.net/membership", false),
        Price("프라임 비디오", "미화 5.99달러(한국 원화 가격 미확인)", "https://www.primevideo.com/", false)
    )

    /**
     * The lookup is exact and case-sensitive, so it needs the full Korean name such as "디즈니+". Any
     * other string returns null.
     */
    fun get(name: String): Svc? = byName[name]

    /** saId 가 있는 서비스들의 id 목록. */
    val SA_IDS: Set<String> = ALL.mapNotNull { it.saId }.toSet()

    /** 문자열에 별칭이 나오는 첫 번째 서비스. */
    fun word(text: String): Svc? = ALL.firstOrNull { it.words.containsMatchIn(text) }

    /** 한 문장에 여러 서비스 이름이 나올 때 — 별칭이 나오는 서비스를 모두 돌려준다. */
    fun words(text: String): List<Svc> = ALL.filter { it.words.containsMatchIn(text) }

    /** provider 이름 문자열 → 서비스. */
    fun fromProvider(raw: String): Svc? = ALL.find { it.provider.containsMatchIn(raw) }

    /** provider id("netflix","disney" …) → 서비스. */
    fun fromSa(id: String): Svc? = ALL.find { it.saId == id }

    /**
     * IGNORE_CASE lets "Netflix" and "NETFLIX" both match. Patterns are unanchored unless they
     * start with ^, so they match anywhere in the text.
     */
    private fun re(s: String) = Regex(s, RegexOption.IGNORE_CASE)
}
