/*
 * Finds places for a search query by reading map and search result pages in a browser, and returns
 * them as a JSON string. run chooses between two paths. The fast path applies when the query is
 * non-empty, sources is not kakao and need_mobile is not set: Naver and Google are read through
 * Browser.side on two worker threads while Kakao Map is read on the calling thread, then merge
 * pairs the entries by name and realOnly narrows pharmacy searches. In every other case, and
 * whenever the fast path yields nothing, the tool falls through to Kakao Map in the main window,
 * where readPlaces evaluates PLACES_JS. Both paths store the final list in env.places and
 * env.placeResults.
 */
package com.dalvodex.kimchi.tools.map

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * Agent tool registered under map_places; its schema lets the model limit the sites searched and
 * ask for shops with textable phone numbers.
 */
class MapPlacesTool : AgentTool {

    override val name = "map_places"

    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "장소 목록 뽑기: query(예: '강남역 약국', '역삼동 주유소', '분당 일요일 문 연 병원')로 **카카오맵·네이버·구글 세 곳을 함께 찾아 합친다**" +
            "(sources 로 줄일 수 있음: all|kakao|naver|google, 기본 all). 맛집·카페·술집·가게 추천은 반드시 all. 결과의 sources=어디에 나왔는지, extra=곳별 별점(구글·카카오). 세 곳에 다 나오고 리뷰가 많은 곳을 먼저 추천한다. " +
            "급한 조회(약국·병원·주유소)는 sources=kakao 로 빠르게. 카카오맵 검색을 열어 이름·주소·영업 상태·영업시간·별점·유가(주유소)·위도경도를 JSON 으로. " +
            "query 를 비우면 지금 열린 지도 화면에서. 결과는 show_places(목록) 또는 show_map(지도)로 보여 준다",
        JSONObject()
            .put("query", ToolKit.s("검색어: 동네/역 이름 + 찾는 것. 비우면 지금 화면"))
            .put("sources", ToolKit.s("all | kakao | naver | google (기본 all: 세 곳을 함께)"))
            .put("need_mobile", JSONObject().put("type", "integer")
                .put("description", "문자로 연락할 가게가 필요할 때: 문자 받는 번호(010·070·0507) 가게를 이만큼 찾을 때까지 목록을 더 넘긴다(최대 8쪽). 결과는 휴대폰 번호 가게만")),
        emptyList()
    )

    /**
     * The progress label is the localized title plus the query cut to 20 characters.
     */
    override fun label(a: JSONObject): String {
        val s = ToolText.t(R.string.t_lb_090)
        return "📍 $s · ${a.optString("query").take(20)}"
    }

    override fun run(env: ToolEnv, a: JSONObject): String {
        // Reset first, so a call that fails before storing results leaves an empty list rather
        // than the previous search's places.
        env.places = JSONArray()
        val q = a.optString("query").trim()
        // A missing or blank sources value means all. Any other value is compared literally, so an
        // unknown value starts no site on the fast path, leaves the merge empty, and ends up on
        // the Kakao Map path below.
        val src = a.optString("sources", "all").ifBlank { "all" }

        // ── 빠른 경로: 네이버·구글은 옆 창에서 동시에 읽고 카카오맵과 합친다 ──
        //   sources=kakao 나 need_mobile 이면 아래 카카오맵 경로로 간다.
        if (q.isNotEmpty() && src != "kakao" && a.optInt("need_mobile", 0) <= 0) {
            // Encoded once and reused for every site URL; URLEncoder turns spaces into '+'.
            val enc = URLEncoder.encode(q, "UTF-8")
            // The insertion order Kakao, Naver, Google is kept, and merge walks the map in that
            // order, so the earliest site supplies each copied field.
            val byPlace = linkedMapOf<String, JSONArray>()
            // 네이버는 공백을 + 대신 %20 으로 넘긴다.
            val naverUrl = "https://m.place.naver.com/place/list?query=" +
                enc.replace("+", "%20")
            // Requests Google's local results with Korean language and region parameters.
            val googleUrl = "https://www.google.com/search?q=$enc&tbm=lcl&hl=ko&gl=kr"
            // One thread per remote site; the Kakao read on the calling thread overlaps with both.
            val pool = Executors.newFixedThreadPool(2)
            // 네이버·구글은 두 스레드에서 Browser.side 로 동시에 읽는다.
            val fNaver = if (src == "all" || src == "naver") pool.submit<JSONArray> {
                parsePlaces(Browser.side(naverUrl, PLACES_JS) { hasPlaces(it) })
            } else null
            val fGoogle = if (src == "all" || src == "google") pool.submit<JSONArray> {
                parsePlaces(Browser.side(googleUrl, GOOGLE_JS) { hasPlaces(it) })
            } else null
            // shutdown only refuses new tasks; the tasks already submitted keep running and are
            // collected later through takeFuture.
            pool.shutdown()

            // Kakao is searched here only for sources=all, so sources=naver or sources=google skip
            // it entirely.
            if (src == "all") {
                Browser.status("📍 카카오맵 · 네이버 · 구글")
                // runCatching keeps a Kakao failure from stopping the Naver and Google steps. If
                // the side read throws, the key is never set and the count below reports 0.
                runCatching {
                    val kUrl = "https://m.map.kakao.com/actions/searchView?q=$enc"
                    byPlace["카카오"] = parsePlaces(Browser.side(kUrl, PLACES_JS) { hasPlaces(it) })
                    // 옆 창에서 못 읽으면 주 창에서 다시 연다.
                    if (byPlace["카카오"]!!.length() == 0) {
                        Browser.open(kUrl)
                        byPlace["카카오"] = parsePlaces(Browser.evalJs(PLACES_JS))
                    }
                }
                // onFound is optional and receives a short per-site count, for example '카카오맵 7곳'.
                env.onFound?.invoke("카카오맵 ${byPlace["카카오"]?.length() ?: 0}곳")
            }
            fNaver?.let {
                // An empty result, from a timeout, an exception or a page with no list, triggers a
                // retry in the main window, which replaces whatever page is shown there.
                byPlace["네이버"] = takeFuture(it)
                if (byPlace["네이버"]!!.length() == 0) runCatching {
                    Browser.open(naverUrl)
                    // Gives the Naver list 800 ms to render before PLACES_JS reads it; the Google
                    // retry below reads immediately.
                    Thread.sleep(800)
                    byPlace["네이버"] = parsePlaces(Browser.evalJs(PLACES_JS))
                }
                env.onFound?.invoke("네이버 ${byPlace["네이버"]?.length() ?: 0}곳")
            }
            fGoogle?.let {
                byPlace["구글"] = takeFuture(it)
                if (byPlace["구글"]!!.length() == 0) runCatching {
                    Browser.open(googleUrl)
                    byPlace["구글"] = parsePlaces(Browser.evalJs(GOOGLE_JS))
                }
                env.onFound?.invoke("구글 ${byPlace["구글"]?.length() ?: 0}곳")
            }

            // Filtering runs after merging, so realOnly sees hours and open fields contributed by
            // any site.
            val merged = realOnly(q, merge(byPlace))
            env.placeResults.remember(merged)
            env.places = merged
            // An empty merge does not return here. Control falls through to the Kakao Map path
            // below, which opens the same query in the main window. 'found' maps each site that
            // was tried to its raw count, for example {"카카오":5,"네이버":0,"구글":8}.
            if (merged.length() > 0) return JSONObject()
                .put("count", merged.length())
                .put("found", JSONObject(byPlace.mapValues { it.value.length() }))
                .put("note", "sources=이 곳이 나온 곳(많을수록 믿을 만함). extra=곳별 별점(리뷰 수). " +
                    "open=영업 상태(사이트 표시 그대로). lat/lng·phone 은 카카오맵 값. " +
                    "네이버 목록에는 별점이 없다. show_places 에는 고른 곳의 id 만 picks=[…] 로 넘길 것(값을 다시 쓰지 않는다 — 훨씬 빠르다)")
                .put("places", merged).toString()
        }

        // ── 느린 경로: 카카오맵 창에서 직접(필요한 만큼 더보기) ──
        if (q.isNotEmpty()) {
            // Navigation happens only for a non-empty query; an empty query reads whatever page is
            // already open.
            Browser.open("https://m.map.kakao.com/actions/searchView?q=" +
                URLEncoder.encode(q, "UTF-8"))
        }
        // 화면 두 개만큼 아래로 한 번 내린다.
        Browser.evalJs("(function(){window.scrollBy(0, window.innerHeight*2);return 'ok'})()")
        // Waits after scrolling so items loaded by the scroll are present before they are counted
        // or read.
        Thread.sleep(700)

        // 문자로 닿을 가게가 need_mobile 개 될 때까지 '장소 더보기'를 눌러 목록을 넓힌다(최대 8번).
        val needMobile = a.optInt("need_mobile", 0)
        // 'More' is clicked only on a Kakao Map page. Elsewhere need_mobile has no effect and the
        // unrestricted PLACES_JS runs.
        if (needMobile > 0 && Browser.currentUrl().contains("map.kakao.com")) {
            for (page in 0 until 8) {
                // Counts list items whose data-phone has the same prefixes that PLACES_JS marks
                // sms_ok; any reply that is not a number counts as 0. Example: with need_mobile=3
                // and 2 such items shown, the loop clicks once more, up to 8 clicks in all.
                val kept = Browser.evalJs("[].filter.call(document.querySelectorAll('#placeList li.search_item')," +
                    "function(li){return /^(01[016789]|070|050)/.test(li.getAttribute('data-phone')||'')}).length").toIntOrNull() ?: 0
                if (kept >= needMobile) break
                Browser.status("📍 " + ToolText.t(R.string.t_bs_shops, kept.toString(), needMobile.toString()))
                // Finds the first visible element whose text is the 'more places' label
                // (offsetParent is null for hidden ones) and clicks it. The reply 'no', meaning
                // nothing matched, ends the loop.
                if (Browser.evalJs("(function(){var m=[].find.call(document.querySelectorAll('a.link_more,a,button')," +
                        "function(e){return /장소\\s*더보기/.test((e.innerText||'').trim())&&e.offsetParent});" +
                        "if(!m)return 'no';m.click();return 'ok'})()") != "ok") break
                // Lets the extra items load before the next count.
                Thread.sleep(1600)
            }
            // Switching the MOBILE_ONLY placeholder to true makes PLACES_JS keep only textable
            // numbers, capped at 10 items instead of 15.
            return readPlaces(q, env, PLACES_JS.replace("/*MOBILE_ONLY*/false", "true"))
        }
        return readPlaces(q, env, PLACES_JS)
    }

    /** 약국을 찾을 때는 이름에 약국이 들어 있거나 영업 시간·상태가 달린 곳만 남긴다.
     *  다 걸러지면 원래 목록을 돌려준다. */
    private fun realOnly(query: String, list: JSONArray): JSONArray {
        // Only pharmacy queries are filtered, and the match ignores case. Example: for '강남역 약국'
        // with one place named '행복약국', one with hours and one with neither, the first two are
        // kept.
        if (!Regex("약국|pharmac|药店|藥局|薬局", RegexOption.IGNORE_CASE).containsMatchIn(query)) return list
        val kept = JSONArray()
        for (i in 0 until list.length()) {
            val p = list.optJSONObject(i) ?: continue
            if (p.optString("name").contains("약국") ||
                p.optString("hours").isNotBlank() || p.optString("open").isNotBlank())
                kept.put(p)
        }
        return if (kept.length() > 0) kept else list
    }

    companion object {
        /** 장소 이름 없이 '동네/역 근처 + 찾는 것을 지도로 보여 줘' 꼴인 단순 요청(한·일·영·중) */
        private val nearbyMapPatterns = listOf(
            Regex(
                """[가-힣0-9·-]{1,25}(?:역|동|구|시)\s*(?:근처|주변)(?:의|에\s*있는)?\s*(?:약국|병원|카페|식당|편의점|주차장)(?:을|를)?\s*지도(?:로|에서|에)\s*(?:보여|표시해)\s*(?:줘|주세요)?[.!?]?"""
            ),
            Regex(
                """[一-鿿ぁ-ヿ가-힣A-Za-z0-9・ー]{1,25}(?:駅|区|市)(?:の近くの|周辺の|付近の)(?:薬局|病院|カフェ|レストラン|コンビニ|駐車場)を地図(?:で|に)(?:見せて|表示して)(?:ください)?[。！!？?]?"""
            ),
            Regex(
                """(?:show|display) (?:me )?(?:pharmacies|hospitals|cafes|restaurants|parking lots) near [a-z0-9 -]{1,32} station on (?:a|the) map[.!?]?""",
                RegexOption.IGNORE_CASE
            ),
            Regex(
                """(?:在地[图圖]上)(?:给我|給我)?(?:显示|顯示)[一-鿿A-Za-z0-9·]{1,25}(?:站|区|區|市)附近的(?:药店|藥局|藥房|医院|醫院|咖啡店|餐厅|餐廳|便利店|停车场|停車場)[。！!？?]?"""
            )
        )

        /**
         * The whole trimmed request must match one pattern, so any extra word fails. For example,
         * '강남역 근처 약국 지도로 보여 줘' matches the Korean pattern.
         */
        fun isSimpleNearbyMap(request: String): Boolean =
            nearbyMapPatterns.any { it.matches(request.trim()) }

        /**
         * Keeps only ASCII digits, lowercase Latin letters and Hangul syllables, so 'Happy Cafe
         * 강남점!' becomes 'happycafe강남점'.
         */
        fun norm(n: String) = n.lowercase().replace(Regex("[^0-9a-z가-힣]"), "")
        fun same(a: String, b: String): Boolean {
            val x = norm(a); val y = norm(b)
            if (x.isEmpty() || y.isEmpty()) return false
            if (x == y) return true
            // Containment counts only when the shorter name has at least four characters. '행복약국'
            // pairs with '행복약국강남점', but a bare '약국' pairs with nothing else.
            val (s, l) = if (x.length <= y.length) x to y else y to x
            return s.length >= 4 && l.contains(s)
        }

        /** 곳별 결과 합치기: 이름으로 짝, sources 에 출처, extra 는 곳별 별점을 이어 붙임.
         *  여러 곳에 나오고 리뷰가 많은 곳이 위로 온다(최대 12곳) */
        fun merge(got: Map<String, JSONArray>): JSONArray {
            val merged = mutableListOf<JSONObject>()
            for ((src, arr) in got) for (i in 0 until arr.length()) {
                val p = arr.optJSONObject(i) ?: continue
                val nm = p.optString("name"); if (nm.isBlank()) continue
                // Joins an existing entry only if the names match and this site has not already
                // contributed to it. Two same-named entries from one site therefore stay separate.
                val m = merged.firstOrNull { same(it.optString("name"), nm) && !it.optString("sources").contains(src) }
                    ?: JSONObject().put("name", nm).put("sources", "").also { merged += it }
                // Sources grow as a '·'-joined list, for example '카카오·구글'.
                m.put("sources", listOf(m.optString("sources"), src).filter { it.isNotEmpty() }.joinToString("·"))
                // 먼저 합쳐진 곳의 값이 남는다(카카오가 있으면 카카오가 먼저다)
                for (k in listOf("category", "address", "open", "hours", "lat", "lng",
                                 "phone", "sms_ok", "place_id", "url"))
                    // Only the listed keys are copied, so a site's own id, rating and reviews
                    // never reach the merged entry this way.
                    if (!m.has(k) && p.has(k)) m.put(k, p.get(k))
                val r = p.optString("rating"); val rv = p.optString("reviews")
                if (r.isNotBlank()) {
                    m.put("extra", listOf(m.optString("extra"),
                        "$src $r" + (if (rv.isNotBlank()) "($rv)" else "")).filter { it.isNotEmpty() }.joinToString(" · "))
                    // Google's rating and review count replace any earlier pair; other sites only
                    // fill an empty rating.
                    if (!m.has("rating") || src == "구글") { m.put("rating", r); if (rv.isNotBlank()) m.put("reviews", rv) }
                }
                // _rv sums review counts across sites after removing commas. Google counts such as
                // '1.2천' fail toIntOrNull and add 0.
                m.put("_rv", m.optInt("_rv") + (rv.replace(",", "").toIntOrNull() ?: 0))
            }
            // Sorts by the number of '·' separators (sources minus one), then by _rv. A place
            // found on three sites with 10 reviews ranks above a place found on one site with
            // 5000.
            merged.sortWith(compareByDescending<JSONObject> { it.optString("sources").count { c -> c == '·' } }
                .thenByDescending { it.optInt("_rv") })
            val out = JSONArray()
            // Keeps the top 12, numbers them 1..n in ranked order as the ids show_places picks
            // refer to, and drops the temporary _rv.
            merged.take(12).forEachIndexed { i, m -> m.remove("_rv"); out.put(m.put("id", i + 1)) }
            return out
        }
    }

    // 구글 지역 검색 결과 텍스트에서 상호·평점·(리뷰 수) 줄을 찾아 장소를 뽑는다(최대 15곳).
    private val GOOGLE_JS = """(function(){
  var L=(document.body.innerText||'').split('\n').map(function(s){return s.replace(/[\u2066-\u2069]/g,'').trim()}).filter(Boolean), out=[];
  for(var i=1;i<L.length-1&&out.length<15;i++){
    if(!/^[0-5]\.\d$/.test(L[i])||!/^\([\d,.]+[천만]?\)$/.test(L[i+1])) continue;
    var name=L[i-1]; if(!name||name.length>40||/^(모두 보기|지도|검색결과|\d+:\d+)$/.test(name)) continue;
    var info=(L[i+2]||'').replace(/^·\s*/,''), more=L[i+3]||'';
    var parts=info.split('·').map(function(x){return x.trim()}).filter(Boolean);
    var cat=parts.filter(function(x){return !/₩|원|\$/.test(x)}).pop()||'', price=parts.filter(function(x){return /₩|원/.test(x)})[0]||'';
    var open=(more.match(/영업 중|영업 종료|곧 영업 종료|24시간 영업|임시 휴업/)||[''])[0];
    var addr=more.split('·').map(function(x){return x.trim()}).filter(function(x){return /(로|길|동|번지|시|구)\s?\d|[가-힣]+(동|구|시|읍|면)$/.test(x)}).pop()||'';
    out.push({name:name,category:cat.slice(0,20),address:addr.slice(0,40),open:open,rating:L[i],reviews:L[i+1].replace(/[()]/g,''),extra:price});
  }
  return JSON.stringify({site:'google',count:out.length,places:out});
})()"""

    // 지도 목록 추출: 카카오맵(#placeList)이면 좌표(WCONGNAMUL)를 위도·경도로 바꿔 넣고,
    // 그 밖(네이버 등)은 장소 링크가 있는 li 줄에서 뽑는다.
    private val PLACES_JS = """(function(){
  var txt=function(e){return e?(e.innerText||e.textContent||'').replace(/\s+/g,' ').trim():''};
  /* 카카오맵 좌표(WCONGNAMUL) → 위도·경도. TM(중부원점 127°, GRS80) 역변환, 오차 수십 m */
  var wcong=function(wx,wy){var a=6378137,f=1/298.257222101,e2=2*f-f*f,ep2=e2/(1-e2),x=wx/2.5-200000,y=wy/2.5-500000,l0=38*Math.PI/180;
    var e4=e2*e2,e6=e4*e2,A0=1-e2/4-3*e4/64-5*e6/256;
    var M0=a*(A0*l0-(3*e2/8+3*e4/32+45*e6/1024)*Math.sin(2*l0)+(15*e4/256+45*e6/1024)*Math.sin(4*l0)-(35*e6/3072)*Math.sin(6*l0));
    var mu=(M0+y)/(a*A0),e1=(1-Math.sqrt(1-e2))/(1+Math.sqrt(1-e2));
    var p=mu+(3*e1/2-27*Math.pow(e1,3)/32)*Math.sin(2*mu)+(21*e1*e1/16-55*Math.pow(e1,4)/32)*Math.sin(4*mu)+(151*Math.pow(e1,3)/96)*Math.sin(6*mu)+(1097*Math.pow(e1,4)/512)*Math.sin(8*mu);
    var s=Math.sin(p),c=Math.cos(p),C=ep2*c*c,T=Math.tan(p)*Math.tan(p),N=a/Math.sqrt(1-e2*s*s),R=a*(1-e2)/Math.pow(1-e2*s*s,1.5),D=x/N;
    var lat=p-(N*Math.tan(p)/R)*(D*D/2-(5+3*T+10*C-4*C*C-9*ep2)*Math.pow(D,4)/24+(61+90*T+298*C+45*T*T-252*ep2-3*C*C)*Math.pow(D,6)/720);
    var lon=127*Math.PI/180+(D-(1+2*T+C)*Math.pow(D,3)/6+(5-2*C+28*T-3*C*C+8*ep2+24*T*T)*Math.pow(D,5)/120)/c;
    return [Math.round(lat*180/Math.PI*1e6)/1e6,Math.round(lon*180/Math.PI*1e6)/1e6]};
  var out=[], host=location.hostname;
  if(/map\.kakao\.com/.test(host)){
    document.querySelectorAll('#placeList li.search_item').forEach(function(li){
      var ph=li.getAttribute('data-phone')||'', mob=/^(01[016789]|070|050)/.test(ph);
      if(/*MOBILE_ONLY*/false){ if(!mob||out.length>=10) return; } else if(out.length>=15) return;
      var wx=+li.getAttribute('data-wx'), wy=+li.getAttribute('data-wy'), ll=(wx&&wy)?wcong(wx,wy):[0,0];
      var id=li.getAttribute('data-id')||'';
      var open=txt(li.querySelector('.tag_openoff')), hours=txt(li.querySelector('.txt_openoff'))||txt(li.querySelector('.info_openoff')).replace(open,'').trim();
      var extra=[].map.call(li.querySelectorAll('.info_result > span, .info_result .txt_g'),txt).filter(function(x){return /휘발유|경유|LPG|원|대기|주차/.test(x)&&x.length<80}).join(' ');
      out.push({id:out.length+1,name:li.getAttribute('data-title')||txt(li.querySelector('.tit_g')),category:txt(li.querySelector('.txt_ginfo')),
        address:txt(li.querySelector('.txt_g')),open:open,hours:hours.replace(/^영업시간\s*/,''),rating:txt(li.querySelector('.num_rate')),
        reviews:(txt(li.querySelector('.info_detail')).match(/리뷰\s*([\d,]+)/)||[])[1]||'',extra:extra,lat:ll[0],lng:ll[1],
        phone:ph,sms_ok:mob,place_id:id,url:id?('https://place.map.kakao.com/m/'+id):location.href});
    });
  } else {
    /* 네이버 지도·플레이스 목록 등: 장소 이름 링크(/place/ID, /restaurant/ID 등) 줄 단위 */
    var seen={};
    document.querySelectorAll('li').forEach(function(li){
      if(out.length>=15) return; var a=li.querySelector('a[href*="/place/"],a[href*="/restaurant/"],a[href*="/hospital/"],a[href*="/pharmacy/"]'); if(!a) return;
      var m=a.href.match(/\/(\d{5,})/); if(!m||seen[m[1]]) return; seen[m[1]]=1;
      var raw=(li.innerText||'').split('\n').map(function(s){return s.trim()}).filter(Boolean);
      if(raw.indexOf('광고')>=0) return;   /* 돈 낸 광고 줄은 뺀다 */
      var BADGE=/^(플레이스 플러스|톡톡|쿠폰|예약|새로오픈|네이버페이|주문|배달|포장|N예약|현재 위치에서|상세주소 열기|전화|길찾기|공유|저장|\d+(\.\d+)?k?m)$/;
      var lines=raw.filter(function(l){return !BADGE.test(l)});
      var t=raw.join(' ');
      out.push({id:out.length+1,name:lines[0]||'',category:lines[1]&&lines[1].length<15?lines[1]:'',address:(lines.find(function(l){return /(시|구|군|동|로|길)\s?\d|[가-힣]+(동|구|읍|면)$/.test(l)})||''),
        open:(t.match(/영업\s*중|영업\s*전|영업\s*종료|휴무|곧 영업 종료|24시간 영업/)||[''])[0],hours:(t.match(/\d{1,2}:\d{2}\s*[~-]\s*\d{1,2}:\d{2}|\d{1,2}:\d{2}에\s*(영업\s*)?(시작|종료)/)||[''])[0],
        rating:(t.match(/별점\s*([0-5]\.\d+)/)||[])[1]||'',reviews:(t.match(/리뷰\s*([\d,]+)/)||[])[1]||'',extra:'',lat:0,lng:0,place_id:m[1],url:a.href});
    });
  }
  /* 결과가 6천 자에서 잘리지 않게: 빈 값은 빼고 주소는 줄인다 */
  out.forEach(function(o){ for(var k in o){ if(o[k]===''||o[k]===0) delete o[k]; } if(o.address) o.address=o.address.slice(0,40); if(o.category) o.category=o.category.slice(0,20); });
  return JSON.stringify({site:host,count:out.length,note:'open=지금 영업 상태(사이트 표시 그대로, 실제와 다를 수 있음). lat/lng 는 지도·길안내용. phone=가게 번호, sms_ok=문자 가능 번호(010 휴대폰·070·0507 안심번호), 02·031 같은 일반전화는 문자 불가',places:out});
})()"""

    /** JSONObject 의 places 배열을 뽑는다(실패하면 빈 배열) */
    private fun parsePlaces(json: String): JSONArray =
        runCatching { JSONObject(json).optJSONArray("places") }.getOrNull() ?: JSONArray()

    /** 목록에 장소가 하나라도 있는지 */
    private fun hasPlaces(json: String): Boolean =
        parsePlaces(json).length() > 0

    /**
     * Waits at most 12 seconds for the worker. A timeout, an exception in the task or an
     * interruption all become an empty array.
     */
    private fun takeFuture(f: Future<JSONArray>): JSONArray =
        runCatching { f.get(12, TimeUnit.SECONDS) }.getOrNull() ?: JSONArray()

    /** 지금 화면에서 js 로 장소를 읽어 걸러 내고 결과 저장소에 넣은 뒤 JSON 문자열을 돌려준다 */
    private fun readPlaces(query: String, env: ToolEnv, js: String): String {
        val json = Browser.evalJs(js)
        // When the page result is not JSON or has no places array, the raw string is returned as
        // is, and env.places keeps the empty array set at the start of run.
        val obj = runCatching { JSONObject(json) }.getOrNull() ?: return json
        val arr = obj.optJSONArray("places") ?: return json
        val out = realOnly(query, arr)
        // Only the places array is replaced, so the page's site, note and count stay, and count is
        // the number read before realOnly filtered the list.
        obj.put("places", out); env.placeResults.remember(out)
        env.places = out
        return obj.toString()
    }
}
