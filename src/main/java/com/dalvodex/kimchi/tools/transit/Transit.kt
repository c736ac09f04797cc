package com.dalvodex.kimchi.tools.transit

import android.content.Context
import com.dalvodex.kimchi.SecureBox
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * transit 도구의 도우미: 저장한 정류장({label, stop, route, kind, dir}), 버스·지하철 구분,
 * 카카오 앱·웹 링크, 서울 실시간 지하철 API, 화면 글에서 도착 줄 뽑기.
 */
object Transit {
    private const val KEY = "transit_favs"

    private fun sp(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    /** 저장한 정류장 목록. 없거나 깨졌으면 빈 목록. */
    fun favs(ctx: Context): JSONArray =
        runCatching { JSONArray(sp(ctx).getString(KEY, "[]")) }.getOrDefault(JSONArray())

    fun saveFavs(ctx: Context, a: JSONArray) {
        sp(ctx).edit().putString(KEY, a.toString()).apply()
    }

    /** 이름표로 저장한 정류장을 찾는다: 같은 이름표 → 이름표에 말이 들어 있음 → 말에 이름표가 들어 있음. */
    fun resolve(favs: JSONArray, text: String): JSONObject? {
        val t = text.trim()
        if (t.isEmpty()) return null
        val all = (0 until favs.length()).mapNotNull { favs.optJSONObject(it) }
        fun label(o: JSONObject) = o.optString("label").replace(" ", "")
        val q = t.replace(" ", "")
        return all.firstOrNull { label(it) == q }
            ?: all.firstOrNull { label(it).isNotEmpty() && label(it).contains(q) }
            ?: all.firstOrNull { label(it).isNotEmpty() && q.contains(label(it)) }
    }

    /** "bus" 또는 "subway". kind 가 비면 정류장 이름으로 짐작한다(…역·…호선·…선 이면 지하철). */
    fun kindOf(stop: String, kind: String): String = when (kind.trim().lowercase()) {
        "bus", "버스" -> "bus"
        "subway", "지하철", "metro" -> "subway"
        else -> if (Regex("역$|역\\s|호선|지하철|station", RegexOption.IGNORE_CASE).containsMatchIn(stop.trim())) "subway" else "bus"
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** open 카드: (제목, 주소). 앱이 깔려 있으면 카카오버스·카카오지하철·카카오맵 앱, 아니면 카카오맵 웹. */
    fun openLink(target: String, stop: String, from: String, to: String, installed: (String) -> Boolean): Pair<String, String> =
        when {
            target == "route" ->
                "카카오맵 길찾기 · ${from.ifBlank { "내 위치" }} → $to" to "https://map.kakao.com/?sName=${enc(from)}&eName=${enc(to)}"
            target == "bus" && installed("com.kakao.bus") -> "카카오버스 · $stop" to "kakaobus://"
            target == "subway" && installed("com.kakao.metro") -> "카카오지하철 · $stop" to "kakaometro://"
            installed("net.daum.android.map") -> "카카오맵 · $stop" to "kakaomap://search?q=${enc(stop)}"
            else -> "카카오맵 · $stop" to kakaoSearchUrl(stop)
        }

    /** 서울 열린데이터 실시간 지하철 키(폰 금고). */
    fun seoulKey(ctx: Context): String = SecureBox.get(ctx, "seoul_api_key")

    /** 공공데이터포털 키(폰 금고, real_estate 와 같은 키). */
    fun dataGoKrKey(ctx: Context): String = SecureBox.get(ctx, "datagokr_key")

    /** 서울 실시간 도착 API 주소. 역 이름 끝의 '역'은 뗀다. */
    fun apiUrl(key: String, stop: String): String {
        val st = stop.trim().replace(Regex("\\(.*\\)"), "").removeSuffix("역").trim()
        return "http://swopenapi.seoul.go.kr/api/subway/${enc(key)}/json/realtimeStationArrival/0/20/${enc(st).replace("+", "%20")}"
    }

    private val LINE = mapOf(
        "1001" to "1호선", "1002" to "2호선", "1003" to "3호선", "1004" to "4호선", "1005" to "5호선",
        "1006" to "6호선", "1007" to "7호선", "1008" to "8호선", "1009" to "9호선", "1061" to "중앙선",
        "1063" to "경의중앙선", "1065" to "공항철도", "1067" to "경춘선", "1075" to "수인분당선",
        "1077" to "신분당선", "1092" to "우이신설선", "1093" to "서해선", "1081" to "경강선", "1032" to "GTX-A",
    )

    /** 실시간 도착 JSON → "2호선 성수행 - 구의방면: 전역 도착" 줄. route(호선)·dir(방면·상하행)이 있으면 거른다. */
    fun parseSubway(json: String, route: String, dir: String): List<String> {
        val arr = runCatching { JSONObject(json).optJSONArray("realtimeArrivalList") }.getOrNull() ?: return emptyList()
        val r = route.trim().replace(" ", "")
        val d = dir.trim().removeSuffix("방면").removeSuffix("행").trim()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.filter { o ->
            val line = LINE[o.optString("subwayId")] ?: ""
            (r.isEmpty() || line.isEmpty() || line.replace(" ", "").startsWith(r.removeSuffix("호선")) || line.contains(r)) &&
                (d.isEmpty() || o.optString("trainLineNm").contains(d) || o.optString("updnLine").contains(d))
        }.map { o ->
            val line = LINE[o.optString("subwayId")] ?: ""
            val sec = o.optString("barvlDt").toIntOrNull() ?: 0
            val msg = o.optString("arvlMsg2").ifBlank { o.optString("arvlMsg3") }
            "$line ${o.optString("trainLineNm")}: $msg${if (sec > 0) " (${(sec + 59) / 60}분)" else ""}".trim()
        }.distinct()
    }

    /** 카카오맵 모바일 검색 화면. */
    fun kakaoSearchUrl(stop: String): String = "https://m.map.kakao.com/actions/searchView?q=${enc(stop)}"

    /** 네이버 모바일 검색(도착 정보 상자). */
    fun searchUrl(kind: String, stop: String, route: String): String {
        val q = listOf(stop, route, if (kind == "subway") "도착" else "버스 도착").filter { it.isNotBlank() }.joinToString(" ")
        return "https://m.search.naver.com/search.naver?query=${enc(q)}"
    }

    private val ARRIVE = Regex("\\d+\\s*분|\\d+\\s*초|곧\\s*도착|도착\\s*예정|전역|번째\\s*전|정류장\\s*전|정거장\\s*전|출발\\s*대기|운행\\s*종료|진입|도착")

    /** 화면 글(HTML 또는 글)에서 도착 줄만 뽑는다. route 가 있으면 그 노선이 든 줄만. 최대 12줄. */
    fun arrivalLines(text: String, route: String): List<String> {
        val plain = text.replace(Regex("(?is)<(script|style)[^>]*>.*?</\\1>"), " ")
            .replace(Regex("<br\\s*/?>|</(div|li|p|tr|dd|dt)>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<[^>]+>"), " ").replace("&nbsp;", " ")
        val r = route.trim()
        return plain.lines().map { it.replace(Regex("\\s+"), " ").trim() }
            .filter { it.length in 3..120 && ARRIVE.containsMatchIn(it) && (r.isEmpty() || it.contains(r)) }
            .distinct().take(12)
    }
}
