/*
 * Lets an agent help with the national tax site: it computes filing deadlines offline, schedules
 * day-before reminders, and opens site menus in the in-app browser to read what is shown. run
 * dispatches on action. Browsing paths go through readMenu or cert, which refuse early when no
 * site cookies exist, then open a page, wait, read its text and stop with NOT_LOGGED on a login
 * page. answer masks that text and either attaches an amount card or returns it with instructions
 * to build one. Every card is added only while env.cards holds fewer than four.
 */
package com.dalvodex.kimchi.tools.tax

import android.webkit.CookieManager
import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Schedules
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import java.net.URI
import java.time.LocalDate
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * 국세청 홈택스 도구. 화면을 읽어 보이는 금액은 카드로 만든다.
 * 신고서 제출·납부·발급 버튼은 누르지 않는다 — 사용자가 직접 한다.
 */
class HometaxTool : AgentTool {
    override val name = "hometax"

    /**
     * Only action is required; taxes, tax, kind, history and off are read by specific actions, and
     * each is ignored by the others.
     */
    override fun schema() = ToolKit.fn(name,
        "홈택스(국세청: 연말정산·현금영수증·종합소득세·부가세·납부·증명). " +
        "action: guide(손택스 첫 화면을 열고 바로가기 카드+다가오는 기한) | " +
        "deadlines(taxes: 종합소득세·부가세·연말정산·all → 신고 기한·대상 카드, 접속 안 함) | " +
        "remind(taxes, 신고 마감 전날 9시 알림 걸기 / off=true 면 끄기) | " +
        "yearend(연말정산 간소화 자료 조회 화면·금액 카드) | receipts(현금영수증 사용내역, 카드 사용액은 간소화 자료에 있음) | " +
        "file(tax: income|vat → 신고서 화면을 열고 보이는 금액 미리보기, 제출은 사용자) | " +
        "pay(납부할 세액 / history=true 면 납부내역) | " +
        "cert(kind: 소득금액증명·사업자등록증명·납세증명·납부내역증명·과세표준증명 → 발급 화면, 발급은 사용자) | " +
        "read(지금 연 홈택스 화면 금액 카드). 로그인이 안 돼 있으면 그 말만 하고 멈춘다. 신고 제출·납부·발급 버튼은 누르지 않는다",
        JSONObject()
            .put("action", JSONObject().put("type", "string").put("enum",
                JSONArray(listOf("guide", "deadlines", "remind", "yearend", "receipts", "file", "pay", "cert", "read"))))
            .put("taxes", ToolKit.s("deadlines/remind: 종합소득세, 부가세, 연말정산, all (쉼표로 여러 개)"))
            .put("tax", JSONObject().put("type", "string").put("enum", JSONArray(listOf("income", "vat")))
                .put("description", "file: income=종합소득세, vat=부가가치세"))
            .put("kind", ToolKit.s("cert: 증명 이름(소득금액증명, 사업자등록증명, 납세증명서, 납부내역증명, 부가세 과세표준증명)"))
            .put("history", JSONObject().put("type", "boolean").put("description", "pay: 납부내역(낸 세금) 보기"))
            .put("off", JSONObject().put("type", "boolean").put("description", "remind: 알림 끄기")),
        listOf("action"))

    /**
     * tax and kind are empty for most actions, so trim drops the trailing space they would leave.
     */
    override fun label(args: JSONObject) =
        "🧾 ${ToolText.t(R.string.t_lb_053)} · ${args.optString("action")} ${args.optString("tax")}${args.optString("kind")}".trim()

    /**
     * An unknown or missing action returns a usage string instead of throwing. The yearend,
     * receipts and pay branches differ only in menu id, note text and the hints passed to
     * readMenu.
     */
    override fun run(env: ToolEnv, args: JSONObject): String = when (args.optString("action")) {
        "guide" -> guide(env)
        "deadlines" -> deadlines(env, args.optString("taxes"))
        "remind" -> remind(env, args.optString("taxes"), args.optBoolean("off", false))
        "yearend" -> readMenu(env, "yearend_data", query = true,
            note = ToolText.t(R.string.t_hx_yearend),
            more = "항목별(보험료·의료비·교육비·신용카드·현금영수증 등) 금액이 보이면 카드로. 1월 15일 전이면 '아직 안 열렸어요'")
        "receipts" -> readMenu(env, "cash_receipt", query = true,
            note = ToolText.t(R.string.t_hx_receipts),
            more = "현금영수증 사용 합계·최근 건(가맹점·금액)을 카드로")
        "pay" -> if (args.optBoolean("history", false))
            // history=true reads the list of paid taxes. Otherwise the due-tax menu is read, and
            // only rows matching the payment words count as amounts.
            readMenu(env, "pay_history", query = true,
                note = ToolText.t(R.string.t_hx_paid),
                more = "세목·납부일·금액을 카드로(최대 6줄)")
        else readMenu(env, "pay_due", query = true,
            note = ToolText.t(R.string.t_hx_due),
            wantAmounts = Regex("납부|세액|합계|가산|고지"),
            more = "세목·납부기한·납부할 세액을 카드로. 없으면 '지금 낼 세금이 없어요'")
        "cert" -> cert(env, args.optString("kind"))
        "file" -> file(env, args.optString("tax"))
        "read" -> readCurrent(env)
        else -> "action 은 guide|deadlines|remind|yearend|receipts|file|pay|cert|read"
    }

    /** 손택스 첫 화면을 열고 바로가기 카드 + 다가오는 기한 카드를 만든다. */
    private fun guide(env: ToolEnv): String {
        val today = LocalDate.now()
        Browser.open("https://mob.hometax.go.kr/jsonAction.do?actionId=UTBPPZAA01F001")
        // Each card is guarded separately, so with three cards already present only the shortcut
        // card is added.
        if (env.cards.length() < 4) env.cards.put(Hometax.shortcutsCard())
        if (env.cards.length() < 4)
            // The deadline card covers the default reminder set plus the year-end data opening
            // date.
            env.cards.put(Hometax.deadlineCard(today, Hometax.upcoming(today, Hometax.REMIND_DEFAULT + "yearend_open")))
        return "홈택스 바로가기·다가오는 기한 카드를 만들었음(누르면 앱 안 브라우저, 로그인은 사용자가 직접). " +
            "카드를 글로 다시 늘어놓지 말고 한 줄로만 말할 것"
    }

    /** 다가오는 기한 카드. 접속하지 않는다. */
    private fun deadlines(env: ToolEnv, taxes: String): String {
        val today = LocalDate.now()
        val list = Hometax.upcoming(today, Hometax.taxIds(taxes))
        if (env.cards.length() < 4) env.cards.put(Hometax.deadlineCard(today, list))
        // Only the three nearest deadlines go into the reply text; the card carries the full list.
        val first = list.take(3).joinToString(" / ") {
            "${it.name} ${Hometax.fmt(it.due)}(대상: ${it.who})" + if (it.note.isNotBlank()) " ※${it.note}" else ""
        }
        return "세금 기한 카드를 만들었음(오늘 $today). 한두 줄로만: 가장 가까운 것 = $first. " +
            "마감 전날 알림이 필요하면 hometax remind 를 권할 것"
    }

    /**
     * Reminders are identified only by their prompt prefix, the same text as TAG.
     */
    private fun remind(env: ToolEnv, taxes: String, off: Boolean): String {
        val ctx = env.ctx
        (Schedules.all(ctx)).filter { it.optString("prompt").startsWith("[세금 마감]") }
            .forEach { Schedules.cancel(ctx, it.optString("id")) }
        if (off) return "세금 마감 알림을 껐어요"
        // With explicit taxes, the year-end opening date is removed, so it never gets a reminder.
        val ids = if (taxes.isBlank()) Hometax.REMIND_DEFAULT else Hometax.taxIds(taxes) - "yearend_open"
        val now = LocalDateTime.now()
        val made = ids.mapNotNull { id ->
            var f = Hometax.upcoming(now.toLocalDate(), setOf(id)).first()
            // If remindAt gives null for the nearest deadline, the next occurrence after that due
            // date is tried. f is reassigned so the name and date in the prompt match the deadline
            // actually scheduled.
            val at = Hometax.remindAt(f, now)
                ?: Hometax.upcoming(f.due.plusDays(1), setOf(id)).first().let { f = it; Hometax.remindAt(it, now) }
            // An id with no reminder time even on the following occurrence is skipped, not
            // reported.
            at ?: return@mapNotNull null
            val (name, due) = f.name to Hometax.fmt(f.due)
            // Ids starting with vat link to the VAT help menu; all others link to the income-tax
            // help menu.
            val group = if (id.startsWith("vat")) "vat_help" else "income_help"
            Schedules.add(ctx,
                "[세금 마감] $name 내일($due) 마감. show_info 로 짧게 알려 주고(홈택스 바로가기 url ${Hometax.menu(group)?.url}), " +
                "hometax(action=remind, taxes=${taxes.ifBlank { "종합소득세,부가세" }}) 로 다음 알림을 다시 걸어 줘. 신고·납부는 사용자가 직접",
                at, "none")
            "${f.name} → ${at.substring(5).replace('-', '/')} 9시"
        }
        val today = LocalDate.now()
        if (env.cards.length() < 4) env.cards.put(Hometax.deadlineCard(today, Hometax.upcoming(today, ids))
            .put("title", ToolText.t(R.string.t_ht_remind)).put("note", ToolText.t(R.string.t_ht_remind_note)))
        return if (made.isEmpty()) "걸 수 있는 알림이 없었음" else "마감 전날 알림을 걸었음(카드 있음, 한 줄로만): ${made.joinToString(", ")}"
    }

    private fun file(env: ToolEnv, tax: String): String {
        val today = LocalDate.now()
        // Any tax value other than vat, including blank, falls back to the income-tax filing menu.
        val (group, ids) =
            if (tax == "vat") "vat_prefill" to setOf("vat1", "vat2")
            else "income_easy" to setOf("income", "faithful")
        val due = Hometax.upcoming(today, ids).first()
        // when_ goes into the model hint, while the localized note repeats the same choice for the
        // card. Both use the nearest upcoming period from ids.
        val when_ = if (due.inProgress(today))
            "지금 신고 기간(${Hometax.fmt(due.due)}까지)"
        else "다음 신고 기간 ${due.start?.let { Hometax.fmt(it) } ?: ""}~${Hometax.fmt(due.due)}"
        // query=false because the filing screen is only previewed; no 조회 button is pressed.
        return readMenu(env, group, query = false,
            note = ToolText.t(R.string.t_hx_file, if (due.inProgress(today))
                ToolText.t(R.string.t_hx_season_now, Hometax.shownDate(due.due))
            else ToolText.t(R.string.t_hx_season_next, due.start?.let { Hometax.shownDate(it) } ?: "", Hometax.shownDate(due.due))),
            wantAmounts = Regex("세액|소득|수입|매출|매입|공제|납부|환급|합계|과세표준"),
            more = "신고서 화면이 여러 단계면 첫 화면에서 보이는 금액(수입금액·소득금액·납부할 세액 등)만 미리보기로. " +
                "'신고서 제출'·'납부' 단추는 절대 누르지 않는다. $when_")
    }

    private fun cert(env: ToolEnv, kind: String): String {
        // An unknown kind is rejected before the browser is touched.
        val m = Hometax.certMenu(kind)
            ?: return "증명 종류를 몰라요: 소득금액증명, 사업자등록증명, 납세증명서, 납부내역증명, 부가세 과세표준증명 중 하나"
        // Without any site cookie, the browser is not opened at all.
        if (neverVisited()) return NOT_LOGGED
        Browser.open(m.url); Thread.sleep(1500)
        val url = Browser.currentUrl(); val body = read()
        if (Hometax.isLoginPage(url, body)) return NOT_LOGGED
        // The card is static guidance plus the issue URL; nothing read from the page goes into it.
        if (env.cards.length() < 4) env.cards.put(JSONObject().put("type", "info").put("icon", m.icon).put("title", m.name)
            .put("subtitle", ToolText.t(R.string.t_ht_cert_sub))
            .put("rows", JSONArray()
                .put(JSONObject().put("icon", "💰").put("label", ToolText.t(R.string.t_gov_fee)).put("value", ToolText.t(R.string.t_ht_free)))
                .put(JSONObject().put("icon", "📝").put("label", ToolText.t(R.string.t_ht_todo)).put("value", ToolText.t(R.string.t_ht_todo_v)))
                .put(JSONObject().put("icon", "🗂️").put("label", ToolText.t(R.string.t_ht_got)).put("value", ToolText.t(R.string.t_ht_got_v))))
            .put("note", ToolText.t(R.string.t_ht_cert_note))
            .put("url", m.url).put("url_label", ToolText.t(R.string.t_ht_issue)))
        return "${m.name} 화면을 열었고 안내 카드를 만들었음. 한 줄로만 말할 것(발급은 사용자가 직접). $PRIVACY"
    }

    // ---- read-only view ----

    private fun readMenu(env: ToolEnv, menuId: String, query: Boolean, note: String,
                         wantAmounts: Regex? = null, more: String): String {
        // Order matters: menu lookup, cookie check, page open, then a login check on the loaded
        // page. Each early return leaves the browser wherever it already was.
        val m = Hometax.menu(menuId) ?: return "메뉴 없음: $menuId"
        if (neverVisited()) return NOT_LOGGED
        // The fixed sleeps give the page time to render before its text is read.
        Browser.open(m.url); Thread.sleep(2000)
        var url = Browser.currentUrl(); var body = read()
        if (Hometax.isLoginPage(url, body)) return NOT_LOGGED
        if (query) {
            // 조회 버튼 한 번. 글자가 '조회'·'조회하기'인 버튼만 누른다.
            val clicked = Browser.evalJs("""(function(){
      var b=[].slice.call(document.querySelectorAll('a,button,input[type=button],span[onclick]')).filter(function(x){
        var t=(x.innerText||x.value||'').replace(/\s+/g,'');var r=x.getBoundingClientRect();
        return r.width>10&&r.height>10&&/^(조회|조회하기)${'$'}/.test(t);})[0];
      if(!b) return 'none'; b.click(); return 'clicked';})()""")
            if (clicked.contains("clicked")) {
                Thread.sleep(2500)
                url = Browser.currentUrl(); body = read()
                // The session can expire between loads, so the login check runs again after the
                // query.
                if (Hometax.isLoginPage(url, body)) return NOT_LOGGED
            }
        }
        return answer(env, m, body, note, wantAmounts, more)
    }

    private fun readCurrent(env: ToolEnv): String {
        val url = Browser.currentUrl()
        // This check only looks for the site's domain in the URL.
        if (!url.contains("hometax.go.kr")) return "지금 화면이 홈택스가 아님. hometax 다른 action 으로 먼저 열 것"
        val body = read()
        if (Hometax.isLoginPage(url, body)) return NOT_LOGGED
        val action = Regex("actionId=([A-Z0-9]+)").find(url)?.groupValues?.get(1) ?: ""
        // The isNotBlank guard matters because every string starts with an empty action. Without
        // it, a URL with no actionId would match the first menu.
        val m = Hometax.MENUS.firstOrNull { it.action.startsWith(action) && action.isNotBlank() }
            ?: Hometax.Menu("", "홈택스 화면", "🧾", URI(url).host, action, "")
        return answer(env, m, body, "제출·납부·발급 버튼은 직접 눌러 주세요", null, "보이는 금액·기한을 카드로")
    }

    private fun answer(env: ToolEnv, menu: Hometax.Menu, raw: String, note: String, wantAmounts: Regex?, more: String): String {
        // The text is masked before it reaches the card builder or the reply.
        val body = Hometax.mask(raw)
        val card = Hometax.amountCard(menu, body, note, wantAmounts)
        // If amountCard returns null, or four cards already exist, the model is asked to build the
        // card itself from a longer 4500-char excerpt instead of 2500.
        if (card != null && env.cards.length() < 4) {
            env.cards.put(card)
            return "${menu.name} 화면을 읽어 금액 카드를 만들었음(카드를 다시 늘어놓지 말고 한두 줄로만). $PRIVACY 화면 요약:\n${body.take(2500)}"
        }
        return "${menu.name} 화면을 읽었음. $more → show_info 카드(icon ${menu.icon}, title '${menu.name}', rows 최대 6줄, note '$note', url ${menu.url})로 정리하고 한 줄로 말할 것. " +
            "본문에 없는 숫자는 지어내지 않는다. $PRIVACY\n${body.take(4500)}"
    }

    // ---- session ----

    /** 쿠키 자체가 없으면 홈택스를 "연 적이 없다" — 접속하지 않고 안내만 한다. */
    private fun neverVisited(): Boolean {
        val cm = CookieManager.getInstance()
        // A host whose getCookie throws or returns null counts as having no cookie.
        return Hometax.COOKIE_HOSTS.joinToString(";") { runCatching { cm.getCookie(it) ?: "" }.getOrDefault("") }.isBlank()
    }

    /**
     * The main container text is capped at 6000 chars, with blank-line runs collapsed. The text of
     * visible dialogs and popups (over 50×30 px) is appended, capped at 600 chars, so alerts are
     * read too.
     */
    private fun read(): String = (
        Browser.evalJs("""(document.querySelector('#container,#wrap,main')||document.body).innerText.replace(/\n\s*\n+/g,'\n').slice(0,6000)""")
            + "\n" + Browser.evalJs("""(function(){var a=[].slice.call(document.querySelectorAll('.w2window,.ui-dialog,.layer_pop,.pop_wrap,[role=dialog],[class*=alert],[class*=popup]')).filter(function(x){var r=x.getBoundingClientRect();return r.width>50&&r.height>30}).map(function(x){return x.innerText.trim()}).join('\n');return a.slice(0,600)})()""")
        )

    companion object {
        private const val NOT_LOGGED = "홈택스 로그인이 안 되어 있어요 → 더 열지 않았음. 사용자에게 '홈택스 로그인이 안 되어 있어요. 🔗 연결에서 홈택스에 로그인해 주세요(간편인증·공동인증서는 직접)'라고만 짧게 말하고 멈출 것(다른 사이트로 대신 찾지 말 것, 로그인 버튼 누르지 말 것)"
        private const val PRIVACY = "주민번호·주소·계좌 전체는 카드·답에 넣지 않는다."
        // Matches the prefix remind uses to find and cancel its own schedules.
        const val TAG = "[세금 마감]"
    }
}
