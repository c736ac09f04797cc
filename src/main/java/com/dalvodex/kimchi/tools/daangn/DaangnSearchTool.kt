/*
 * Implements an agent tool that searches a second-hand marketplace by item name and returns the
 * listings and price statistics it scrapes. The schema declares a single required "query" string.
 * run opens the search page in the shared Browser, scrolls down, waits briefly and then runs an
 * extraction script, returning that script's JSON string unchanged. The order of these steps
 * matters, because the extra listings appear only after scrolling and the wait lets them render.
 */
package com.dalvodex.kimchi.tools.daangn

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject
import java.net.URLEncoder

// 당근 중고 검색 도구: 웹뷰로 당근 검색 페이지를 열고 글 목록과 시세를 JSON 으로 돌려준다
class DaangnSearchTool : AgentTool {
    override val name = "daangn_search"

    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "당근 중고 검색: 물건 이름으로 당근 웹 검색을 열어 글(제목·가격·동네·시간·예약중/거래완료)과 시세(최저·중간·최고가)를 JSON 으로. " +
        "결과는 show_products(source='당근 · 동네')와 show_info(시세)로. 채팅·글 올리기는 하지 않는다(당근 앱으로 안내)",
        JSONObject().put("query", ToolKit.s("물건 이름(예: 아이패드 10세대)")), listOf("query")
    )

    /**
     * The query is cut to 20 characters for the caption, and a missing query gives an empty
     * caption tail.
     */
    override fun label(a: JSONObject): String = "🥕 ${ToolText.t(R.string.t_lb_022)} · ${a.optString("query").take(20)}"

    // 검색 페이지 열기 → 스크롤로 추가 글 로딩 → 글 카드 추출
    override fun run(env: ToolEnv, a: JSONObject): String {
        // The query is encoded as UTF-8 so that spaces and Korean text survive in the q parameter.
        val url = "https://www.daangn.com/kr/search/buy-sell/?q=" +
            java.net.URLEncoder.encode(a.optString("query"), "UTF-8")
        Browser.open(url)
        // Scrolling two viewport heights makes the page load more listing cards before extraction.
        Browser.evalJs("(function(){window.scrollBy(0, window.innerHeight*2);return 'ok'})()")
        // The fixed 800 ms pause blocks the calling thread.
        Thread.sleep(800)
        // The median is the sorted price at index floor(n/2). For example, prices [3000, 5000,
        // 9000, 12000] give 9000. Free listings get price 0, and repeated hrefs are skipped.
        return Browser.evalJs(DAANGN_JS)
    }

    // 글 카드(최대 20개)와 1천원 이상 가격으로 계산한 시세를 JSON 문자열로 돌려주는 스크립트
    private val DAANGN_JS = """
(function(){
  var txt=function(e){return e?(e.innerText||e.textContent||'').replace(/\s+/g,' ').trim():''};
  var ST=/^(예약중|거래완료|판매완료|나눔완료)$/;
  var out=[], seen={}, prices=[];
  document.querySelectorAll('a[href*="/buy-sell/"]').forEach(function(a){
    if(out.length>=20) return; var href=a.href; if(seen[href]||/search|\?/.test(a.getAttribute('href')||'')) return;
    var spans=[].map.call(a.querySelectorAll('span'),function(s){return txt(s)}).filter(function(x){return x&&x.length<120});
    var priceS=spans.find(function(x){return /^[\d,]+원$|^나눔$/.test(x)}); if(!priceS) return;
    var where=spans.find(function(x){return / · /.test(x)})||'';
    var status=spans.find(function(x){return ST.test(x)})||'';
    var title=spans.filter(function(x){return x!==priceS&&x!==where&&!ST.test(x)&&!/원$/.test(x)}).sort(function(p,q){return q.length-p.length})[0]||'';
    var price=/나눔/.test(priceS)?0:parseInt(priceS.replace(/[^\d]/g,''));
    var wp=where.split(' · ');
    var img=a.querySelector('img'); seen[href]=1;
    if(price>=1000) prices.push(price);
    out.push({id:out.length+1,title:title.slice(0,80),price:price,region:wp[0]||'',time:wp.slice(1).join(' · '),status:status,
      image:img?(img.currentSrc||img.src):'',url:href});
  });
  prices.sort(function(x,y){return x-y});
  return JSON.stringify({site:location.hostname,count:out.length,price_low:prices[0]||0,price_median:prices.length?prices[Math.floor(prices.length/2)]:0,
    price_high:prices[prices.length-1]||0,note:'1천원 미만 가격은 시세 계산에서 뺌',items:out});
})()
""".trimIndent()
}
