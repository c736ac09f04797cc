/*
 * Turns Korean card and bank notification texts into Pay records and summarizes lists of them.
 * parse strips sender tags, rejects non-payment texts, then pulls out the kind keyword, the first
 * real amount, the issuer, the time and the merchant. From these it builds a signed amount and a
 * category. summarize nets the signed amounts and groups them by category, card and merchant,
 * while category reads CATEGORIES in insertion order.
 */
package com.dalvodex.kimchi.tools.ledger

import java.util.Locale

// 카드 승인 문자 파서. 반환 null = 비(非)결제.
// 승인=지출(+), 취소·입금=음수(−) — 합계에 부호로 상쇄, 행은 취소로 보존.
object PayParser {

    /**
     * Group 1 is the issuer name and group 2 is an optional suffix. Longer names come before their
     * prefixes, so "KB국민카드" matches KB국민 at the same position rather than 국민.
     */
    private val ISSUER = Regex(
        "(KB국민|국민|신한|삼성|현대|롯데|우리|하나|BC|비씨|NH농협|농협|NH|씨티|IBK기업|기업|" +
            "카카오뱅크|카카오페이|토스뱅크|토스|케이뱅크|새마을|우체국|SC제일|광주|부산|대구|경남|전북|제주)" +
            "\\s?(카드|체크|은행|뱅크)?")
    /**
     * Matches either comma-grouped thousands or plain digits before 원, so "12,300원" gives group
     * "12,300".
     */
    private val AMOUNT = Regex("(\\d{1,3}(?:,\\d{3})+|\\d+)\\s*원")
    private val TIME = Regex("(\\d{1,2}/\\d{1,2})\\s*(\\d{1,2}:\\d{2})")
    private val KIND = Regex("승인\\s*취소|취소|승인|결제|사용|출금|입금|이체")

    // 가맹점 → 카테고리 (첫 매칭 우선).
    val CATEGORIES: LinkedHashMap<String, List<String>> = linkedMapOf(
        "배달" to listOf("배달의민족", "배민", "쿠팡이츠", "요기요", "땡겨요", "위메프오"),
        "카페" to listOf("스타벅스", "투썸", "이디야", "메가", "빽다방", "컴포즈", "커피",
                         "카페", "폴바셋", "할리스", "파스쿠찌", "공차", "블루보틀"),
        "편의점" to listOf("GS25", "지에스25", "CU", "씨유", "세븐일레븐", "이마트24", "미니스톱"),
        "교통" to listOf("택시", "카카오T", "카카오모빌리티", "티머니", "코레일", "SRT",
                       "에스알", "버스", "지하철", "T머니", "주유", "오일", "에너지", "GS칼텍스", "SK에너지"),
        "마트" to listOf("이마트", "홈플러스", "롯데마트", "코스트코", "하나로", "트레이더스", "노브랜드"),
        "쇼핑" to listOf("쿠팡", "네이버페이", "11번가", "G마켓", "지마켓", "옥션", "무신사",
                       "올리브영", "다이소", "컬리", "SSG", "알리", "테무"),
        "식비" to listOf("식당", "김밥", "치킨", "피자", "맥도날드", "버거킹", "롯데리아",
                       "BBQ", "BHC", "교촌", "분식", "국밥", "고기", "푸드"),
        "구독·통신" to listOf("넷플릭스", "유튜브", "멜론", "스포티파이", "SKT", "KT", "LGU", "티빙", "쿠팡와우", "애플", "구글"),
        "의료" to listOf("병원", "의원", "약국", "치과", "한의원"),
    )

    /**
     * Matching is a case-insensitive substring test, and the first category in map order wins:
     * "이마트24 역삼점" becomes 편의점 because that key list comes before 마트. Anything unmatched becomes
     * 기타.
     */
    fun category(merchant: String): String {
        val m = merchant.uppercase()
        for ((cat, keys) in CATEGORIES) {
            if (keys.any { m.contains(it.uppercase()) }) return cat
        }
        return "기타"
    }

    fun parse(body: String): Pay? {
        val text = body.replace("[Web발신]", "").replace("[국외발신]", "").trim()
        // 비결제 필터: 인증번호/광고/수신거부/이벤트/혜택/명세서/결제예정/청구
        if (Regex("인증번호|광고|수신거부|이벤트|혜택 안내|명세서|결제 예정|결제예정|청구").containsMatchIn(text))
            return null

        // The leftmost kind keyword decides, so a text with 승인 before 취소 counts as an approval.
        val kind = KIND.find(text) ?: return null
        // 금액: "누적/잔액/한도" 직전 금액은 합산·한도 키워드 → 실결제 금액 아님
        val amt = AMOUNT.findAll(text).firstOrNull { m ->
            val pre = text.substring(maxOf(0, m.range.first - 4), m.range.first)
            !Regex("누적|잔액|한도").containsMatchIn(pre)
        } ?: return null

        val iss = ISSUER.find(text) ?: return null
        var issuer = iss.groupValues[1]
        // Folds alias spellings into one card name, so 국민 and KB국민 group together in summarize.
        if (issuer == "국민") issuer = "KB국민"
        if (issuer == "비씨") issuer = "BC"
        var kindWord = iss.groupValues[2]
        // With no suffix, banks and pay brands get none and every other issuer gets 카드: "신한 승인"
        // gives 신한카드.
        if (kindWord.isEmpty()) {
            // 은행·페이 브랜드는 접미어 없음, 그 외는 "카드"
            kindWord = if (Regex("뱅크|토스|카카오페이|은행|우체국|새마을").containsMatchIn(issuer)) "" else "카드"
        }
        // 은행 단어가 이미 포함된 경우(토스뱅크 등) 중복 방지
        val card = issuer + (if (issuer.endsWith("뱅크")) "" else kindWord)

        val kindValue = kind.value.replace(" ", "")
        // "승인취소" contains 취소 and becomes 취소. 이체 maps to 출금, which stays positive below like an
        // approval.
        val k = when {
            "취소" in kindValue -> "취소"
            kindValue in listOf("출금", "이체") -> "출금"
            kindValue == "입금" -> "입금"
            else -> "승인"
        }
        val amount = amt.groupValues[1].replace(",", "").toLong()
        // A "0원" amount is rejected as non-payment.
        if (amount <= 0) return null
        val time = TIME.find(text)
        val merchant = merchantOf(text, time, amt)
        // 취소·입금은 음수로 상쇄
        val signed = if (k != "취소" && k != "입금") amount else -amount
        val at = if (time != null) "${time.groupValues[1]} ${time.groupValues[2]}" else ""
        val category = category(merchant)
        return Pay(card, signed, merchant, k, at, category)
    }

    /**
     * Removes amounts, kind words, installment words, empty parentheses and 님, then trims
     * separator characters from both ends.
     */
    private fun cleanMerchant(s: String): String {
        var t = AMOUNT.replace(s, " ")
        t = KIND.replace(t, " ")
        t = Regex("일시불|\\d+\\s*개월|할부|\\(\\s*\\)|님").replace(t, " ")
        return Regex("^[\\s\\-·:|,]+|[\\s\\-·:|,]+$").replace(t, "").trim()
    }

    private fun merchantOf(t: String, time: MatchResult?, amt: MatchResult): String {
        // Takes the text after the time, or after the amount when there is no time. For "12/05
        // 14:30 스타벅스 5,000원" the cleaned first piece is "스타벅스".
        val rest = t.substring((time?.range ?: amt.range).last + 1)
        val seg = rest.split(Regex("\\n|누적|잔액|한도|사용가능"))
            .firstNotNullOfOrNull { cleanMerchant(it).takeIf { c -> c.length >= 2 } }
            ?.take(30)
        if (seg != null) return seg

        // 뒤쪽에서 못 찾으면 본문 끝쪽 줄부터 거슬러 찾음
        for (line in t.lines().reversed()) {
            val c = cleanMerchant(line)
            if (c.length >= 2 && !Regex("누적|잔액|카드|\\d{1,2}/\\d{1,2}").containsMatchIn(c)) return c.take(30)
        }
        return ""
    }

    // 여러 건 → 합계·건수 + 카테고리별·카드별 합계 + 최다 가맹점.
    // 승인+ / 취소−. 건수는 승인만 세고, 취소 건수는 따로 표시.
    fun summarize(list: List<Pay>): String {
        // Drops 입금 and 출금 records. A 10,000 approval plus its cancellation totals 0원, shown as "1건
        // (취소 1건 뺌)".
        val pays = list.filter { it.kind == "승인" || it.kind == "취소" }
        if (pays.isEmpty()) return "(카드 승인 문자 없음)"
        val total = pays.sumOf { it.amount }
        val n = pays.count { it.kind == "승인" }
        val c = pays.count { it.kind == "취소" }
        val cStr = if (c > 0) " (취소 ${c}건 뺌)" else ""
        val sb = StringBuilder("합계 ${won(total)} · ${n}건$cStr\n")
        sb.append("카테고리: ")
        val byCat = pays.groupBy { it.category }.mapValues { it.value.sumOf { p -> p.amount } }
        sb.append(byCat.entries.sortedByDescending { it.value }
            .joinToString(", ") { "${it.key} ${won(it.value)}" })
        sb.append("\n카드: ")
        val byCard = pays.groupBy { it.card }.mapValues { it.value.sumOf { p -> p.amount } }
        sb.append(byCard.entries.sortedByDescending { it.value }
            .joinToString(", ") { "${it.key} ${won(it.value)}" })
        sb.append("\n많이 쓴 곳: ")
        // Pairs each merchant's net sum with its record count, then keeps the top five by sum.
        val byMerchant = pays.groupBy { it.merchant }.mapValues { it.value.sumOf { p -> p.amount } to it.value.size }
        sb.append(byMerchant.entries.sortedByDescending { it.value.first }.take(5)
            .joinToString(", ") {
                val name = it.key.ifEmpty { "(가게 모름)" }
                "$name ${won(it.value.first)}(${it.value.second}건)"
            })
        return sb.toString()
    }

    /**
     * Groups digits with commas, so 12300 gives "12,300원" and -5000 gives "-5,000원".
     */
    fun won(n: Long) = String.format(Locale.KOREA, "%,d원", n)
}
