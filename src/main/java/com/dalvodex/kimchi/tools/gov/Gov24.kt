/*
 * Keeps a fixed catalog of Gov24 civil-service requests, maps free-form Korean text to one entry,
 * and builds the URLs and page scripts used to drive the site. match() normalizes the text with
 * norm() and picks the entry with the longest contained keyword, while subKind() reads 등본/초본 from
 * the raw text. GUIDE_JS returns a JSON string with title, fields, docs and apply, which is the
 * shape guideCard() parses into an info card, using docsSummary() and clean() along the way.
 * isLoginPage() classifies a page from its URL and body text. The object holds only immutable
 * lists and constants, so no call order is required.
 */
package com.dalvodex.kimchi.tools.gov

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/** 정부24 자동화: 민원 카탈로그·매칭·가이드 추출·URL 빌더. */
object Gov24 {

    const val BENEFIT_ALL = "https://plus.gov.kr/portal/benefitV2/benefitTotalSrvcList"
    const val BENEFIT_EASY = "https://plus.gov.kr/portal/benefitV2/benefitEasyFind"
    const val BENEFIT_MY = "https://plus.gov.kr/portal/benefitV2/myBenefit"

    /** 본문(main 또는 body) 텍스트를 빈 줄을 줄여 최대 5000자까지 반환하는 스크립트. */
    const val BODY_JS = "(document.querySelector('main')||document.body).innerText.replace(/\\n\\s*\\n+/g,'\\n').slice(0,5000)"
    const val HOME = "https://plus.gov.kr/"
    const val LOGIN = "https://plus.gov.kr/login/"
    const val MY_APPLY = "https://plus.gov.kr/mypage/mbrAplySrvcList"
    const val MY_DOCS = "https://plus.gov.kr/mypage/elPrdoc"

    /**
     * The two entries with a null code (health_ins, passport) carry search text and an alt URL
     * instead; keys are compared against norm() output, so they only match as lowercase Hangul or
     * digits with no spaces.
     */
    data class Minwon(
        val id: String, val name: String, val code: String?,
        val keys: List<String>, val icon: String = "📄", val note: String = "",
        val search: String = "", val alt: String = "",
    )

    /**
     * List order matters: match() keeps the earlier entry when two keys tie on length, and its
     * resident_copy fallback takes the first qualifying entry in this order.
     */
    val ALL = listOf(
        Minwon("resident_copy", "주민등록표 등본(초본) 발급", "13100000015",
            listOf("주민등록등본", "주민등록초본", "주민등록표", "등본", "초본", "등초본"), "🏠",
            "인터넷 발급은 무료, 본인·세대원만"),
        Minwon("move_in", "전입신고", "13100000016",
            listOf("전입신고", "전입", "이사신고", "주소이전", "주소변경", "주소옮", "이사했"), "🚚",
            "이사한 날부터 14일 안에"),
        Minwon("family", "가족관계증명서(가족관계등록부 증명서) 발급", "97400000004",
            listOf("가족관계증명", "가족관계", "기본증명", "혼인관계증명", "입양관계증명", "친양자입양관계"), "👨‍👩‍👧",
            "대법원 전자가족관계등록시스템으로 이어질 수 있음"),
        Minwon("health_ins", "건강보험 자격득실확인서 발급", null,
            listOf("건강보험자격득실", "자격득실", "건강보험자격", "건강보험득실", "건보자격"), "🏥",
            "국민건강보험공단 발급", "건강보험 자격득실확인서", "https://www.nhis.or.kr/"),
        Minwon("income", "소득금액증명 발급", "12100000021",
            listOf("소득금액증명", "소득증명", "소득금액", "소득확인"), "💵", "홈택스 발급과 같음"),
        Minwon("local_tax", "지방세 납세증명서 발급", "13100000056",
            listOf("지방세납세증명", "지방세완납", "지방세납세", "지방세증명"), "🏛️"),
        Minwon("national_tax", "국세 납세증명서 발급", "12100000011",
            listOf("국세납세증명", "국세완납", "납세증명", "완납증명"), "🧾"),
        Minwon("tax_paid", "국세 납부내역증명 발급", "12100000018",
            listOf("납부내역증명", "국세납부내역", "세금납부내역"), "🧾"),
        Minwon("biz_reg", "사업자등록증명 발급", "12100000016",
            listOf("사업자등록증명", "사업자등록증", "사업자증명"), "🏢"),
        Minwon("seal", "인감증명서 발급", "13100000025",
            listOf("인감증명", "인감"), "🔏",
            "인터넷 발급 불가(주민센터 방문). 대신 전자본인서명확인서 가능"),
        Minwon("building", "건축물대장 등본(초본) 발급(열람)", "15000000098",
            listOf("건축물대장", "건물대장", "집대장"), "🏢"),
        Minwon("land", "토지(임야)대장 등본 발급(열람)", "13100000026",
            listOf("토지대장", "임야대장", "땅대장"), "🗺️"),
        Minwon("driving_record", "운전경력증명서 발급", "13200000049",
            listOf("운전경력증명", "운전경력"), "🚗"),
        Minwon("license_renew", "운전면허증 갱신 신청", "13200000030",
            listOf("운전면허갱신", "면허갱신", "적성검사", "면허증갱신"), "🪪"),
        Minwon("license_reissue", "운전면허증 재발급 신청", "13200000029",
            listOf("운전면허재발급", "면허증재발급", "면허재발급", "면허증분실"), "🪪"),
        Minwon("military", "병적증명서 발급", "13000000016",
            listOf("병적증명", "군대증명", "병역증명", "군복무확인"), "🎖️"),
        Minwon("id_reissue", "주민등록증 재발급 신청", "13100000018",
            listOf("주민등록증재발급", "주민증재발급", "신분증재발급", "주민등록증분실", "주민증분실"), "🪪"),
        Minwon("passport", "여권 재발급 안내", null,
            listOf("여권재발급", "여권갱신", "여권만료", "여권신청", "여권발급", "여권"), "🛂",
            "기존 여권이 있으면 정부24에서 온라인 재발급 신청 가능(사진 규격 확인), 찾기는 신청한 기관 방문",
            "여권 재발급", "https://www.passport.go.kr/"),
        Minwon("basic_pension", "기초연금 지급 신청", "13520000048",
            listOf("기초연금"), "👵"),
    )

    /**
     * Every id here exists in ALL, so byId() resolves each of them to an entry.
     */
    val SHORTCUTS = listOf("resident_copy", "family", "health_ins", "income","local_tax","move_in", "passport", "building")

    /** 민원 안내 페이지에서 제목·항목(fields)·구비서류(docs)·신청 링크를 뽑아 JSON 문자열로 반환하는 스크립트. */
    val GUIDE_JS = "(function(){\n" +
        "  var o={url:location.href,title:'',fields:{},docs:[],apply:''};\n" +
        "  var h=document.querySelector('.wrap_col h2, #container h2, h2'); if(h) o.title=h.innerText.trim();\n" +
        "  document.querySelectorAll('.info_svc_list li').forEach(function(li){\n" +
        "    var t=li.querySelector('.tit'); if(!t) return;\n" +
        "    var xs=li.querySelectorAll('.txt'); var v=[]; xs.forEach(function(x){ var s=x.innerText.trim(); if(s) v.push(s); });\n" +
        "    o.fields[t.innerText.replace(/\\s+/g,'')]=v.join(' / ');\n" +
        "  });\n" +
        "  var start=document.getElementById('RequiredDoc');\n" +
        "  if(start){\n" +
        "    var w=document.createTreeWalker(document.body,NodeFilter.SHOW_ELEMENT,null), on=false, n=0;\n" +
        "    while(w.nextNode() && n<40){\n" +
        "      var e=w.currentNode;\n" +
        "      if(e===start){ on=true; continue; }\n" +
        "      if(!on) continue;\n" +
        "      if(e.tagName==='H4' || e.tagName==='H3') break;\n" +
        "      if((e.tagName==='LI' && !e.querySelector('li')) || (e.tagName==='P' && e.className.indexOf('tit_dep_4')>=0)){\n" +
        "        var s=e.innerText.replace(/\\s+/g,' ').trim(); if(s){ o.docs.push(s.slice(0,200)); n++; }\n" +
        "      }\n" +
        "    }\n" +
        "  }\n" +
        "  var a=document.querySelector('#applyBtn a, .mw_btn_box a'); if(a) o.apply=a.getAttribute('href')||'';\n" +
        "  return JSON.stringify(o);\n" +
        "})()"

    /**
     * Linear scan that returns null for an unknown id.
     */
    fun byId(id: String) = ALL.firstOrNull { it.id == id }

    /**
     * Inserts code as-is with no URL encoding; the catalog codes are digit strings.
     */
    fun guideUrl(code: String) = "https://www.gov.kr/mw/AA020InfoCappView.do?CappBizCD=$code"

    /**
     * Trims first, then form-encodes as UTF-8, so "여권 재발급" is sent with the space as '+'.
     */
    fun searchUrl(q: String) = "https://plus.gov.kr/search/?srhQuery=" + URLEncoder.encode(q.trim(), "UTF-8")

    /**
     * Returns the same address as BENEFIT_ALL.
     */
    fun benefitSearchUrl() = "https://plus.gov.kr/portal/benefitV2/benefitTotalSrvcList"

    /**
     * 전체 서비스 목록 페이지의 검색 입력칸에 [q]를 넣고 검색 버튼을 누르거나 Enter를 보냄.
     * 결과: 버튼을 눌렀으면 'clicked', Enter를 보냈으면 'enter', 입력칸이 없으면 'no-input'.
     */
    fun benefitSearchJs(q: String) = """
        (function(){
          var q=${JSONObject.quote(q)};
          var ins=[].slice.call(document.querySelectorAll('input[type=text],input[type=search],input:not([type])')).filter(function(i){var r=i.getBoundingClientRect();return r.width>40&&r.height>10;});
          var i=ins.filter(function(x){return /검색|혜택|서비스/.test((x.placeholder||'')+(x.title||'')+(x.getAttribute('aria-label')||''));})[0]||ins[0];
          if(!i) return 'no-input';
          var set=Object.getOwnPropertyDescriptor(HTMLInputElement.prototype,'value').set; set.call(i,q);
          i.dispatchEvent(new Event('input',{bubbles:true})); i.dispatchEvent(new Event('change',{bubbles:true}));
          var box=i.closest('form,div,fieldset')||document;
          var b=[].slice.call((box.parentElement||document).querySelectorAll('button,a,[role=button]')).filter(function(x){return /검색|search/i.test((x.innerText||'')+(x.title||'')+(x.getAttribute('aria-label')||'')+(x.className||''));})[0];
          if(b){ b.click(); return 'clicked'; }
          i.dispatchEvent(new KeyboardEvent('keydown',{key:'Enter',keyCode:13,bubbles:true})); i.dispatchEvent(new KeyboardEvent('keyup',{key:'Enter',keyCode:13,bubbles:true}));
          return 'enter';
        })()
    """.trimIndent()

    /**
     * Strips request phrasing so keywords line up, e.g. "주민등록등본 떼줘" becomes "주민등록등본".
     */
    fun norm(s: String): String {
        var s1 = s.lowercase()
        // "어떻게\s*해" comes before plain "어떻게" so the longer phrase is consumed; the inserted spaces
        // are removed in the next step anyway.
        s1 = Regex("떼\\s*(줘|주세요|어\\s*줘|어\\s*주세요|고\\s*싶어|려고)|뽑아\\s*(줘|주세요)|발급\\s*(해줘|받고|받을|받아)|신청\\s*(해줘|하고|할래)|어떻게\\s*해|어떻게|방법|알려\\s*줘|좀|정부\\s*24시?|정부이십사")
            .replace(s1, " ")
        // Keeps only digits, a–z and precomposed Hangul syllables, so spaces, punctuation, emoji
        // and lone jamo such as ㅋ all disappear.
        return s1.replace(Regex("[^0-9a-z가-힣]"), "")
    }

    fun match(text: String): Minwon? {
        val t = norm(text)
        // Text made only of filler, such as "좀 알려줘", normalizes to "" and matches nothing.
        if (t.isBlank()) return null
        var best: Minwon? = null; var bestLen = 0
        for (m in ALL) for (k in m.keys) {
            val kk = k.replace(" ", "")
            // The strict > lets the first key found win on ties; "가족관계증명서 떼줘" hits both "가족관계증명"
            // (6) and "가족관계" (4), and the 6-character key decides.
            if (t.contains(kk) && kk.length > bestLen) { bestLen = kk.length; best = m }
        }
        // 건축물대장/토지대장 문구는 '등본'도 포함할 수 있음 → 더 구체적인 건물·토지 키워드 도출.
        if (best?.id == "resident_copy" && Regex("건축물|건물|토지|임야|법인|등기").containsMatchIn(t)) {
            // Switches only if some other entry has a key contained in the text; otherwise best
            // stays resident_copy.
            ALL.firstOrNull { it.id != "resident_copy" && it.keys.any { k -> t.contains(k) } }?.let { best = it }
        }
        // Null when no key of any entry occurs in the normalized text.
        return best
    }

    /**
     * Checks the raw text, and 초본 is tested first, so text naming both returns "초본"; neither gives
     * "".
     */
    fun subKind(text: String): String = when {
        text.contains("초본") -> "초본"
        text.contains("등본") -> "등본"
        else -> ""
    }

    /** guide.json 텍스트 → 화면용 info-card(핵심 6줄 + url/url_label + 바로가기). */
    fun guideCard(raw: String, m: Minwon?, kind: String = ""): JSONObject? {
        // Malformed JSON yields null rather than an exception.
        val g = try { JSONObject(raw) } catch (_: Throwable) { return null }
        val f = g.optJSONObject("fields") ?: JSONObject()
        // A page that yielded neither fields nor a title is treated as not being a guide page.
        if (f.length() == 0 && g.optString("title").isBlank()) return null
        // A missing docs array becomes an empty list.
        val docs = g.optJSONArray("docs")?.let { arr -> (0 until arr.length()).map { arr.optString(it) } } ?: emptyList()

        val rows = JSONArray()
        // Blank values add no row and long values are cut to 160 characters, so the card lists
        // only data that is present, in a fixed order.
        fun add(icon: String, label: String, raw: String) {
            if (raw.isBlank()) return
            rows.put(JSONObject().put("icon", icon).put("label", label).put("value", raw.take(160)))
        }
        // Each label falls back to the Korean literal when ToolText.tn gives null.
        add("📝", ToolText.tn(R.string.t_gov_apply) ?: "신청 방법", f.optFirstText("신청방법"))
        add("💰", ToolText.tn(R.string.t_gov_fee) ?: "수수료", f.optFirstText("수수료"))
        add("⏱️", ToolText.tn(R.string.t_gov_time) ?: "처리 기간", f.optFirstText("처리기간"))
        add("👤", ToolText.tn(R.string.t_gov_who) ?: "신청 자격", f.optFirstText("신청자격"))
        // Prefers the scraped document list; if that summary is blank, it uses the 구비서류 field,
        // where "(하단 참조)" reduces to "" and the row is skipped.
        add("📄", ToolText.tn(R.string.t_gov_docs) ?: "필요 서류", docsSummary(docs.map(::clean).filter { it.isNotBlank() })
            .ifBlank { f.optFirstText("구비서류").replace("하단 참조", "").trim('(', ')', ' ') })
        // Drops parenthesized legal references, e.g. "등본(주민등록법 시행규칙 별지 서식)" becomes "등본".
        add("🧾", ToolText.tn(R.string.t_gov_get) ?: "받는 서류", f.optFirstText("발급서류").replace(Regex("""\s*\([^)]*(법|규칙|서식)[^)]*\)"""), ""))
        // Added only when a sub-kind was passed in, such as the result of subKind().
        if (kind.isNotBlank()) add("☑️",
            ToolText.tn(R.string.t_gov_pick) ?: "고를 것",
            ToolText.tn(R.string.t_gov_pick_v, kind) ?: "신청 화면에서 '$kind' 선택")

        // The title falls back from the page title to the catalog name, then to the localized
        // string, then to the literal.
        val title = clean(g.optString("title")).ifBlank { m?.name ?: ToolText.tn(R.string.t_gov_minwon) ?: "정부24 민원" }
        var url = g.optString("apply"); if (url.startsWith("/")) url = "https://www.gov.kr$url"
        val out = JSONObject().put("type", "info").put("icon", m?.icon ?: "🏛️").put("title", title)
            .put("subtitle", ToolText.tn(R.string.t_gov_sub) ?: "정부24 민원 안내")
            .put("rows", rows)
            .put("note", listOf(m?.note ?: "",
                ToolText.tn(R.string.t_gov_note) ?: "로그인(간편인증·공동인증서)만 직접 하시면 신청 화면까지 이어서 해 드려요").filter { it.isNotBlank() }.joinToString(" · "))
        // The button label says issue when the title contains 발급 and apply otherwise.
        if (url.startsWith("https://"))
            out.put("url", url).put("url_label", if (title.contains("발급")) ToolText.tn(R.string.t_gov_issue) ?: "정부24에서 발급하기" else ToolText.tn(R.string.t_gov_apply_btn) ?: "정부24에서 신청하기")
        // guide holds the page address the script read from location.href.
        return out.put("guide", g.optString("url"))
    }
    /**
     * Returns the first non-blank value among keys, with whitespace collapsed, or "" when none is
     * found.
     */
    private fun JSONObject.optFirstText(vararg keys: String) = keys.firstNotNullOfOrNull { k -> optString(k).takeIf { it.isNotBlank() }?.let(::clean) } ?: ""

    /** 구비서류 원문 → "경우: 서류, 서류 / 경우: 서류" 형태의 요약(최대 3묶음, 160자). */
    fun docsSummary(lines: List<String>): String {
        if (lines.isEmpty()) return ""
        // parts holds finished groups, cur is the current case label, buf holds its items, and
        // skip mutes lines that follow a ※ note.
        val parts = mutableListOf<String>(); var cur = ""; var buf = mutableListOf<String>(); var skip = false
        // Emits "label: a, b", or just "a, b" when there is no label, then empties buf; cur
        // persists until the next label.
        fun flush() { if (buf.isNotEmpty()) parts += (if (cur.isNotBlank()) "$cur: " else "") + buf.joinToString(", "); buf = mutableListOf() }
        for (line in lines) {
            // A ※ note starts a muted block that lasts until the next case label.
            if (line.startsWith("※")) { flush(); skip = true; continue }                 // 서식제목 밑 부가설명 블록
            // A line counts as a label if it starts with "n." or contains 경우 and is shorter than
            // 80 characters; "1. 본인이 신청하는 경우" becomes the label "본인".
            if (Regex("^\\d+\\.|경우").containsMatchIn(line) && line.length < 80) {      // 경우 라벨
                flush(); skip = false
                cur = line.replace(Regex("^\\d+\\.\\s*"), "").replace("이 신청하는 경우", "")
                    .replace("가 신청하는 경우", "").replace("신청하는 경우", "").trim()
                continue
            }
            // Lines starting with 「 are skipped.
            if (skip || line.startsWith("「")) continue
            // Keeps at most three items per group, each cut before " (" or "(다음", stripped of
            // parentheses and trimmed to 30 characters; further items are dropped.
            if (buf.size < 3) buf += line.substringBefore(" (").substringBefore("(다음")
                .replace(Regex("\\([^)]*\\)"), "").replace(Regex("\\s+"), " ").trim().take(30)
        }
        // Flushes the last group, which no later label would otherwise close.
        flush()
        // At most three groups, joined with " / " and capped at 160 characters.
        return parts.filter { it.isNotBlank() }.take(3).joinToString(" / ").take(160)
    }
    /**
     * Collapses runs of whitespace, including newlines, into single spaces.
     */
    fun clean(s: String) = s.replace(Regex("\\s+"), " ").trim()

    /** 주소나 본문으로 보아 로그인 화면인지 판정. */
    fun isLoginPage(url: String, body: String = ""): Boolean =
        url.contains(Regex("/login(/|\\?|$)|AA060UserLogin|nidlogin", RegexOption.IGNORE_CASE)) ||
        (body.length < 4000 && (body.contains(Regex("간편인증|공동인증서|금융인증서"))
            && body.contains("로그인") && !body.contains("로그아웃")))
}
