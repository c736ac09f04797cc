/*
 * Handles transit tool calls that save, list or remove favorite stops, build app or web link
 * cards, and look up bus or subway arrivals. run branches on action and reads the favorites array
 * once; save and remove rewrite the whole array through Transit.saveFavs. For arrivals, a favorite
 * label is resolved to its stored stop, route, direction and kind. Sources are then tried in
 * order, and the first that yields arrival lines is returned: the Seoul subway API (subway with a
 * key), the KakaoMap page read through the shared Browser, then the Naver search page.
 */
package com.dalvodex.kimchi.tools.transit

import android.util.Log

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.WebText
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText

import org.json.JSONArray
import org.json.JSONObject

/**
 * Korean public transit arrivals (bus and subway).
 *  - Seoul subway: the Seoul open-data real-time API, when a key is set.
 *  - Otherwise the KakaoMap page for the stop is read, then the Naver search page.
 * Saved favorite stops are remembered with their route, kind and direction.
 */
class TransitTool : AgentTool {
    override val name = "transit"

    /**
     * Only action is required; every other property is an optional string.
     */
    override fun schema(): JSONObject = ToolKit.fn(name,
        "🚌 버스·지하철 도착. action=arrival: stop(정류장·역 이름, 또는 '회사 가는 버스'처럼 저장한 이름표), route(버스 번호·호선), kind(bus|subway, 모르면 비움). action=save: label(예: 회사 가는 버스)·stop·route·kind 로 자주 가는 정류장 기억. action=list|remove(label). action=open: target=bus|subway|map|route 로 카카오버스·카카오지하철·카카오맵 앱(없으면 카카오맵 웹)을 여는 카드, route 는 from·to(환승 길찾기). 막차·첫차는 arrival 결과나 web_search '역 막차 시간'. 방향·노선을 모르면 되묻지 말고 받은 도착 줄을 방면별로 모두 카드에 담는다. 출근 시간 도착 알림은 schedule_task(매일 평일 그 시각, '회사 가는 버스 도착 알려줘')로. 결과는 show_info 카드로, 지어내지 않는다",
        JSONObject()
            .put("action", JSONObject().put("type", "string").put("enum", JSONArray(listOf("arrival", "save", "list", "remove", "open"))))
            .put("stop", ToolKit.s("정류장·역 이름 또는 저장한 이름표"))
            .put("route", ToolKit.s("버스 번호·호선(있으면)"))
            .put("kind", ToolKit.s("bus | subway"))
            .put("label", ToolKit.s("저장 이름표(save·remove)"))
            .put("dir", ToolKit.s("방향·방면(있으면)"))
            .put("target", ToolKit.s("open: bus | subway | map | route"))
            .put("from", ToolKit.s("길찾기 출발(비우면 내 위치)"))
            .put("to", ToolKit.s("길찾기 도착")),
        listOf("action"))

    /**
     * A missing or unknown action gets the arrival label, and trim drops the trailing space when
     * route is empty.
     */
    override fun label(a: JSONObject): String = when (a.optString("action")) {
        "save" -> "🚏 ${ToolText.t(R.string.t_lb_072)} · ${a.optString("label")}"
        "list" -> "🚏 ${ToolText.t(R.string.t_lb_073)}"
        "remove" -> "🚏 ${ToolText.t(R.string.t_lb_074)}"
        "open" -> "🗺️ ${ToolText.t(R.string.t_lb_075)} · ${a.optString("stop")}${a.optString("to")}"
        else -> "🚌 ${ToolText.t(R.string.t_lb_076)} · ${a.optString("stop")} ${a.optString("route")}".trim()
    }

    /** 카카오맵: open the map with the stop by search, pick the kind'd transit result link, open + scan. */
    private fun kakaoArrival(stop: String, kind: String): Pair<String, String>? {
        // The search page must be loaded first, because PICK_JS runs against whatever document
        // Browser currently holds.
        Browser.open(Transit.kakaoSearchUrl(stop))
        // The value becomes a RegExp pattern, so the pipes act as alternation; any kind other than
        // subway searches for bus links.
        val wantRe = if (kind == "subway") "subway|metro|station" else "bus"
        val js = PICK_JS.replace("__WANT__", wantRe)
        val raw = Browser.evalJs(js).trim().trim('"')
        Log.i("KB", "kakao pick $raw")
        // When nothing matches, PICK_JS returns "none:" followed by up to 30 hrefs, so this check
        // yields null while the log keeps the candidates.
        if (!raw.startsWith("http")) return null
        val html = Browser.open(raw)
        // Waits 1.5 seconds before reading innerText so that text rendered after load can be
        // captured; the returned text joins the opened HTML and the visible text.
        Thread.sleep(1500L)
        return raw to (html + "\n" + Browser.evalJs("(document.body&&document.body.innerText||'')"))
    }

    /**
     * Returns the first link whose href matches __WANT__ (case-insensitive) and is not a search,
     * login, app., install or bare kakao.com link.
     */
    private val PICK_JS =
        "(function(){\n" +
        "  var re=new RegExp('__WANT__','i');\n" +
        "  var as=[].slice.call(document.querySelectorAll('a[href]'));\n" +
        "  var hit=as.find(function(a){return re.test(a.href)&&!/search|login|app\\.|install|kakao\\.com\\/?$/.test(a.href)});\n" +
        "  return hit?hit.href:('none:'+as.slice(0,30).map(function(a){return a.href}).join(' '));\n" +
        "})()"

    /**
     * save, list and remove return inside the when; open and arrival fall through to the code
     * below it.
     */
    override fun run(env: ToolEnv, a: JSONObject): String {
        val ctx = env.ctx
        val favs = Transit.favs(ctx)
        when (a.optString("action")) {
            "save" -> {
                val st = a.optString("stop").trim(); if (st.isEmpty()) return "stop(정류장·역 이름)이 필요함"
                // A blank label falls back to the stop name, so saving stop 강남역 with no label
                // stores it under 강남역.
                val label = a.optString("label").ifBlank { st }
                val nf = JSONArray()
                // Keeps every entry except those with the same label, so saving again replaces the
                // favorite instead of adding a duplicate.
                for (i in 0 until favs.length()) favs.getJSONObject(i).let { if (it.optString("label") != label) nf.put(it) }
                nf.put(JSONObject().put("label", label).put("stop", st).put("route", a.optString("route").trim())
                    .put("kind", Transit.kindOf(st, a.optString("kind"))).put("dir", a.optString("dir").trim()))
                Transit.saveFavs(ctx, nf)
                return "기억했음: $label = $st ${a.optString("route")}".trim()
            }
            "list" -> return if (favs.length() == 0) "(저장한 정류장 없음)" else (0 until favs.length()).joinToString("\n") { i ->
                val o = favs.getJSONObject(i); "${o.optString("label")}: ${o.optString("stop")} ${o.optString("route")} (${o.optString("kind")})"
            }
            "remove" -> {
                // n counts the removed entries; every entry with the label is dropped, and the
                // array is saved even when n is 0.
                val nf = JSONArray(); var n = 0
                for (i in 0 until favs.length()) { val o = favs.getJSONObject(i)
                    if (o.optString("label") == a.optString("label")) n++ else nf.put(o) }
                Transit.saveFavs(ctx, nf); return if (n > 0) "지웠음" else "그 이름표가 없음"
            }
        }
        // arrival
        val fav = Transit.resolve(favs, a.optString("stop"))
        // When resolve matches a favorite, its stored stop replaces the text that was passed in.
        val stop = fav?.optString("stop") ?: a.optString("stop").trim()

        // open: a link card for the target; route with to gives directions from·to
        if (a.optString("action") == "open") {
            // Without a target, a non-blank to means directions; otherwise the kind is inferred
            // from the stop and the favorite's kind.
            val target = a.optString("target").ifBlank { if (a.optString("to").isNotBlank()) "route" else Transit.kindOf(stop, fav?.optString("kind") ?: "") }
            if (target != "route" && stop.isEmpty()) return "stop 이 필요함"
            if (target == "route" && a.optString("to").isBlank()) return "to(도착지)가 필요함"
            // checks whether a package is installed
            val (title, url) = Transit.openLink(target, stop, a.optString("from"), a.optString("to")) { pkg ->
                runCatching { ctx.packageManager.getPackageInfo(pkg, 0); true }.getOrDefault(false)
            }
            // Limits each run to three cards; the limit is checked only after openLink has built
            // the link.
            if (env.cards.length() >= 3) return "카드는 3개까지"
            env.cards.put(JSONObject().put("type", "link").put("title", title).put("url", url))
            return "카드를 만들었음: $title ($url)"
        }

        // arrival needs the stop ('when does the bus come' with no stop → ask back)
        if (stop.isEmpty()) return "어느 정류장·역인지 모름. 저장한 정류장도 없으니 사용자에게 물어볼 것(다음부터는 save 로 기억)"

        // Explicit arguments win, and each blank one falls back to the favorite's value or an
        // empty string.
        val route = a.optString("route").ifBlank { fav?.optString("route") ?: "" }
        val dir = a.optString("dir").ifBlank { fav?.optString("dir") ?: "" }
        val kind = Transit.kindOf(stop, a.optString("kind").ifBlank { fav?.optString("kind") ?: "" })
        val head = buildString {
            if (fav != null) append("[${fav.optString("label")}] ")
            append("$stop $route".trim()); append(" · ${if (kind == "subway") "지하철" else "버스"}\n")
        }

        // Seoul subway realtime needs a key; otherwise read the KakaoMap page, then the Naver search page.
        if (kind == "subway") {
            val key = Transit.seoulKey(ctx)
            if (key.isNotEmpty()) {
                // Any fetch or parse exception becomes an empty list, so the code falls through to
                // the page sources.
                val trains = runCatching { Transit.parseSubway(WebText.raw(Transit.apiUrl(key, stop)), route, dir) }.getOrDefault(emptyList())
                if (trains.isNotEmpty()) return head + "서울 실시간 도착(열린데이터):\n" + trains.joinToString("\n")
            }
        }
        if (kind == "bus") Transit.dataGoKrKey(ctx).length // result unused; bus arrivals come from the pages below

        // An exception while scraping KakaoMap counts the same as finding no result.
        val kakao = runCatching { kakaoArrival(stop, kind) }.getOrNull()
        if (kakao != null) {
            val kLines = Transit.arrivalLines(kakao.second, route)
            if (kLines.isNotEmpty()) return head + "카카오맵 실시간 도착(화면 글자):\n" + kLines.joinToString("\n") + "\n주소: " + kakao.first
        }
        val url = Transit.searchUrl(kind, stop, route)
        val html = Browser.open(url)
        val lines = Transit.arrivalLines(html, route)
        // With no lines, it shows the first 1500 characters of the Kakao text if Kakao returned a
        // page, otherwise the Naver HTML; the address shown is always the Naver URL.
        return head + (if (lines.isEmpty()) "도착 정보 줄을 못 찾음. 화면 글자(앞부분):\n" + (kakao?.second ?: html).take(1500)
        else "네이버 실시간 도착(화면 글자):\n" + lines.joinToString("\n")) + "\n주소: " + url
    }
}
