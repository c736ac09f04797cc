/*
 * Finds public-transit routes between two points by driving the in-app browser through the Naver
 * Maps directions page and turning what it reads into a route card, and also stores home and work
 * places. run handles the place actions itself; for a find it turns each end into coordinates
 * through resolvePoint and locate, then find opens the URL, polls the page for detail buttons,
 * clicks each chosen route and parses the side panel text. Stop coordinates are geocoded on one
 * background thread while pages are read, and those futures are awaited when the map pins are
 * built. The scripts in the companion object run in the page and return strings.
 */
package com.dalvodex.kimchi.tools.transit

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.Device
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import com.dalvodex.kimchi.tools.map.MapPlacesTool
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * 대중교통 길찾기. 네이버 지도 길찾기 페이지를 열어 경로 목록을 읽고, 빠른 경로의 상세 버튼
 * (`button.btn_summary_detail`)을 눌러 `#sub_panel`에서 단계를 읽어 route 카드를 만든다.
 * 보조 액션으로 '집/회사'를 저장해 길찾기의 출발/도착에 쓸 수 있다.
 */
class RouteFindTool : AgentTool {

    override val name = "route_find"

    /**
     * Only action is required; from, to, place and name are optional strings whose meaning depends
     * on the action.
     */
    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "🧭 대중교통 길찾기(최단 경로·무엇을 타고 어디서 갈아타는지·지도). " +
            "action=find: from(비우면 내 위치, '집'·'회사' 가능)·to(장소 이름·역·주소, '집'·'회사' 가능) → " +
            "빠른 순 경로 2~3개(시간·환승·요금·도보)와 단계(걷기·몇 호선 몇 번 출구·방면·몇 정거장·빠른환승·내리는 문·지금 도착)를 " +
            "카드 route 로 보여 준다. 지도·단계가 카드에 다 있으니 show_map·show_info 를 따로 부르지 않는다. " +
            "action=save_place: place=home|work, name(장소 이름·주소) — '우리 집은 ○○', '회사는 ○○'. " +
            "action=places: 저장한 집·회사. action=remove_place: place. " +
            "집·회사가 저장 안 됐으면 결과대로 사용자에게 물어보고 save_place 로 기억한다. " +
            "버스·지하철 도착만 물으면 transit",
        JSONObject()
            .put("action", JSONObject().put("type", "string").put("enum", JSONArray(listOf("find", "save_place", "places", "remove_place"))))
            .put("from", ToolKit.s("출발: 비우면 내 위치. '집'·'회사' 또는 장소 이름"))
            .put("to", ToolKit.s("도착: 장소 이름·역·주소, 또는 '집'·'회사'"))
            .put("place", ToolKit.s("save_place·remove_place: home | work"))
            .put("name", ToolKit.s("save_place: 장소 이름·주소")),
        listOf("action"),
    )

    /**
     * Any action other than the three place actions, including a missing one, is labelled as a
     * find, and a blank from is replaced by a localized string.
     */
    override fun label(a: JSONObject): String = when (a.optString("action")) {
        "save_place" -> MyPlaces.icon(a.optString("place")) + " " + ToolText.t(R.string.t_lbm_save_x, MyPlaces.shown(a.optString("place")))
        "places" -> "🏠 " + ToolText.t(R.string.t_lb_069)
        "remove_place" -> "🏠 " + ToolText.t(R.string.t_lb_028)
        else -> {
            val to = a.optString("to")
            val from = a.optString("from").ifBlank { ToolText.t(R.string.t_lb_070) }
            "🧭 ${ToolText.t(R.string.t_lb_071)} · $from → $to"
        }
    }

    /**
     * Accepts a value already in MyPlaces.KEYS as is, or any word that MyPlaces.keyOf maps to a
     * key; null makes callers return an error message.
     */
    private fun placeKey(a: JSONObject): String? {
        val k = a.optString("place")
        return if (k in MyPlaces.KEYS) k else MyPlaces.keyOf(k)
    }

    /**
     * Place actions return early; any other action value, including an empty one, falls through to
     * route finding. Failures come back as plain strings for the model, not as exceptions.
     */
    override fun run(env: ToolEnv, a: JSONObject): String {
        val ctx = env.ctx
        when (a.optString("action")) {
            "save_place" -> {
                val key = placeKey(a) ?: return "place 는 home 또는 work"
                val said = a.optString("name").trim()
                if (said.isEmpty()) return "name(장소 이름·주소)이 필요함"
                // '지금 여기'면 기기 위치를 그대로 쓴다.
                val p = when {
                    MyPlaces.isHere(said) -> Device.locationOrAsk(ctx)
                        ?.let { RoutePlan.Place(MyPlaces.label(key), it.first, it.second) }
                    else -> locate(env, said)
                } ?: return "‘$said’ 위치를 못 찾음. 사용자에게 더 자세한 이름(동·건물·역)을 물어볼 것"
                // When the user said "here", the stored name becomes the place's label instead of
                // the spoken word, so the places list shows a readable name.
                MyPlaces.save(ctx, key, p.copy(name = if (MyPlaces.isHere(said)) MyPlaces.label(key) else said))
                return "${MyPlaces.label(key)} 저장했음(폰 안에만). 답에 주소를 길게 되풀이하지 말 것"
            }
            "remove_place" -> {
                val key = placeKey(a) ?: return "place 는 home 또는 work"
                MyPlaces.remove(ctx, key)
                return "${MyPlaces.label(key)} 지웠음"
            }
            "places" -> return MyPlaces.KEYS.joinToString("\n") {
                "${MyPlaces.label(it)}: ${MyPlaces.get(ctx, it)?.name ?: "(없음)"}"
            }
        }

        // getOrElse returns from run with the failure message, so an unknown start stops the call
        // before the destination is resolved.
        val from = resolvePoint(env, a.optString("from")).getOrElse { return it.message ?: "출발지를 모름" }
        val to = resolvePoint(env, a.optString("to")).getOrElse { return it.message ?: "도착지를 모름" }
        // Compares names, not coordinates: the same text for both ends is rejected, while two
        // different names for one spot pass through.
        if (to.name == from.name) return "출발과 도착이 같음"
        return find(env, from, to)
    }

    /** 점(출발/도착) 하나를 좌표로. '내 위치'는 위치가 켜져 있는지 확인하고, 저장된 집/회사는 저장된 좌표를 쓴다. */
    private fun resolvePoint(env: ToolEnv, said: String): Result<RoutePlan.Place> {
        // The "here" check comes first, then saved-place words, then free-text lookup through
        // locate.
        val s = said.trim()
        if (MyPlaces.isHere(s)) {
            // If location is off, ensureLocation gets one chance to turn it on; only when that
            // also fails is the request given up.
            if (Device.locationOff(env.ctx) && !Device.ensureLocation(env.ctx)) {
                return Result.failure(Exception("폰 위치가 꺼져 있음. 사용자에게 위치를 켜 달라고 하거나 출발지를 물어볼 것"))
            }
            val here = Device.locationOrAsk(env.ctx)
                ?: return Result.failure(Exception("지금 위치를 모름. 출발지를 물어볼 것"))
            return Result.success(RoutePlan.Place("내 위치", here.first, here.second))
        }
        MyPlaces.keyOf(s)?.let { key ->
            val p = MyPlaces.get(env.ctx, key) ?: return Result.failure(
                Exception("${MyPlaces.label(key)}이(가) 저장 안 됨. 사용자에게 ${MyPlaces.label(key)} 위치(동·건물·역)를 묻고 route_find action=save_place 로 기억한 뒤 다시 찾을 것"),
            )
            // A stored latitude of exactly 0.0 is treated as no coordinate.
            if (p.lat == 0.0) return Result.failure(Exception("${MyPlaces.label(key)} 위치 좌표가 없음. save_place 로 다시 저장"))
            return Result.success(RoutePlan.Place(MyPlaces.label(key), p.lat, p.lng))
        }
        return locate(env, s)?.let { Result.success(it) }
            ?: Result.failure(Exception("‘$s’ 위치를 못 찾음. 더 자세한 이름을 물어볼 것"))
    }

    /**
     * 장소·주소를 좌표로. 역·정류장·주소처럼 보이면 지오코딩을 먼저 하고, 안 되면 지도 검색을 쓴다.
     * 그렇지 않으면 지도 검색을 먼저 하고, 못 찾으면 지오코딩을 쓴다.
     */
    private fun locate(env: ToolEnv, q: String): RoutePlan.Place? {
        // Matches text ending in 역 or 정류장, a road number followed by a house number such as "테헤란로
        // 1", or an ending in one of the listed district characters. "강남역" matches; a shop name
        // usually does not.
        val looksLikeAddress = Regex("""역$|정류장$|\d+(번길|로|길)\s*\d|[시구군동읍면]$""").containsMatchIn(q.trim())
        if (looksLikeAddress) {
            MyPlaces.geocode(q)?.let { return it }
        }
        val viaMap = runCatching {
            // Reuses MapPlacesTool with the same env and parses its JSON output; an exception, a
            // missing places array or a 0.0 latitude all give null.
            val out = MapPlacesTool().run(env, JSONObject().put("query", q))
            val first = JSONObject(out).optJSONArray("places")?.optJSONObject(0) ?: return@runCatching null
            if (first.optDouble("lat", 0.0) == 0.0) null
            else RoutePlan.Place(q, first.optDouble("lat"), first.optDouble("lng"))
        }.getOrNull()
        // Address-like queries were already geocoded above, so geocoding is not repeated; other
        // queries fall back to it after the map search.
        return viaMap ?: if (looksLikeAddress) null else MyPlaces.geocode(q)
    }

    private fun find(env: ToolEnv, from: RoutePlan.Place, to: RoutePlan.Place): String {
        val url = RoutePlan.naverUrl(from, to)
        Browser.open(url)
        Browser.status("🧭 ${ToolText.t(R.string.t_bs_route, from.name, to.name)}")

        // 결과가 붙을 때까지 기다린다(상세 버튼이 DOM에 생기면 결과가 있다).
        var count = 0
        // Polls every 600 ms for up to 15 s; count keeps the last read, so 0 after the loop means
        // no detail button appeared.
        val until = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < until) {
            count = Browser.evalJs("document.querySelectorAll('button.btn_summary_detail').length").trim().toIntOrNull() ?: 0
            if (count > 0) break
            Thread.sleep(600)
        }
        if (count == 0) {
            // Returns the first 800 characters of page text so the model can see what the page
            // showed instead of a list.
            return "네이버 지도에서 경로 목록을 못 읽음(주소: $url). 화면 글자 앞부분: " +
                Browser.evalJs("(document.body&&document.body.innerText||'').slice(0,800)") +
                "\n지어내지 말고 '지도 크게 보기'용 링크 카드로 안내할 것"
        }

        // 요약(제목·예상시간)과, 빠른 순 정렬을 위한 시간을 한 번에 읽는다.
        val summaries = runCatching {
            JSONArray(Browser.evalJs(SUMMARY_JS).trim())
        }.getOrDefault(JSONArray())
        // One minute value per summary row, parsed from the time text with its spaces removed.
        val minutes = (0 until summaries.length()).map { RoutePlan.minutes(summaries.getJSONObject(it).optString("min")) }
        // 경로마다 탈것 수(없으면 1).
        val rides = (0 until summaries.length()).map { i -> summaries.getJSONObject(i).optInt("rides", 1) }
        // If summaries could not be read, takes up to three buttons in page order; for example
        // count 2 gives indices 0 and 1.
        val order = if (minutes.isNotEmpty()) RoutePlan.pickFastest(minutes, rides, 3) else (0 until minOf(3, count))

        // Minutes since midnight, e.g. 14:35 gives 875; used by fillTimes and fmt.
        val now = Calendar.getInstance().let { it[Calendar.HOUR_OF_DAY] * 60 + it[Calendar.MINUTE] }
        val out = ArrayList<RoutePlan.Route>()

        // 정류장 좌표는 한 가닥 백그라운드에서 받아 두고, 카드를 만들 때 기다린다.
        val pool = Executors.newSingleThreadExecutor()
        // The cache is keyed by the normalized geoQuery string, so each stop is asked at most once
        // per call; throttle counts lookups that reach the network.
        val cache = HashMap<String, Future<RoutePlan.Place?>>()
        val throttle = AtomicInteger(0)
        fun ask(s: String) {
            val q = RoutePlan.geoQuery(s)
            // Queries shorter than two characters, or already in the cache, are skipped.
            if (q.length < 2 || cache.containsKey(q)) return
            // 저장해 둔 좌표면 네트워크·대기 없이 바로 쓴다.
            val pre = MyPlaces.savedGeo(env.ctx, q)
            // Once the cache holds 10 entries, only stops with a saved coordinate are still added.
            if (pre == null && cache.size >= 10) return
            cache[q] = pool.submit(Callable {
                pre ?: run {
                    // 첫 요청 뒤로는 1.1초씩 쉬어 요청 간격을 둔다.
                    if (throttle.getAndIncrement() > 0) Thread.sleep(1100)
                    MyPlaces.geocode(q, from)?.also { MyPlaces.saveGeo(env.ctx, q, it) }
                }
            })
        }
        // Waits up to 12 s per stop; a timeout, a failure or a stop that was never asked all give
        // null, and that pin is left out.
        fun find(s: String): RoutePlan.Place? =
            runCatching { cache[RoutePlan.geoQuery(s)]?.get(12, TimeUnit.SECONDS) }.getOrNull()

        // 고른 경로마다 상세 버튼을 눌러 `#sub_panel`을 연다. 패널 글이 바뀌고 '도착'이 보이면 다 뜬 것이다.
        // 첫 경로는 8초, 나머지는 5초까지 기다린다.
        for (i in order) {
            Browser.status("🧭 ${ToolText.t(R.string.t_bs_route_detail, out.size + 1)}")
            // The panel text from before the click lets the loop tell a fresh panel from the
            // previous route's panel.
            val before = Browser.evalJs(PANEL_JS)
            // The index is spliced into the script; "no" means there is no button at that index,
            // and the route is skipped.
            if (Browser.evalJs(CLICK_JS.replace("__I__", "$i")) != "ok") continue
            val clickedAt = System.currentTimeMillis()
            var lastText = ""
            var nudged = false
            // The limit is 8000 ms while out is still empty and 5000 ms after that, so the first
            // route that succeeds gets the longer wait even after earlier skips.
            while (System.currentTimeMillis() < clickedAt + (if (out.isEmpty()) 8000 else 5000)) {
                Thread.sleep(300)
                lastText = Browser.evalJs(PANEL_JS)
                // Loading is taken as done when the text is non-empty, differs from before and
                // contains 도착.
                if (lastText.isNotEmpty() && lastText != before && lastText.contains("도착")) break
                // 1.5초가 지나도 패널이 비어 있으면 한 번 더 눌러 본다.
                if (!nudged && lastText.isEmpty() && System.currentTimeMillis() > clickedAt + 1500) {
                    Browser.evalJs(CLICK_JS.replace("__I__", "$i")); nudged = true
                }
            }
            // 타임아웃이어도 무조건 건너뛰지 않는다 — 마지막으로 읽은 패널이 누르기 전과 다르고 경로가 있으면 쓴다.
            if (lastText == before) continue
            val route = RoutePlan.parseDetail(lastText)
            if (route.steps.isEmpty()) continue
            // A non-blank recommend label from the summary row replaces the parsed label; with no
            // summaries, optJSONObject gives null and the parsed label stays.
            route.label = summaries.optJSONObject(i)?.optString("label").orEmpty().ifBlank { route.label }
            route.start = from.name; route.end = to.name
            RoutePlan.fillTimes(route, now)
            out += route
            // 정류장 좌표를 백그라운드로 요청만 걸어 둔다 — 카드 만들 때 기다린다.
            route.steps.filter { it.kind != "walk" }.forEach { ask(it.from); ask(it.to) }
        }
        // shutdown stops new submissions but lets queued lookups finish, and the futures are still
        // awaited below.
        pool.shutdown()

        if (out.isEmpty()) return "경로 상세를 못 읽음(주소: $url). 지어내지 말 것"

        // 빠른 순, 같으면 환승 적은 순.
        out.sortWith(compareBy({ it.min }, { it.transfers }))

        // 지도: 출발·승차·하차·도착 핀. 승차·하차엔 그 단계의 색을 쓴다. 좌표를 못 받은 곳은 핀이 빠진다.
        Browser.status("🗺️ " + ToolText.t(R.string.t_bs_transfer))
        val routesJson = JSONArray()
        for (route in out) {
            val pts = JSONArray().put(pointJson("출발", from.name, from.lat, from.lng, "#333333"))
            // Rides are numbered from 1 in order; a ride's boarding and alighting pins share its
            // number and color.
            for ((f) in route.steps.filter { it.kind != "walk" }.withIndex()) {
                val step = route.steps.filter { it.kind != "walk" }[f]
                val n = f + 1
                val color = RoutePlan.color(step)
                find(step.from)?.let { pts.put(pointJson("승차", step.from, it.lat, it.lng, color).put("label", "$n")) }
                find(step.to)?.let { pts.put(pointJson("하차", step.to, it.lat, it.lng, color).put("label", "$n")) }
            }
            pts.put(pointJson("도착", to.name, to.lat, to.lng, "#333333"))
            // colors has one entry per step, walks included, unlike the pins, which cover rides
            // only.
            routesJson.put(route.toJson().put("pts", pts).put("colors", JSONArray(route.steps.map { RoutePlan.color(it) })))
        }

        val card = JSONObject()
            .put("type", "route").put("title", "${from.name} → ${to.name}")
            .put("subtitle", ToolText.t(R.string.t_rf_sub, RoutePlan.fmt(now)))
            .put("routes", routesJson).put("naver", url).put("kakao", RoutePlan.kakaoUrl(from, to))
        // The card is added only while env.cards holds fewer than three entries; the returned text
        // is the same either way.
        if (env.cards.length() < 3) env.cards.put(card)
        // The brief lines follow the sorted order, so the first line is the fastest route.
        return "경로 카드(route)를 만들었음(빠른 순 ${out.size}개, 지도·단계 포함). 답은 1~2줄로 제일 빠른 길 요약만:\n" +
            out.joinToString("\n") { RoutePlan.brief(it) }
    }

    /**
     * Builds one map pin; numbered pins get a label added by the caller.
     */
    private fun pointJson(kind: String, name: String, lat: Double, lng: Double, color: String) =
        JSONObject().put("kind", kind).put("name", name).put("lat", lat).put("lng", lng).put("color", color)

    /**
     * Each script is a self-invoking function evaluated through Browser.evalJs that returns a
     * string. In SUMMARY_JS, rides counts the non-walking timeline segments minus one, with a
     * floor of zero.
     */
    private companion object {
        /** 경로 목록의 요약(추천 표시·시간·도착·요금·탈것 수)을 JSON 배열로 읽는다. */
        val SUMMARY_JS = "(function(){\n" +
            "  var li=[].slice.call(document.querySelectorAll('.list_pubtrans_directions_summary > li'));\n" +
            "  return JSON.stringify(li.map(function(x,i){\n" +
            "    var t=function(s){var e=x.querySelector(s);return e?e.innerText.trim():''};\n" +
            "    var rides=x.querySelectorAll('._pubtrans_directions_timeline_total_bar li:not(._adjust_visible_target_type_walking)').length;\n" +
            "    return {i:i,label:t('.label_recommend'),min:t('.wrap_time_taken').replace(/\\s+/g,''),arrive:t('.pubtrans_base_info .base_info:not(.wrap_time_taken):not(.pubtrans_fare)'),fare:t('.pubtrans_fare'),rides:Math.max(0,rides-1)};\n" +
            "  }));\n" +
            "})()"

        // Scrolls the button into view before clicking; "ok" means the click was sent.
        val CLICK_JS = "(function(){var b=document.querySelectorAll('button.btn_summary_detail')[__I__];" +
            "if(!b)return 'no';b.scrollIntoView({block:'center'});b.click();return 'ok'})()"

        // Returns an empty string when the panel is missing, which the wait loop treats as not
        // loaded.
        val PANEL_JS = "(function(){var p=document.querySelector('#sub_panel');return p?p.innerText:''})()"
    }
}
