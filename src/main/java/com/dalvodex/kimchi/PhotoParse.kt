/*
 * Parses free text into three kinds of record: receipts (store, date, total, line items), dated
 * document entries (tasks or calendar events) and business-card contacts. Each public parser trims
 * every line and drops blank ones, then scans them with the regexes held in this object. Receipt
 * amounts always go through scrub and then amounts, and every produced date goes through ymd. The
 * object keeps no state between calls, so the parsers can be called in any order.
 */
package com.dalvodex.kimchi

/**
 * 텍스트를 구조화하는 파서 묶음.
 *  - doc     : 문서 텍스트 → 일정/할 일
 *  - receipt : 영수증 텍스트 → 상호·총액·항목
 *  - card    : 명함 텍스트 → 연락처 필드
 * 세 파서가 쓰는 정규식과 전화번호 포매터를 여기에 함께 둔다.
 */
object PhotoParse {

    // ===== 공통 정규식 =====
    private val DATE4 = Regex("")
    private val DATE2 = Regex("")
    private val DATE_MD = Regex("")
    private val DATE_SLASH = Regex("")
    private val TIME = Regex("")
    private val TIME_KO = Regex("")
    private val PHONE = Regex("")
    private val BIZNO = Regex("")          // 사업자번호
    private val CARDNO = Regex("")         // 카드번호
    private val AMOUNT = Regex("")
    private val EMAIL = Regex("")
    private val TOTAL = Regex("",
            RegexOption.IGNORE_CASE)
    private val NOT_TOTAL =
            Regex("부가세|부가가치|과세|면세|공급가|할인|거스름|받은\\s*금액|잔액|포인트|적립")
    private val HEADER =
            Regex("영수증|매출\\s*전표|신용\\s*카드|카드\\s*전표|RECEIPT|고객용|가맹점용|재발행|간이",
                    RegexOption.IGNORE_CASE)
    private val META =
            Regex("",
                    RegexOption.IGNORE_CASE)
    private val TITLES = Regex(
            "대표이사|대표|부사장|사장|전무|상무|이사|본부장|센터장|실장|팀장|부장|차장|과장|대리|주임" +
                    "|사원|선임|책임|수석|매니저|원장|교수|연구원|디자이너|개발자|변호사|세무사" +
                    "|회계사|의사|CEO|CTO|CFO|COO|Manager|Director|Engineer|Designer|Developer|President",
            RegexOption.IGNORE_CASE)
    private val COMPANY = Regex("",
            RegexOption.IGNORE_CASE)
    private val ADDRESS = Regex("")
    private val DUE = Regex("까지|마감|기한|제출|납부|신청|접수|완료")

    /** 금액 토큰을 뽑기 전에 날짜·시간·전화·사업자·카드번호를 공백으로 지운다 (영수증 행 파싱용). */
    private fun scrub(l: String): String =
            l.replace(DATE4, " ").replace(DATE2, " ").replace(TIME, " ")
                    .replace(BIZNO, " ").replace(CARDNO, " ").replace(PHONE, " ")

    /**
     * Takes group 1 of each AMOUNT match in the scrubbed line and removes commas before parsing.
     * Tokens too large for Int are dropped by toIntOrNull, and values outside 100..50,000,000 are
     * discarded, so "1,200" gives 1200 and "50" gives nothing.
     */
    private fun amounts(l: String): List<Int> {
        return AMOUNT.findAll(scrub(l)).mapNotNull { it.groupValues[1].replace(",", "").toIntOrNull() }
                .filter { it in 100..50_000_000 }
                .toList()
    }

    /**
     * Only month 1..12 and day 1..31 are checked; the year is passed through unchanged, and a null
     * result tells callers the match was not a date.
     */
    private fun ymd(y: Int, mo: Int, d: Int): String? =
            if (mo in 1..12 && d in 1..31) "".format(y, mo, d) else null

    // ===== 영수증 =====

    data class Receipt(
            val store: String,
            val date: String,
            val total: Int,
            val items: List<Pair<String, Int>>
    )

    /** 영수증 텍스트에서 상호·날짜·총액·품목을 뽑는다. */
    fun receipt(text: String): Receipt {
        /**
         * Because blank lines are removed here, index i+1 in the total scan always points at the
         * next non-blank line.
         */
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }

        // 상호: 먼저 패턴으로 찾고, 없으면 앞 6줄 중 헤더·메타가 아닌 첫 텍스트 줄
        val labeled = lines.firstNotNullOfOrNull {
            Regex("").find(it)?.groupValues?.get(1)?.trim()
                    ?.takeIf(String::isNotEmpty)
        }
        /**
         * A labeled store name wins. Otherwise, among the first 6 lines, the first one with at
         * least 2 letters and digits at most a third of its length is used, so "12345 Mart" (5
         * digits, length 10) is rejected. The result is capped at 40 characters and is empty if
         * nothing qualifies.
         */
        val store = (labeled
                ?: lines.take(6).firstOrNull {
                    !HEADER.containsMatchIn(it) && !META.containsMatchIn(it) &&
                            it.count { ch -> ch.isLetter() } >= 2 &&
                            it.count { ch -> ch.isDigit() } <= it.length / 3
                }).orEmpty()
                        .replace(Regex(""), " ").take(40)

        // 총액 후보
        val totalCands = mutableListOf<Int>()
        /**
         * A line is a total candidate only if it matches TOTAL and not NOT_TOTAL. If it has no
         * amount of its own, the amounts of the following line are used, as when a label and its
         * value are split across two lines. The last amount found is kept.
         */
        lines.forEachIndexed { i, l ->
            if (!TOTAL.containsMatchIn(l) || NOT_TOTAL.containsMatchIn(l)) return@forEachIndexed
            val a = amounts(l).ifEmpty { lines.getOrNull(i + 1)?.let { amounts(it) }.orEmpty() }
            a.lastOrNull()?.let { totalCands.add(it) }
        }

        val dateR = date(text)
        /**
         * Lines that are the store, a header, meta or a total line are skipped. A line becomes an
         * item only if it has an amount and its name part has at least 2 letters; the last amount
         * on the line is the price. Names are capped at 30 characters and at most 20 items are
         * kept.
         */
        val items = lines.mapNotNull { l ->
            if (l == store || META.containsMatchIn(l) || HEADER.containsMatchIn(l) ||
                    TOTAL.containsMatchIn(l)) return@mapNotNull null
            val a = amounts(l)
            val nameRaw = l.substringBefore(Regex("").find(l)?.value ?: "")
            val name = nameRaw.trim().trimEnd(*charArrayOf())
            if (a.isEmpty()) return@mapNotNull null
            if (name.count { it.isLetter() } < 2) return@mapNotNull null
            name.take(30) to a.last()
        }.take(20)

        /**
         * Falls back in order: the largest total candidate, then the item sum if positive, then
         * the largest amount anywhere, then 0. With candidates 12000 and 11000 the total is 12000.
         */
        val total = totalCands.maxOrNull() ?: items.sumOf { it.second }.takeIf { it > 0 }
                ?: (lines.flatMap { amounts(it) }.maxOrNull() ?: 0)
        return Receipt(store, dateR, total, items)
    }

    /**
     * 문서 텍스트의 날짜가 있는 줄에서 뽑은 항목. kind는 "task"(할 일) 또는 "calendar"(일정).
     */
    data class DocItem(val kind: String, val text: String, val date: String, val time: String)

    /** 줄에서 날짜를 찾는다. 연도가 없으면 올해로 보고, 60일 넘게 지났으면 내년. */
    private fun mdDate(l: String, now: java.util.Calendar): String? {
        /**
         * A full-year match returns directly, even when ymd rejects it, so later patterns are not
         * tried on that line.
         */
        DATE4.find(l)?.let { return ymd(it.groupValues[1].toInt(), it.groupValues[2].toInt(),
                it.groupValues[3].toInt()) }
        /**
         * DATE_MD is tried first, then DATE_SLASH; a DATE2 match returns at once with 2000 added
         * to its year.
         */
        val md = DATE_MD.find(l) ?: DATE_SLASH.find(l) ?: DATE2.find(l)?.let {
            return ymd(it.groupValues[1].toInt() + 2000, it.groupValues[2].toInt(),
                    it.groupValues[3].toInt())
        } ?: return null
        val m = md.groupValues[1].toInt(); val d = md.groupValues[2].toInt()
        if (m !in 1..12 || d !in 1..31) return null
        val y = now.get(java.util.Calendar.YEAR)
        val cand = java.util.Calendar.getInstance().apply {
            timeInMillis = now.timeInMillis; set(y, m - 1, d, 23, 59)
        }
        /**
         * The candidate is set to 23:59 of that day in the current year. If now is more than 60
         * days past it, the next year is used: a month-1 day-5 line read in late December rolls
         * forward, while a month-11 day-1 line does not.
         */
        val year = if (now.timeInMillis - cand.timeInMillis > 1000L * 86400 * 60) y + 1 else y
        return ymd(year, m, d)
    }

    /** 줄에서 시간을 찾아 형식화한다. 못 찾으면 빈 문자열. */
    fun time(l: String): String {
        // TIME wins when present. Otherwise TIME_KO group 2 is the hour, group 3 the minutes, and
        // a non-empty group 4 without minutes gives 30.
        TIME.find(l)?.let { return "".format(it.groupValues[1].toInt(), it.groupValues[2].toInt()) }
        val m = TIME_KO.find(l) ?: return ""
        var h = m.groupValues[2].toInt(); if (h !in 0..24) return ""
        val min = m.groupValues[3].toIntOrNull() ?: if (m.groupValues[4].isNotEmpty()) 30 else 0
        val half = m.groupValues[1]
        if ((half == "" || half == "" || half == "") && h < 12) h += 12
        if (half.isEmpty() && h in 1..6) h += 12 // 무표시 1~6시는 오후로 추정
        // Hour 24 is allowed by the earlier range check and wraps to 0 here.
        return "".format(h % 24, min)
    }

    /**
     * `now` fixes the clock used for year rollover. The first undated line, capped at 40
     * characters, stands in for entries whose own text is too short. The result is deduplicated
     * first and then capped at 6 entries.
     */
    fun doc(text: String, now: Long = System.currentTimeMillis()): List<DocItem> {
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = now }
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val titleLine = lines.firstOrNull { mdDate(it, cal) == null }.orEmpty().take(40)
        val out = mutableListOf<DocItem>()
        for (l in lines) {
            val date = mdDate(l, cal) ?: continue
            // Dates are removed before the time search so their digits are not read as a time.
            val tm = time(l.replace(DATE4, " ").replace(DATE2, " ").replace(DATE_MD, " ")
                    .replace(DATE_SLASH, " "))
            var clean = l.replace(DATE4, " ").replace(DATE2, " ").replace(DATE_MD, " ")
                    .replace(DATE_SLASH, " ").replace(TIME, " ").replace(TIME_KO, " ")
                    .replace(Regex("\\([월화수목금토일]\\)|[월화수목금토일]요일"), " ")
                    .replace(Regex(""), "")
                    .replace(Regex(""), " ")
                    .trim().trim(*charArrayOf())
            // Fewer than 2 letters left after stripping means the line was only a date or time, so
            // the title line labels it.
            if (clean.count { it.isLetter() } < 2) clean = titleLine
            // With no time the entry is always a task; with a time it is a task only when both the
            // first pattern and DUE match, and otherwise it is a calendar event.
            val isTask = (tm.isEmpty() || Regex("").containsMatchIn(l)) &&
                    (DUE.containsMatchIn(l) || tm.isEmpty())
            out.add(DocItem(if (isTask) "task" else "calendar", clean.take(50), date, tm))
        }
        return out.distinct().take(6)
    }

    /**
     * Only the first DATE4 match is considered; after that, each DATE2 match is tried until one
     * passes ymd, and "" is returned if none does.
     */
    fun date(text: String): String {
        DATE4.find(text)?.let { ymd(it.groupValues[1].toInt(), it.groupValues[2].toInt(),
                it.groupValues[3].toInt()) }?.let { return it }
        for (m in DATE2.findAll(text))
            ymd(2000 + m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())?.let { return it }
        return ""
    }

    // ===== 명함 =====

    data class BizCard(
            val name: String,
            val company: String,
            val title: String,
            val mobile: String,
            val tel: String,
            val fax: String,
            val email: String,
            val address: String
    )

    /** 전화번호에서 숫자만 남기고 국내 형식으로 하이픈을 넣는다. */
    fun phone(raw: String): String {
        /**
         * For example, "+82 10-1234-5678" becomes "+821012345678", then "01012345678", which has
         * 11 digits and is formatted as "010-1234-5678". Leading zeros after +82 are dropped
         * first, so "+82 (0)2..." still yields a single 0.
         */
        val only = raw.filter { it.isDigit() || it == '+' }
        // 국가번호 제거 → 국내 형식 복원
        val d0 = if (only.startsWith("+82")) "0" + only.removePrefix("+82").trimStart('0') else only
        val d = d0.filter { it.isDigit() }
        return when {
            // Numbers beginning with 02 are split 2-3-4 at 9 digits and 2-4-4 at 10 digits; other
            // 10- and 11-digit numbers are split 3-3-4 and 3-4-4. Any other length is returned as
            // bare digits.
            d.startsWith("02") && d.length == 9 -> "${d.take(2)}-${d.substring(2, 5)}-${d.takeLast(4)}"
            d.startsWith("02") && d.length == 10 -> "${d.take(2)}-${d.substring(2, 6)}-${d.takeLast(4)}"
            d.length == 10 -> "${d.take(3)}-${d.substring(3, 6)}-${d.takeLast(4)}"
            d.length == 11 -> "${d.take(3)}-${d.substring(3, 7)}-${d.takeLast(4)}"
            else -> d
        }
    }

    /** 명함 텍스트에서 이름·회사·직함·전화·이메일·주소를 뽑는다. */
    fun card(text: String): BizCard {
        val lines = text.lines().map(String::trim).filter(String::isNotEmpty)

        val email = EMAIL.find(text)?.value.orEmpty()
        val phoneLines = mutableSetOf<String>()
        var mobile = ""; var tel = ""; var fax = ""
        // The 8 characters before each number decide fax. Otherwise a number starting with 01 is
        // mobile and anything else is tel, and only the first number of each kind is kept. Lines
        // holding a number or an email are collected so the name and company searches skip them.
        for (line in lines) {
            for (m in PHONE.findAll(line)) {
                val before = line.substring(0, m.range.first).takeLast(8).lowercase()
                val num = phone(m.value)
                when {
                    Regex("").containsMatchIn(before) -> if (fax.isEmpty()) fax = num
                    num.startsWith("01") -> if (mobile.isEmpty()) mobile = num
                    else -> if (tel.isEmpty()) tel = num
                }
                phoneLines.add(line)
            }
            if (EMAIL.containsMatchIn(line)) phoneLines.add(line)
        }

        val rest = lines.filter {
            it !in phoneLines && !Regex("^(www\\.|https?://)").containsMatchIn(it.lowercase())
        }

        // The title is the first TITLES match in the remaining lines, or empty if there is none.
        val title = rest.firstNotNullOfOrNull { TITLES.find(it)?.value }.orEmpty()

        // Titles and spaces are removed, and the rest must fully match the name pattern on a line
        // that matches neither COMPANY nor ADDRESS. A looser pass that keeps spaces runs only when
        // this finds nothing.
        var name = rest.firstNotNullOfOrNull { line ->
            val s = TITLES.replace(line, " ").replace(Regex(""), " ").replace(" ", "")
            if (Regex("").matches(s) && !COMPANY.containsMatchIn(line) &&
                    !ADDRESS.containsMatchIn(line)) s else null
        }
        if (name == null) {
            name = rest.firstOrNull { line ->
                val s = TITLES.replace(line, "").trim()
                Regex("").matches(s) && !COMPANY.containsMatchIn(line)
            }?.let { TITLES.replace(it, "").trim() }
        }

        // An address line needs an ADDRESS match, at least one digit, and a first word that does
        // not match COMPANY.
        val address = rest.firstOrNull {
            ADDRESS.containsMatchIn(it) && !COMPANY.containsMatchIn(it.substringBefore(" ")) &&
                    it.count(Char::isDigit) >= 1
        }?.replace(Regex(""), "").orEmpty()

        // The first COMPANY line other than the address is preferred. The fallback is the first
        // line that is not the address, does not contain the name, has no title and has at least 2
        // letters.
        var company = (rest.firstOrNull { COMPANY.containsMatchIn(it) && it != address }
                ?: rest.firstOrNull { line ->
                    line != address && !(name ?: "").let { line.replace(" ", "").contains(it) } &&
                            TITLES.find(line) == null && line.count { it.isLetter() } >= 2
                }).orEmpty().trim()

        return BizCard(name.orEmpty(), company, title, mobile, tel, fax, email, address)
    }
}
