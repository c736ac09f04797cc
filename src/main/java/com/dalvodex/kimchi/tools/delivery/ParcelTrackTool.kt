/*
 * Tracks a parcel from a carrier name and a waybill number. run cleans and checks the number,
 * urlFor picks either a carrier's tracking page or a Naver search, and Browser.open loads that
 * URL. For a search page, the first 3000 characters of page text go back to the agent with a hint
 * to call show_deliveries. For a carrier page, the tool waits 800 ms, runs TRACK_JS in the browser
 * and returns its JSON string as is. No state is kept between calls.
 */
package com.dalvodex.kimchi.tools.delivery

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject
import java.net.URLEncoder

/**
 * 택배 조회: 택배사·운송장 번호로 그 택배사 공식 조회 화면을 열고
 * 배송 단계(시각·위치·상태)를 읽는다.
 * CJ대한통운·우체국·롯데·로젠은 공식 조회 주소로, 그 밖은 네이버 검색으로 연다.
 */
class ParcelTrackTool : AgentTool {
    override val name = "parcel_track"
    override fun schema() = ToolKit.fn(name,
        "택배 조회: 택배사와 운송장 번호로 공식 조회 화면을 열어 배송 단계(시각·위치·상태)와 지금 상태를 JSON 으로. " +
        "택배사: CJ대한통운·우체국·롯데·로젠은 공식 화면, 한진·그 밖은 네이버 검색으로·" +
        "쿠팡(쿠팡은 주문목록 delivery_orders 로). 결과는 show_deliveries 카드로(status=지금 상태, arrive=마지막 단계 시각·위치, track=조회 주소)",
        JSONObject().put("carrier", ToolKit.s("택배사 이름(모르면 빈칸)"))
            .put("number", ToolKit.s("운송장 번호(숫자만)")),
        listOf("number"))

    /**
     * The label shows the carrier as given and only the last four characters of the raw number, so
     * "123456789012" shows as "9012". optString yields empty strings for missing keys.
     */
    override fun label(a: JSONObject) =
        "📦 ${ToolText.t(R.string.t_lb_124)} · ${a.optString("carrier")} ${a.optString("number").takeLast(4)}"

    /** 택배사 이름 → 조회 URL. CJ·우체국·롯데·로젠은 번호를 넣은 공식 조회 주소,
     *  그 밖은 네이버 검색 주소. */
    fun urlFor(carrier: String, n: String): String {
        // Branches are tested top to bottom and the first match wins, so "CJ 롯데" resolves to the
        // CJ page; only the first pattern ignores case. An empty or unknown carrier falls through
        // to a search URL whose query is trimmed first, so carrier "" with n "12345678" gives the
        // encoded query "운송장 12345678".
        return when {
            Regex("CJ|대한통운|씨제이", RegexOption.IGNORE_CASE).containsMatchIn(carrier) ->
                "https://trace.cjlogistics.com/next/tracking.html?wblNo=$n"
            Regex("우체국|epost|우편").containsMatchIn(carrier) ->
                "https://service.epost.go.kr/trace.RetrieveDomRigiTraceList.comm?sid1=$n&displayHeader=N"
            Regex("롯데").containsMatchIn(carrier) ->
                "https://www.lotteglogis.com/mobile/reservation/tracking/linkView?InvNo=$n"
            Regex("로젠").containsMatchIn(carrier) ->
                "https://www.ilogen.com/m/personal/trace/$n"
            else -> "https://m.search.naver.com/search.naver?query=" +
                    URLEncoder.encode(("$carrier 운송장 $n").trim(), "UTF-8")
        }
    }

    override fun run(env: ToolEnv, a: JSONObject): String {
        // Every character other than an ASCII letter or digit is removed before the length check.
        // For example, "6123-4567-890" becomes "61234567890" (11 characters) and passes, while
        // "1234-567" becomes 7 characters and is rejected on the next line.
        val n = a.optString("number").replace(Regex("[^0-9A-Za-z]"), "")
        if (n.length < 8) return "운송장 번호가 너무 짧음(8자리 이상)"
        val carrier = a.optString("carrier")
        val url = urlFor(carrier, n)
        val page = Browser.open(url)                 // 조회 화면을 연다
        // Only the fallback branch of urlFor produces a URL containing this host, so this test
        // separates search results from carrier pages; page is used only in this branch.
        if ("search.naver.com" in url) {
            // 네이버 검색: 열린 화면 글자(앞 3000자)를 그대로 넘긴다
            return "택배사를 몰라 네이버 검색으로 열었음. 화면 글자에서 택배사·상태를 찾아 " +
                    "show_deliveries 로:\n${page.take(3000)}"
        }
        // 공식 조회 화면: 잠시 로딩을 기다린 뒤 배송 단계를 DOM 에서 읽는다.
        Thread.sleep(800)
        // TRACK_JS turns each table row with at least two td cells and a date or time into a step.
        // When no table yields a step, it falls back to li elements of 9 to 199 characters that
        // hold both a time and a status word. The current state comes from the last step, unless
        // the first step has a later "when" by string comparison, which covers pages that list the
        // newest entry first. The returned JSON keeps at most the last 15 steps, and not_found is
        // true only when no step was found and the body contains a not-found phrase.
        return Browser.evalJs(TRACK_JS)
    }

    // 조회 화면 DOM 에서 배송 단계를 읽는 JS.
    // 표(td)에서, 없으면 목록(li)에서 시각이 있는 줄을 한 단계로 보고 결과를 JSON 문자열로 돌려준다.
    private val TRACK_JS = """(function(){
  var txt=function(e){return e?(e.innerText||e.textContent||'').replace(/\s+/g,' ').trim():''};
  var TIME=/\d{4}[.\-\/]\s?\d{1,2}[.\-\/]\s?\d{1,2}|\d{1,2}[.\-\/]\d{1,2}\s+\d{1,2}:\d{2}|\d{1,2}:\d{2}/;
  var ST=/배송\s*완료|배달\s*완료|배송\s*출발|배달\s*준비|배송\s*중|간선\s*상차|간선\s*하차|터미널\s*입고|집하|접수|인수|발송|도착|상품\s*이동|출고|미배달/;
  var steps=[];
  document.querySelectorAll('table').forEach(function(tb){
    var heads=[].map.call(tb.querySelectorAll('thead th, tr:first-child th'),txt);
    tb.querySelectorAll('tbody tr, tr').forEach(function(tr){
      var cells=[].map.call(tr.querySelectorAll('td'),txt); if(cells.length<2) return;
      var t=cells.join(' | '); if(!TIME.test(t)) return;
      var row={}; heads.forEach(function(h,i){ if(cells[i]!==undefined && h) row[h]=cells[i] });
      var when=cells.filter(function(c){return TIME.test(c)}).join(' ');
      var status=(cells.find(function(c){return ST.test(c)&&c.length<40})||'');
      var place=(cells.find(function(c){return c!==status&&!TIME.test(c)&&/[가-힣]/.test(c)&&c.length<30})||'');
      steps.push({when:when.slice(0,30),status:status.slice(0,40),place:place,detail:t.slice(0,140)});
    });
  });
  if(!steps.length){
    document.querySelectorAll('li').forEach(function(li){ var t=txt(li); if(t.length>8&&t.length<200&&TIME.test(t)&&ST.test(t)) steps.push({when:(t.match(TIME)||[''])[0],status:(t.match(ST)||[''])[0],place:'',detail:t.slice(0,140)}) });
  }
  var body=txt(document.body);
  var none=/찾지 못했|조회된? 결과가 없|정보가 없|존재하지 않|확인되지 않|발송 준비중|잘못된/.test(body);
  var last=steps.length?steps[steps.length-1]:null, first=steps[0];
  /* 최신 줄이 위에 오는 화면도 있다: 날짜가 더 늦은 쪽을 지금 상태로 */
  if(first&&last&&first.when>last.when) last=first;
  return JSON.stringify({site:location.hostname,url:location.href,count:steps.length,now:last?last.status||last.detail:'',
    done:last?/완료/.test(last.status):false,not_found:!steps.length&&none,
    message:!steps.length?(body.match(/[^.。]{0,40}(찾지 못했|결과가 없|발송 준비중)[^.。]{0,30}/)||[''])[0]:'',steps:steps.slice(-15)});
})()""".trimIndent()
}
