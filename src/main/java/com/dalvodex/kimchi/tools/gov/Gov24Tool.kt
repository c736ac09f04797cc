/*
 * Drives the in-app Browser through Gov24 pages and turns what it reads into cards on env.cards,
 * plus instruction text for the agent's next step. find and apply resolve a query with
 * Gov24.match, opening a guide page when a code is known and a search page otherwise. readGuide
 * scrapes a guide with Gov24.GUIDE_JS into a card. The mine() pages (status and docs) and the mine
 * benefits check first check cookies via neverVisited, then open a page, block on Thread.sleep and
 * re-check for a login page. Each of the three card writes is skipped once env.cards holds four
 * entries.
 */
package com.dalvodex.kimchi.tools.gov

import android.util.Log
import android.webkit.CookieManager
import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

/** 정부24: 사용자와 같은 기기의 앱 WebView 세션으로 조회한다. */
class Gov24Tool : AgentTool {
    override val name = "gov24"
    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "정부24(민원·증명서·정부 혜택). action: " +
            "find(query: '주민등록등본 떼줘','전입신고 어떻게 해' 같은 말 그대로 → 해당 민원 안내 화면을 열고 수수료·처리 기간·필요 서류·발급 버튼 카드를 만든다) | " +
            "read(지금 연 정부24 민원 안내 화면을 카드로) | " +
            "shortcuts(자주 쓰는 민원 바로가기 카드) | " +
            "benefits(query: 출산·청년 월세 같은 낱말, 보조금24 혜택 찾기 결과를 읽음 / mine=true 면 로그인한 사용자의 '나의 혜택') | " +
            "status(내 민원 신청·처리 현황, 로그인 필요) | " +
            "docs(발급한 전자문서 목록, 로그인 필요). " +
            "발급·신청·결제 버튼은 누르지 않는다. 로그인이 안 돼 있으면 그 말만 하고 멈춘다",
        JSONObject()
            .put("action", JSONObject().put("type", "string")
                .put("enum", JSONArray(listOf("find", "apply", "read", "shortcuts",
                    "benefits", "status", "docs"))))
            .put("query", ToolKit.s("민원 이름이나 사용자가 한 말 그대로, 혜택 찾기 낱말"))
            .put("mine", JSONObject().put("type", "boolean")
                .put("description", "benefits: 나에게 맞는 혜택(로그인 필요)")),
        listOf("action")
    )

    override fun label(args: JSONObject) =
        "🏛️ ${ToolText.t(R.string.t_lb_151)} · ${args.optString("action")} ${args.optString("query")}".trim()

    /**
     * An unknown or missing action returns the usage string instead of throwing. status and docs
     * share mine() and differ only in page and heading.
     */
    override fun run(env: ToolEnv, args: JSONObject): String = when (args.optString("action")) {
        "find"      -> find(env, args.optString("query"))
        "read"      -> readGuide(env, null, "")
        "apply"     -> apply(env, args.optString("query"))
        "shortcuts" -> shortcuts(env)
        "benefits"  -> benefits(env, args.optString("query"), args.optBoolean("mine", false))
        "status"    -> mine(env, "https://plus.gov.kr/mypage/mbrAplySrvcList", "내 민원 신청·처리 현황")
        "docs"      -> mine(env, "https://plus.gov.kr/mypage/elPrdoc", "발급한 전자문서")
        else        -> "action 은 find|apply|read|shortcuts|benefits|status|docs"
    }

    private fun find(env: ToolEnv, q: String): String {
        if (q.isBlank()) return "query(민원 이름)가 필요해요"
        val hit = Gov24.match(q)
        // With a code, the guide is opened and read at once. Otherwise a search page opens, using
        // the match's search term or the normalized query, falling back to the raw query when
        // normalization leaves it blank.
        if (hit?.code != null) {
            Browser.open(Gov24.guideUrl(hit.code))
            return readGuide(env, hit, Gov24.subKind(q))
        }
        val term = Gov24.norm(q).ifBlank { q }
        val url = Browser.open(Gov24.searchUrl(hit?.search?.ifBlank { null } ?: term))
        val note = if (hit?.note.isNullOrBlank()) "" else "\n알아 둘 것: ${hit!!.note}"
        val alt = if (hit?.alt.isNullOrBlank()) "" else "\n다른 공식 창구: ${hit!!.alt}"
        // The value Browser.open returned is appended to the instructions, cut to 4500 characters.
        return "정부24에서 '${hit?.search?.ifBlank { null } ?: term}' 검색 화면을 열었음.$note$alt\n" +
            "할 일: 아래 결과에서 민원 이름(…발급/…신청)을 browser_click 으로 열고 gov24 action=read 로 카드를 만든다. " +
            "결과가 안 보이면 browser_read 를 한 번 더. 발급·신청 버튼은 누르지 않는다.\n${url.take(4500)}"
    }

    /** 열린 민원 안내 화면을 읽어 카드로 만든다.
     *  안내 내용이 아직 없으면 잠깐 기다렸다가 한 번 더 읽는다. */
    private fun readGuide(env: ToolEnv, m: Gov24.Minwon?, kind: String): String {
        // The retry test is a plain substring check, so an empty fields object {} also triggers
        // the single 1.5 s retry.
        var js = Browser.evalJs(Gov24.GUIDE_JS)
        if (!js.contains("\"fields\":{\"")) {
            Thread.sleep(1500)
            js = Browser.evalJs(Gov24.GUIDE_JS)
        }
        val url = Browser.currentUrl()
        // The login check comes after scraping, so a login page yields NOT_LOGGED rather than a
        // read failure.
        if (Gov24.isLoginPage(url)) return NOT_LOGGED
        // Without a passed match, the CappBizCD digits in the current URL are matched
        // case-insensitively against Gov24.ALL codes. For example, CappBizCD=123 looks for code
        // "123", and no hit leaves minwon null.
        val minwon = m ?: Regex("CappBizCD=(\\d+)", RegexOption.IGNORE_CASE)
            .find(url)?.groupValues?.get(1)?.let { c -> Gov24.ALL.find { it.code == c } }
        val card = Gov24.guideCard(js, minwon, kind) ?: return "정부24 민원 안내를 읽지 못했어요" +
            "(안내 화면이 아님: ${url.take(120)}). browser_read 로 보고 민원 안내 화면을 연 뒤 다시 read"
        // The card is added only while fewer than four exist, but the summary is built and
        // returned either way.
        if (env.cards.length() < 4) env.cards.put(card)
        val rows = card.optJSONArray("rows") ?: JSONArray()
        // Rows become "label: value" lines joined by newlines; a card without rows gives an empty
        // summary.
        val summary = (0 until rows.length()).map {
            val r = rows.getJSONObject(it)
            "${r.optString("label")}: ${r.optString("value")}"
        }.joinToString("\n")
        return "민원 안내 카드를 만들었음(카드를 다시 글로 늘어놓지 말고 한두 줄로만): ${card.optString("title")}\n$summary" +
            next(env, card) +
            "\n사용자가 발급한 PDF 를 받으면 자동으로 저장·📎 첨부된다."
    }

    /** 카드에 신청 주소가 있으면 다음 단계를 묻는 고르기 카드를 띄운다. */
    private fun next(env: ToolEnv, card: JSONObject): String {
        // Only an https url on the card counts as an application address. Otherwise no choice card
        // is added and no text is appended.
        if (!card.optString("url").startsWith("https://")) return ""
        val title = card.optString("title")
        val q = if (title.contains("발급")) "발급 신청까지 진행할까요?" else "신청 화면까지 진행할까요?"
        // recommend is 0, the index of the first option, the one that names the card title.
        if (env.cards.length() < 4) env.cards.put(JSONObject().put("type", "choices")
            .put("question", q)
            .put("options", JSONArray()
                .put("정부24 $title 신청 화면까지 진행해줘")
                .put("괜찮아")).put("recommend", 0))
        return "\n고르기 카드('$q')를 이미 띄웠음. '직접 눌러 주세요'라고 하지 말고, 수수료·처리 기간을 한 줄로 말한 뒤 \"$q\"라고 물을 것."
    }

    /** 민원 안내에서 신청 화면 주소를 찾아 신청 화면까지만 연다.
     *  이 도구는 신청·발급 버튼을 누르지 않는다. */
    private fun apply(env: ToolEnv, q: String): String {
        if (q.isBlank()) return "query(민원 이름)가 필요해요"
        // Without a match or a code, apply falls back to find, which only opens guide or search
        // pages.
        val hit = Gov24.match(q) ?: return find(env, q)
        val code = hit.code ?: return find(env, q)
        // The cookie check runs before anything is opened, so a device with no non-WAF cookies
        // gets NOT_LOGGED without loading the guide.
        if (neverVisited()) return NOT_LOGGED
        Browser.open(Gov24.guideUrl(code))
        var js = Browser.evalJs(Gov24.GUIDE_JS)
        if (!js.contains("\"fields\":{\"")) {
            Thread.sleep(1500)
            js = Browser.evalJs(Gov24.GUIDE_JS)
        }
        // Unlike readGuide, this card is never added to env.cards; only its url is used.
        val card = Gov24.guideCard(js, hit, Gov24.subKind(q))
        val formUrl = card?.optString("url").orEmpty()
        if (!formUrl.startsWith("https://")) return "정부24 '${hit.name}' 신청 화면 주소를 찾지 못했음. 인터넷 신청이 안 되는 민원일 수 있다. 그렇게 말하고 방문·다른 창구를 안내할 것"
        Browser.open(formUrl)
        // After a fixed 2 s wait, login detection uses both the URL and the page text.
        Thread.sleep(2000)
        val page = Browser.evalJs(TEXT_JS)
        if (Gov24.isLoginPage(Browser.currentUrl(), page)) return NOT_LOGGED
        val asked = Gov24.subKind(q).ifBlank { "기본값" }
        return "정부24 '${hit.name}' 신청 화면을 열었음. browser_read 의 번호로 고를 것($asked)을 채운다. 주민번호·주소는 답에 쓰지 않는다. 마지막 신청·발급 버튼은 누르기 전에 무엇을 신청하는지 한 줄로 말하고 ask_choices [신청하기, 그만]로 확인받은 뒤 누른다. 본인 인증 창이 뜨면 그것만 사용자에게 부탁한다.\n${page.take(4000)}"
    }

    /** 정부24 쿠키에서 WAF 쿠키를 빼고 남는 것이 없으면 로그인한 적이 없는 것으로 본다. */
    private fun neverVisited(): Boolean {
        val cm = CookieManager.getInstance()
        // Joins both hosts' cookies and strips every WAF cookie. If nothing but separators is left,
        // no login is assumed. For example "WAF=a; SID=b" leaves "; SID=b", which is not blank, so this
        // returns false. A null or failing getCookie counts as empty.
        return Regex("(^|;\\s*)WAF=[^;]*").replace(
            listOf("https://plus.gov.kr", "https://www.gov.kr")
                .joinToString(";") { runCatching { cm.getCookie(it) ?: "" }.getOrDefault("") },
            "").trim(';', ' ').isBlank()
    }

    /** 로그인한 사용자의 신청 현황·전자문서 화면을 읽는다(읽기 전용 — 클릭은 사용자가 직접). */
    private fun mine(env: ToolEnv, url: String, what: String): String {
        // WebView 쿠키에 WAF 말고 다른 쿠키가 있는지 본다.
        if (neverVisited()) return NOT_LOGGED
        // Any non-WAF cookie passes neverVisited, so the loaded page is checked again for a login
        // screen before its text is returned.
        Browser.open(url)
        Thread.sleep(1500)        // 목록 로딩 대기 — 화면을 바로 읽지 않는다
        val current = Browser.currentUrl()
        val text = Browser.evalJs(TEXT_JS)
        if (Gov24.isLoginPage(current, text)) return NOT_LOGGED
        return "정부24 $what 화면을 읽었음. show_info 카드(제목 '$what', rows=민원 이름·신청일·처리 상태, 최대 6줄)로 정리하고 한 줄로 말할 것. 개인정보(주민번호·주소 전체)는 카드에 넣지 않는다. 없으면 '신청한 민원이 없어요'.\n${text.take(4500)}"
    }

    private fun shortcuts(env: ToolEnv): String {
        val items = JSONArray()
        // Shortcut ids that Gov24.byId cannot resolve are dropped. Entries with a code link to
        // their guide page; the rest link to a search for their search term, or their name when
        // that is blank.
        Gov24.SHORTCUTS.mapNotNull(Gov24::byId).forEach { m ->
            val url = if (m.code != null) Gov24.guideUrl(m.code)
                     else Gov24.searchUrl(m.search.ifBlank { m.name })
            items.put(JSONObject().put("title", "${m.icon} ${m.name}").put("url", url)
                .put("source", ToolText.t(R.string.t_lb_151)).put("summary", m.note))
        }
        // 혜택 찾기·신청 현황 바로가기
        items.put(JSONObject().put("title", "🎁 ${ToolText.t(R.string.t_gov_benefit)}")
            .put("url", "https://plus.gov.kr/portal/benefitV2/benefitEasyFind")
            .put("source", ToolText.t(R.string.t_lb_151)))
        // The status link carries a different source label from all the other items.
        items.put(JSONObject().put("title", "📋 ${ToolText.t(R.string.t_gov_status)}")
            .put("url", "https://plus.gov.kr/mypage/mbrAplySrvcList")
            .put("source", ToolText.t(R.string.t_gov_src_login)))
        // The same reply text is returned even when the card was skipped because four cards
        // already exist.
        if (env.cards.length() < 4) env.cards.put(JSONObject()
            .put("type", "links").put("title", ToolText.t(R.string.t_gov_common)).put("items", items))
        return "정부24 바로가기 카드를 만들었음(누르면 앱 안 브라우저로 안내 화면). 한 줄로만 말할 것"
    }

    /** 보조금24 혜택 찾기. 혜택 목록을 열고 낱말이 있으면 검색한 뒤 화면을 읽는다.
     *  mine 이면 로그인한 사용자의 '나의 혜택' 화면을 읽는다. */
    private fun benefits(env: ToolEnv, q: String, mine: Boolean): String {
        // The mine branch mirrors mine(): cookie check, open, fixed 2 s wait, then a URL-and-text
        // login check.
        if (mine) {
            if (neverVisited()) return NOT_LOGGED
            Browser.open("https://plus.gov.kr/portal/benefitV2/myBenefit")
            Thread.sleep(2000)
            val url = Browser.currentUrl()
            val text = Browser.evalJs(TEXT_JS)
            if (Gov24.isLoginPage(url, text)) return NOT_LOGGED
            return benefitAnswer("나에게 맞는 혜택", text)
        }
        Browser.open("https://plus.gov.kr/portal/benefitV2/benefitTotalSrvcList")
        // A blank query reads the list page at once with no wait. With a query, the search script
        // runs between a 1.2 s and a 3.5 s wait, and its result is only logged.
        if (q.isNotBlank()) {
            Thread.sleep(1200)        // 목록 로딩 대기 — 화면을 바로 읽지 않는다
            val r = Browser.evalJs(Gov24.benefitSearchJs(q))
            Log.i("KB", "gov24 benefit search $q => $r")
            Thread.sleep(3500)        // 결과 로딩 대기 — 화면을 바로 읽지 않는다
        }
        return benefitAnswer(if (q.isBlank()) "정부 혜택" else "'$q' 정부 혜택",
            Browser.evalJs(TEXT_JS))
    }

    /**
     * Page text is cut to 4800 characters, below the 5000-character cap already applied by
     * TEXT_JS.
     */
    private fun benefitAnswer(title: String, text: String) =
        "보조금24(정부24 혜택알리미) $title 화면을 읽었음. 결과에서 혜택 3~5개를 골라 " +
            "show_info 카드(icon 🎁, title '$title', rows: icon·label=혜택 이름·value=지원 내용 한 줄(금액·대상), " +
            "note=신청 기간이나 '신청은 정부24에서 직접', url=https://plus.gov.kr/portal/benefitV2/benefitTotalSrvcList)로 " +
            "정리. 본문에 없는 혜택은 지어내지 않는다. 검색 결과가 안 보이면 browser_read 를 한 번 더.\n" +
            text.take(4800)

    private companion object {
        // Shared reply for every login gate; its text tells the agent to say one short line and
        // stop.
        const val NOT_LOGGED = "정부24 로그인이 안 되어 있어요 → 더 열지 않았음. " +
            "사용자에게 '정부24 로그인이 안 되어 있어요. 🔗 연결에서 정부24에 로그인해 주세요" +
            "(간편인증·공동인증서는 직접)'라고만 짧게 말하고 멈출 것(다른 사이트로 대신 찾지 말 것)"

        /** 화면 본문 글자를 빈 줄을 줄여 5000자까지 읽는 스크립트 */
        const val TEXT_JS = "(document.querySelector('main')||document.body).innerText.replace(/\\n\\s*\\n+/g,'\\n').slice(0,5000)"
    }
}
