/*
 * Turns payment notification text into Bill records, then groups them into monthly recurring
 * charges and works out the next due date. parse filters by keyword, takes the amount, and assigns
 * a merchant and category from the known patterns. If no pattern matches, it uses the name that
 * follows a date and time stamp. recurring groups bills by merchant, and nextDue turns a typical
 * day of month into a date.
 */
package com.dalvodex.kimchi.tools.bills

import java.time.LocalDate
import kotlin.math.max
import kotlin.math.min

// 구독·통신·관리비 등 월정기 지출 감지용 경량 파서.
object BillParse {

    // 상호명 단서 (정규식 | 구분) → (정규화 상호, 카테고리)
    private val KNOWN: List<Pair<String, Pair<String, String>>> = listOf(
        "넷플릭스|NETFLIX|Netflix" to ("넷플릭스" to "구독"),
        "유튜브|YouTube|YOUTUBE|Google YouTube" to ("유튜브 프리미엄" to "구독"),
        "티빙|TVING" to ("티빙" to "구독"),
        "웨이브|wavve" to ("웨이브" to "구독"),
        "디즈니|Disney" to ("디즈니+" to "구독"),
        "쿠팡\\s*와우|쿠팡와우|로켓와우" to ("쿠팡 와우" to "구독"),
        "왓챠|WATCHA" to ("왓챠" to "구독"),
        "멜론|Melon" to ("멜론" to "구독"),
        "지니뮤직|지니" to ("지니" to "구독"),
        "스포티파이|Spotify" to ("스포티파이" to "구독"),
        "네이버\\s*플러스|네이버플러스" to ("네이버플러스 멤버십" to "구독"),
        "배민클럽|배달의민족" to ("배민클럽" to "구독"),
        "요기패스" to ("요기패스" to "구독"),
        "애플|Apple|APPLE\\.COM" to ("애플" to "구독"),
        "Google Play|구글플레이|GOOGLE" to ("구글" to "구독"),
        "ChatGPT|OPENAI|OpenAI" to ("ChatGPT" to "구독"),
        "Claude|ANTHROPIC|Anthropic" to ("Claude" to "구독"),
        "SKT|SK텔레콤|SK 텔레콤" to ("SKT" to "통신"),
        "(?<![A-Z])KT(?![A-Z])|케이티" to ("KT" to "통신"),
        "LG\\s*U\\+|LGU\\+|엘지유플러스|LG유플러스" to ("LG U+" to "통신"),
        "알뜰폰|헬로모바일|티플러스|프리티" to ("알뜰폰" to "통신"),
        "관리비" to ("관리비" to "관리비"),
        "한국전력|한전|전기요금" to ("전기요금" to "공과금"),
        "도시가스|가스요금" to ("도시가스" to "공과금"),
        "수도요금|상수도" to ("수도요금" to "공과금"),
        "보험료|생명보험|화재보험|손해보험" to ("보험" to "보험"),
        "학원" to ("학원비" to "교육"),
    )

    private val PAY = Regex("""승인|결제|자동이체|출금|청구|납부|고지|이용요금|정기""")
    private val NO = Regex("""취소|거절|실패|한도초과|잔액부족|인증번호|광고""")
    /**
     * Needs comma groups or 3 to 8 digits before 원, so 9,900원 and 9900원 match but 50원 does not.
     */
    private val AMOUNT = Regex("""(\d{1,3}(?:,\d{3})+|\d{3,8})\s*원""")

    data class Bill(val merchant: String, val amount: Int, val category: String, val date: LocalDate)

    data class Recurring(
        val merchant: String, val amount: Int, val category: String,
        val day: Int, val months: Int, val last: LocalDate,
    )

    /**
     * Returns the first amount whose six preceding characters lack 누적, 잔액 or 한도, so a running
     * total or balance is not taken as the charge; null if none.
     */
    fun amount(body: String): Int? =
        AMOUNT.findAll(body).firstOrNull { m ->
            val pre = body.substring(max(0, m.range.first - 6), m.range.first)
            !Regex("누적|잔액|한도").containsMatchIn(pre)
        }?.groupValues?.get(1)?.replace(",", "")?.toIntOrNull()

    fun parse(body: String, date: LocalDate): Bill? {
        // A body with a payment word is still dropped when it also has a cancel or rejection word.
        if (!PAY.containsMatchIn(body) || NO.containsMatchIn(body)) return null
        val amt = amount(body) ?: return null
        if (amt < 500) return null
        // List order decides overlaps: "Google YouTube" hits the YouTube entry before the GOOGLE
        // one.
        KNOWN.firstOrNull { Regex(it.first).containsMatchIn(body) }?.let { (_, r) ->
            return Bill(r.first, amt, r.second, date)
        }
        // 미지정 카드 승인 — 상호명 추출 시도
        val m = Regex("""\d{1,2}/\d{1,2}\s+\d{1,2}:\d{2}\s*\n?\s*([^\n\d]{2,20}?)\s*(?:\n|누적|잔액|$)""")
            .find(body)
        // The lazy capture keeps 2 to 20 non-digit characters after "MM/DD HH:mm" up to a newline,
        // 누적, 잔액 or the end; a blank capture yields no bill.
        val merchant = m?.groupValues?.get(1)?.trim().orEmpty()
        return if (merchant.isEmpty()) null else Bill(merchant, amt, "카드", date)
    }

    // 2개월 이상 반복되거나 정기 분류면 월정기 지출.
    fun recurring(bills: List<Bill>): List<Recurring> =
        bills.groupBy { it.merchant }.mapNotNull { (merchant, items) ->
            val months = items.map { it.date.year * 12 + it.date.monthValue }.distinct().size
            // Groups are keyed by merchant only, so the first bill's category stands for all.
            val cat = items.first().category
            val fixed = setOf("구독", "통신", "관리비", "공과금", "보험", "교육")
            // Months count as year*12+month, so December and January differ; a fixed category
            // passes with one month, "카드" needs two.
            if (months < 2 && cat !in fixed) return@mapNotNull null
            val latest = items.maxByOrNull { it.date }!!
            val days = items.map { it.date.dayOfMonth }.sorted()
            // Upper median: days 3, 5, 28 give 5; days 3, 5 give 5.
            val day = days[days.size / 2]
            Recurring(merchant, latest.amount, cat, day, months, latest.date)
        }.sortedBy { it.day }

    /**
     * Clamps the day to the month's length, so day 31 in a 30-day month becomes the 30th.
     */
    private fun nextDueAt(dom: Int, month: LocalDate): LocalDate =
        month.withDayOfMonth(min(dom, month.lengthOfMonth()))

    // 이번 달에 아직 납부 전이면 이번 달, 지났으면 다음 달
    fun nextDue(day: Int, today: LocalDate): LocalDate {
        val t = today.withDayOfMonth(1)
        val thisMonth = nextDueAt(day, t)
        // isAfter is strict, so a due day equal to today moves to next month.
        return if (thisMonth.isAfter(today)) thisMonth else nextDueAt(day, today.withDayOfMonth(1).plusMonths(1))
    }
}
