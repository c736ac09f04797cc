/*
 * Builds the app's Hometax helpers: a catalog of site menus keyed by id, yearly filing and payment
 * deadlines, and the JSON cards that show them. Each deadline rule becomes a dated deadline for a
 * given year, moved past weekends and holidays. The rules are filtered by the user's tax setting
 * and sorted by due date. Page text read by the JavaScript snippets is masked and scanned for
 * label and amount pairs, which become an info card. Every list and set here is immutable and
 * built once, so any method can be called in any order.
 */
package com.dalvodex.kimchi.tools.tax

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.ToolText
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * 홈택스(hometax.go.kr) 메뉴 목록, 세목별 신고기한 달력, 조회 결과 카드 도우미.
 */
object Hometax {

    private const val CR = ""
    private const val HT = ""
    private const val YS = "mob.tbys.hometax.go.kr"

    /** 홈택스 모바일 홈. */
    const val HOME = "https://mob.hometax.go.kr/jsonAction.do?actionId=UTBPPZAA01F001"

    /** 로그인 페이지. */
    const val LOGIN = "https://mob.hometax.go.kr/jsonAction.do?actionId=UTBMPBAA01F001"

    /** 페이지 본문 텍스트(빈 줄 정리, 최대 6000자)를 읽는 JS. */
    const val BODY_JS = """(document.querySelector('#container,#wrap,main')||document.body).innerText.replace(/\n\s*\n+/g,'\n').slice(0,6000)"""

    /** 세션 쿠키를 다루는 홈택스 호스트들. */
    val COOKIE_HOSTS = listOf(
        "https://hometax.go.kr",
        "https://mob.hometax.go.kr",
        "",
        "https://mob.tbys.hometax.go.kr",
        ""
    )

    /**
     * One menu entry; id is the lookup key for menu(), and group only tags the entry.
     */
    data class Menu(
        val id: String, val name: String, val icon: String,
        /** 메뉴가 열리는 홈택스 호스트 */
        val host: String,
        /** jsonAction.do 의 actionId */
        val action: String,
        /** 네비게이션 그룹 */
        val group: String
    ) {
        val url: String get() = "https://$host/jsonAction.do?actionId=$action"
    }

    /** 모든 메뉴. */
    val MENUS = listOf(
        Menu("yearend_data", "", "", "mob.tbys.hometax.go.kr", "", "yearend"),
        Menu("yearend_calc", "", "", "mob.tbys.hometax.go.kr", "", "yearend"),
        Menu("yearend_form", "연말정산 공제신고서 작성", "", "mob.tbys.hometax.go.kr", "", "yearend"),
        Menu("yearend_consent", "부양가족 자료 제공동의", "", "mob.tbys.hometax.go.kr", "", "yearend"),
        Menu("yearend_medical", "조회되지 않는 의료비 신고", "", "mob.tbys.hometax.go.kr", "", "yearend"),
        Menu("cash_receipt", "현금영수증 사용내역(소득공제)", "", "", "", "receipts"),
        Menu("cash_receipt_sum", "현금영수증 사용내역 누계", "", "", "", "receipts"),
        Menu("income_guide", "", "", "", "", "income"),
        Menu("income_help", "종합소득세 신고도움서비스", "", "", "", "income"),
        Menu("income_easy", "", "", "", "", "income"),
        Menu("income_general", "", "", "", "", "income"),
        Menu("income_wage", "종합소득세 근로소득 신고", "", "", "", "income"),
        Menu("", "부가가치세 신고도움서비스", "", "", "", ""),
        Menu("vat_prefill", "부가가치세 정기신고(미리채움)", "", "", "", ""),
        Menu("", "부가가치세 무실적 신고", "", "", "", ""),
        Menu("vat_preset", "부가가치세 예정고지 세액", "", "", "", ""),
        Menu("filed", "신고내역 조회", "", "", "", "filed"),
        Menu("", "", "", "", "", "pay"),
        Menu("pay_history", "", "", "", "", "pay"),
        Menu("refund", "", "", "", "", "pay"),
        Menu("notice", "전자고지 열람", "", "", "", "pay"),
        Menu("cert_income", "", "", "", "", "cert"),
        Menu("", "사업자등록증명 발급", "", "", "", "cert"),
        Menu("cert_taxpaid", "", "", "", "", "cert"),
        Menu("cert_payhist", "", "", "", "", "cert"),
        Menu("", "부가가치세 과세표준증명 발급", "", "", "", "cert"),
        Menu("cert_list", "", "", "", "", "cert")
    )

    /**
     * Returns the first entry in list order whose id matches, or null when none does.
     */
    fun menu(id: String): Menu? = MENUS.firstOrNull { it.id == id }

    /** 증명서 종류 키워드로 메뉴 추론. */
    fun certMenu(kind: String): Menu? {
        // Spaces are removed first, so a kind typed as "납부 내역" still matches the pattern "납부내역".
        val k = kind.replace(" ", "")
        // Branches are tested top to bottom and the first matching pattern picks the id, so
        // earlier patterns take precedence when a kind would match several.
        val id = when {
            Regex("").containsMatchIn(k) -> ""
            Regex("").containsMatchIn(k) -> "cert_taxpaid"
            // Chosen only when no earlier pattern matched.
            Regex("납부내역|납세사실|payhist").containsMatchIn(k) -> "cert_payhist"
            Regex("").containsMatchIn(k) -> ""
            Regex("").containsMatchIn(k) -> "cert_list"
            Regex("").containsMatchIn(k) -> "cert_income"
            // A blank kind falls back to the income certificate; any other unmatched text returns
            // null straight from the when, skipping the lookup.
            k.isBlank() -> "cert_income"   // 미지정 시 기본값
            else -> return null
        }
        // Can still be null if the chosen id is not present in MENUS.
        return menu(id)
    }

    // ─── 세목별 신고기한 달력 ──────────────────

    private data class Rule(
        val id: String, val name: String, val icon: String,
        val sm: Int?, val sd: Int?, val dm: Int, val dd: Int,
        val who: String, val note: String = ""
    )

    /** 신고·납부 기한. start 는 신고 시작일(없으면 null). */
    data class Deadline(
        val id: String, val name: String, val icon: String,
        val start: LocalDate?, val due: LocalDate,
        val who: String, val note: String = ""
    ) {
        /**
         * Inclusive on both ends, and false whenever start is null, so payment-only deadlines
         * never count as in progress.
         */
        fun inProgress(today: LocalDate): Boolean =
            start != null && !today.isBefore(start) && !today.isAfter(due)

        /**
         * Zero on the due day and negative once due has passed.
         */
        fun daysLeft(today: LocalDate): Long = ChronoUnit.DAYS.between(today, due)
    }

    /**
     * Month and day pairs within one calendar year; sm and sd are null for deadlines that only
     * have a payment date.
     */
    private val RULES = listOf(
        Rule("income", "", "", 5, 1, 5, 31, "",
            "성실신고확인 대상은 6월 30일까지 · 근로·자녀장려금 정기 신청도 같은 기간"),
        Rule("", "부가가치세 확정신고(2기, 7~12월분)", "",
            1, 1, 1, 25, "개인 일반과세자", "간이과세자는 같은 날 1년치(전년 1~12월) 신고"),
        Rule("", "부가가치세 확정신고(1기, 1~6월분)", "",
            7, 1, 7, 25, "개인 일반과세자"),
        Rule("", "부가가치세 예정고지 납부(1기)", "",
            null, null, 4, 25, "개인 일반과세자(고지서 받은 경우)",
            "고지서 금액 납부, 신고는 안 해도 됨"),
        Rule("", "부가가치세 예정고지 납부(2기)", "",
            null, null, 10, 25, "개인 일반과세자(고지서 받은 경우)",
            "고지서 금액 납부, 신고는 안 해도 됨"),
        Rule("income_mid", "", "", 11, 1, 11, 30,
            "작년 종합소득세를 낸 사업자(고지서 받은 경우)"),
        Rule("yearend_open", "", "", null, null, 1, 15, "",
            "회사 제출 기한은 회사마다 다름(보통 1월 말~2월)"),
        Rule("faithful", "종합소득세 성실신고확인 신고", "",
            6, 1, 6, 30, "성실신고확인 대상 사업자")
    )

    /** 해당 연도의 기한 산출 — yearend_open 외에는 휴일이면 다음 영업일로 미룬다. */
    private fun inYear(r: Rule, y: Int): Deadline {
        // Raw calendar due date before any holiday adjustment.
        val due0 = LocalDate.of(y, r.dm, r.dd)
        // yearend_open keeps its raw date even on a weekend; every other rule moves to the next
        // business day, e.g. a due date falling on Saturday the 25th becomes Monday the 27th.
        val due = if (r.id == "yearend_open") due0 else nextBusinessDay(due0)
        // The start date is only set when both month and day are present, and it is never moved
        // off a holiday.
        val start = if (r.sm != null && r.sd != null) LocalDate.of(y, r.sm, r.sd) else null
        return Deadline(r.id, r.name, r.icon, start, due, r.who, r.note)
    }

    /** today 기준 다가오는 신고기한 — 이미 지났으면 다음 해. ids로 개인맞춤 필터. */
    fun upcoming(today: LocalDate, ids: Collection<String>? = null): List<Deadline> =
        RULES.filter { ids == null || ids.contains(it.id) }.map { r ->
            val d = inYear(r, today.year)
            // A deadline due today is kept in this year; only one already past rolls over, e.g. on
            // June 2 the May 31 rule becomes next year's May 31, adjusted again for holidays.
            if (d.due.isBefore(today)) inYear(r, today.year + 1) else d
        }.sortedBy { it.due }

    // ─── 개인맞춤 ─────────────────────────────────────────────────────────
    /** 세목 설정 문자열로 관련 신고기한 id 만 좁힌다. */
    fun taxIds(taxes: String): Set<String> {
        // Spaces are stripped and the text lowercased, so "ALL" or "A ll" matches "all".
        val t = taxes.replace(" ", "").lowercase()
        // An empty setting or one naming everything returns every rule id.
        if (t.isBlank() || t.contains("all") || t.contains("") || t.contains("")) {
            return RULES.map { it.id }.toSet()   // 비어 있거나 전체 지정 → 모든 기한
        }
        // Each pattern below adds ids independently, so a setting naming several taxes combines
        // their deadlines and the set removes repeats.
        val s = mutableSetOf<String>()
        if (Regex("").containsMatchIn(t)) s.addAll(listOf("income", "income_mid"))
        if (Regex("").containsMatchIn(t)) s.add("faithful")
        if (Regex("").containsMatchIn(t))
            s.addAll(listOf("", "", "", ""))
        if (Regex("").containsMatchIn(t)) s.add("yearend_open")
        // 맞는 세목이 없으면 모든 기한으로 폴백
        return s.ifEmpty { RULES.map { it.id }.toSet() }
    }

    /** 기본 알림 대상 기한 id. */
    val REMIND_DEFAULT = setOf("", "", "")

    /** 납부기한 하루 전 09:00에 알림. 이미 지났으면 null. */
    fun remindAt(d: Deadline, now: LocalDateTime): String? {
        // Reminder moment is 09:00 on the day before the due date.
        val at = d.due.minusDays(1).atTime(9, 0)
        // A reminder time equal to now also counts as passed and gives null.
        if (!at.isAfter(now)) return null
        // Year, month and day are passed to the template in that order.
        return "".format(at.year, at.monthValue, at.dayOfMonth)
    }

    /** 공휴일/주말이면 다음 영업일로 이동. */
    fun nextBusinessDay(d: LocalDate): LocalDate {
        // Steps one day at a time until a day is neither a weekend nor a listed holiday, so
        // consecutive holidays are all skipped.
        var x = d
        while (isHoliday(x)) x = x.plusDays(1)
        return x
    }

    /**
     * FIXED is compared by month and day in any year, while LUNAR holds exact dates and only
     * matches the days it lists.
     */
    fun isHoliday(d: LocalDate): Boolean =
        d.dayOfWeek == DayOfWeek.SATURDAY || d.dayOfWeek == DayOfWeek.SUNDAY ||
            (d.monthValue to d.dayOfMonth) in FIXED || d in LUNAR

    /** 날짜 표시 — 한국어는 fmt(), 그 외는 "6/1 (Mon)" 형태. */
    fun shownDate(d: LocalDate): String =
        if (ToolText.isKo()) fmt(d)
        else "${d.monthValue}/${d.dayOfMonth} (" +
            d.dayOfWeek.getDisplayName(TextStyle.SHORT, ToolText.locale()) + ")"

    fun fmt(d: LocalDate): String {
        // dayOfWeek.value runs 1 for Monday to 7 for Sunday, so subtracting 1 indexes the seven
        // characters from 월 to 일.
        val wd = "월화수목금토일"[d.dayOfWeek.value - 1]
        return d.monthValue.toString() + "" + d.dayOfMonth + "" + wd + ")"
    }

    // 매년 고정 공휴일
    private val FIXED = listOf(
        1 to 1,    // 신정
        3 to 1,   // 삼일절
        5 to 5,    // 어린이날
        6 to 6,    // 현충일
        8 to 15,   // 광복절
        10 to 3,  // 개천절
        10 to 9,  // 한글날
        12 to 25  // 성탄절
    )

    /**
     * Parsed once when the object is initialized; a set gives direct membership checks for
     * isHoliday.
     */
    private val LUNAR: Set<LocalDate> = listOf(
        "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", ""
    ).map { LocalDate.parse(it) }.toSet()

    /**
     * Group 1 of a match is read by amounts() as the amount text, with commas removed only for the
     * zero check.
     */
    private val MONEY = Regex("")

    // ─── 오늘할일 카드 ─────────────────────────────────────────────────────
    /** 다가오는 신고기한(최대 6개) 카드. */
    fun deadlineCard(today: LocalDate, list: List<Deadline>): JSONObject {
        val rows = JSONArray()
        // At most six rows; upcoming() already returns deadlines sorted by due date, so these are
        // the nearest ones.
        for (d in list.take(6)) {
            val left = d.daysLeft(today)
            // Branch order matters: a deadline due today while its filing window is open shows the
            // filing text, not the due-today text.
            val value = when {
                d.inProgress(today) ->
                    ToolText.t(R.string.t_ht_filing, shownDate(d.due), left.toString())
                left == 0L -> ToolText.t(R.string.t_ht_today)
                // Outside the window a rule with a start shows its date range; otherwise the due
                // date gets a countdown only for 1 to 60 days left, so 61 days or a past date
                // shows the date alone.
                d.start != null -> shownDate(d.start) + "~" + shownDate(d.due)
                else -> shownDate(d.due) + (if (left in 1L..60L) "" + left + ")" else "")
            }
            rows.put(JSONObject().put("icon", d.icon).put("label", d.name).put("value", value))
        }
        // Card fields are type, icon, title, subtitle, rows, note and a link built from a
        // throwaway Menu.
        return JSONObject().put("type", "info").put("icon", "")
            .put("title", ToolText.t(R.string.t_ht_deadlines))
            .put("subtitle", ToolText.t(R.string.t_ht_dl_sub)).put("rows", rows)
            .put("note", ToolText.t(R.string.t_ht_dl_note))
            .put("url", Menu("", "", "", "", "", "").url)
            .put("url_label", ToolText.t(R.string.t_ht_guide))
    }

    // ─── 개인 홈 바로가기 ───────────────────────────
    /** shortcutsCard() 기본 항목. */
    val SHORTCUTS = listOf(
        "yearend_data", "cash_receipt", "income_help", "", "",
        "pay_history", "cert_income", ""
    )

    /**
     * Items follow the order of ids, and every item gets the same login-source label.
     */
    fun shortcutsCard(
        ids: List<String> = SHORTCUTS,
        title: String = ToolText.t(R.string.t_ht_shortcuts)
    ): JSONObject {
        val items = JSONArray()
        for (id in ids) {
            // Ids with no menu entry are skipped rather than failing the card.
            val m = menu(id) ?: continue
            items.put(JSONObject().put("title", "${m.icon} ${m.name}")
                .put("url", m.url).put("source", ToolText.t(R.string.t_ht_src_login)))
        }
        return JSONObject().put("type", "links").put("title", title).put("items", items)
    }

    /** body 텍스트에서 개인정보로 보이는 번호를 가린다. */
    fun mask(s: String): String {
        // Specific number formats are replaced first; the final pass then shortens any remaining
        // long digit runs.
        var x = s
        x = Regex("").replace(x, "******-*******")
        x = Regex("").replace(x, "******-*******")
        x = Regex("").replace(x, "010-****-****")
        // 숫자가 11자리 이상이면 앞 4글자만 남긴다
        return Regex("").replace(x) { m ->
            val v = m.value
            // Only digits are counted, so separators do not matter, e.g. "1234-5678-901" has 11
            // digits and becomes "1234****".
            if (v.count { it.isDigit() } >= 11) v.take(4) + "****" else v
        }
    }

    /**
     * 본문 줄에서 금액과 그 라벨을 최대 n 쌍 뽑는다. 금액 앞 라벨이 너무 짧으면
     * 금액이 없는 바로 앞줄을 라벨로 쓰고, 중복 라벨과 want 에 맞지 않는 줄은 건너뛴다.
     */
    fun amounts(body: String, n: Int = 6, want: Regex? = null): List<Pair<String, String>> {
        // Lines are trimmed and empty ones dropped, so the previous-line fallback below looks at
        // the previous non-empty line.
        val lines = body.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
        val out = ArrayList<Pair<String, String>>()
        // Holds labels already emitted, so a repeated label keeps only its first amount.
        val seen = LinkedHashSet<String>()
        for (i in lines.indices) {
            // Only the first amount on each line is considered.
            val m = MONEY.find(lines[i]) ?: continue
            // Amounts made only of zeros, such as "0" or "0,000", are skipped.
            if (m.groupValues[1].replace(",", "").trimStart(*charArrayOf()).all { it == '0' }) continue
            // Label candidate is the text before the amount on the same line.
            val p = lines[i].substring(0, m.range.first)
                .replace(Regex(""), " ").trim()
            // When that text is under 2 characters and the previous line has no amount, the
            // previous line becomes the label, e.g. a "납부세액" line followed by a "12,000" line.
            var l = if (p.length < 2 && i > 0 && !MONEY.containsMatchIn(lines[i - 1])) lines[i - 1] else p
            // Labels are cut to 24 characters after cleanup.
            l = l.replace(Regex(""), " ").take(24)
            if (l.length < 2) continue
            // 요율·예시·한도 같은 줄은 금액으로 보여주지 않는다
            if (Regex("수수료율|예시|예\\)|최대|한도").containsMatchIn(l)) continue
            // want filters on the label, not the amount.
            if (want != null && !want.containsMatchIn(l)) continue
            // add() returns false for a label already seen, which skips the line.
            if (!seen.add(l)) continue
            out.add(l to (m.groupValues[1] + ""))
            // Stops scanning once n pairs are collected; the default is 6.
            if (out.size >= n) break
        }
        return out
    }

    /** amounts() 결과로 카드. 금액이 하나도 없으면 null. */
    fun amountCard(
        m: Menu, body: String, note: String, want: Regex? = null
    ): JSONObject? {
        // Body is masked before parsing, so labels borrowed from neighbouring lines never carry
        // personal numbers.
        val a = amounts(mask(body), want = want)
        // Null lets callers leave the card out when the page showed no usable amount.
        if (a.isEmpty()) return null
        val rows = JSONArray()
        for ((label, value) in a)
            rows.put(JSONObject().put("icon", "").put("label", label).put("value", value))
        // Title and icon come from the menu, and the card links back to the same menu page.
        return JSONObject().put("type", "info").put("icon", m.icon).put("title", m.name)
            .put("subtitle", ToolText.t(R.string.t_ht_read)).put("rows", rows).put("note", note)
            .put("url", m.url).put("url_label", ToolText.t(R.string.t_ht_view))
    }

    /** 화면에 보이는 팝업/알림창 텍스트(최대 600자)를 읽는 JS. */
    const val ALERT_JS = """(function(){var a=[].slice.call(document.querySelectorAll('.w2window,.ui-dialog,.layer_pop,.pop_wrap,[role=dialog],[class*=alert],[class*=popup]')).filter(function(x){var r=x.getBoundingClientRect();return r.width>50&&r.height>30}).map(function(x){return x.innerText.trim()}).join('\n');return a.slice(0,600)})()"""

    /** 텍스트가 정확히 '조회' 또는 '조회하기'인 보이는 버튼을 하나 눌러 주는 JS —
     * 눌렀으면 'clicked', 없으면 'none'. */
    const val QUERY_JS = """(function(){
      var b=[].slice.call(document.querySelectorAll('a,button,input[type=button],span[onclick]')).filter(function(x){
        var t=(x.innerText||x.value||'').replace(/\s+/g,'');var r=x.getBoundingClientRect();
        return r.width>10&&r.height>10&&/^(조회|조회하기)$/.test(t);})[0];
      if(!b) return 'none'; b.click(); return 'clicked';})()"""

    // ─── 로그인 상태 감지 ─────────────────────────────────────────────
    /** WebView 가 홈택스 로그인 페이지에 있는지 — URL 또는 본문으로 판정한다. */
    fun isLoginPage(url: String, body: String = ""): Boolean =
        Regex("", RegexOption.IGNORE_CASE).containsMatchIn(url) ||
        Regex("").containsMatchIn(body)
}
