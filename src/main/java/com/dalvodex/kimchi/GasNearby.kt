/*
 * Answers short "cheap gas near me" questions from the device location. wants screens the
 * question. run converts GPS to KATEC and asks the k_skill tool for stations in a 3 km radius,
 * widening to 5 km when fewer than three come back, then builds a places card of at most five
 * stations sorted by price. When the radius query finds nothing, byMap searches Kakao places by
 * region name and parses prices out of listing text. Both paths reply with the same message shape
 * or return null.
 */
package com.dalvodex.kimchi

import android.location.Location
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolRegistry
import com.dalvodex.kimchi.tools.data.PublicKr
import com.dalvodex.kimchi.tools.kskill.Katec
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * "근처 주유소 / 기름값" 즉석 답변 — 지도 검색 지름길.
 *
 * 경로: GPS 좌표를 KATEC 으로 바꿔 k_skill 로 반경 내 주유소 가격을 조회.
 * 결과가 없을 때만 안드로이드 지도 검색(카카오)으로 폴백.
 */
object GasNearby {

    private val GAS = Regex("""주유소|기름값|기름 ?넣""")
    private val NEAR = Regex("""근처|주변|가까운|이 근방|여기|내 위치|동네|최저가|싼|저렴""")
    /**
     * Rejects questions that name another place, e.g. "강남역 근처 주유소" matches "강남역 ", so wants
     * returns false.
     */
    private val ELSEWHERE = Regex("""[가-힣]{2,}(역|동|구|시|군|읍|면|IC|휴게소)( |$|에서|근처|주변)""")

    fun wants(ask: String): Boolean =
        GAS.containsMatchIn(ask) && NEAR.containsMatchIn(ask) && !ELSEWHERE.containsMatchIn(ask) && ask.length <= 40

    /** 기름 종류 키워드 → (오피넷 코드, 라벨). 디젤/경유 · 고급휘발유 · LPG · 기본 휘발유. */
    private fun product(ask: String): Pair<String, String> = when {
        // The checks run in order, so diesel words win over "고급". Any "가스" in the question selects
        // LPG.
        ask.contains("경유") || ask.contains("디젤") -> "D047" to "경유"
        ask.contains("고급") -> "B034" to "고급휘발유"
        ask.contains("LPG", ignoreCase = true) || ask.contains("가스") -> "K015" to "LPG"
        else -> "B027" to "휘발유"
    }

    fun run(env: ToolEnv, ask: String, onStep: (String) -> Unit): Reply? {
        // With no location the method returns null before onStep is called.
        val loc = Device.locationOrAsk(env.ctx) ?: return null
        val (lat, lng) = loc.first to loc.second
        val (fuel, label) = product(ask)
        val step = "근처 $label 최저가 주유소 조회"
        onStep(step)

        // KATEC 좌표로 반경 내 주유소 가격 조회, 3곳 미만이면 반경을 넓혀 재조회
        val (x, y) = Katec.fromWgs84(lat, lng)
        val r3000 = fetch(env, x, y, 3000, fuel)
        // If the 3 km search returns 2 stations, it searches again at 5 km and keeps the 2 only if
        // that second search is empty. A 3 km result of zero skips widening and goes straight to
        // the map fallback.
        val list = if (r3000.isNotEmpty() && r3000.size < 3) fetch(env, x, y, 5000, fuel).ifEmpty { r3000 } else r3000
        if (list.isEmpty()) return byMap(env, lat, lng, label, step) // 결과가 없을 때만 카카오맵 폴백

        val places = JSONArray()
        list.sortedBy { it.optDouble("PRICE", 9.0e9) }.take(5).forEach { s ->
            val (slat, slng) = Katec.toWgs84(s.optDouble("GIS_X_COOR"), s.optDouble("GIS_Y_COOR"))
            // The price is truncated and grouped, e.g. 1689.0 becomes "1,689".
            val price = "%,d".format(s.optDouble("PRICE").toInt())
            val dm = s.optDouble("DISTANCE", 0.0)
            places.put(
                JSONObject()
                    .put("name", s.optString("OS_NM"))
                    .put("category", "주유소")
                    .put("extra", "$label ${price}원/L")
                    .put("distance", if (dm >= 1000) "%.1fkm".format(dm / 1000) else "${dm.toInt()}m")
                    .put("lat", slat).put("lng", slng)
            )
        }
        // Index 0 exists here because an empty list already returned through byMap.
        val best = places.getJSONObject(0)
        val card = JSONObject().put("type", "places")
            .put("title", "근처 $label 싼 주유소 ${places.length()}곳")
            .put("subtitle", "오피넷 · 반경 안 가격순")
            .put("items", places)
        val msg = "가장 싼 곳은 ${best.optString("name")}, ${best.optString("extra")}예요. 길안내를 누르면 바로 안내해요."
        return Reply(msg, JSONArray().put(card), listOf(step))
    }

    /** 폴백: 카카오맵에 "지역명 + 주유소" 로 검색해 표시된 가격을 파싱. */
    private fun byMap(env: ToolEnv, lat: Double, lng: Double, label: String, step: String): Reply? {
        // Any failure or a blank region name ends the fallback with null.
        val station = runCatching { PublicKr.region(env.ctx, lat, lng)?.second }.getOrNull() ?: ""
        if (station.isBlank()) return null
        // With label 휘발유, the listing text "휘발유 1,689" captures "1,689". Only four-digit prices,
        // with or without a comma, match.
        val priceRe = Regex(Regex.escape(label) + """\s*([0-9],?[0-9]{3})""")
        val found = linkedMapOf<String, Pair<Int, JSONObject>>()
        // Tries the full region name first, then the name minus its last word. For "서울 강남구 역삼동"
        // that second query is "서울 강남구". distinct drops a repeated query.
        for (q in listOf(station, station.substringBeforeLast(" ", "")).filter { it.isNotBlank() }.distinct()) {
            // Results are read back from env.places, not from the return value. A failing call is
            // ignored.
            runCatching { ToolRegistry.run(env, "map_places", JSONObject().put("query", "$q 주유소").put("sources", "kakao")) }
            for (i in 0 until env.places.length()) {
                val p = env.places.getJSONObject(i)
                val m = priceRe.find(p.optString("extra")) ?: continue
                val price = m.groupValues[1].replace(",", "").toIntOrNull() ?: continue
                // The first price seen for a name is kept, and entries with lat 0 are skipped.
                if (p.optDouble("lat", 0.0) != 0.0) found.putIfAbsent(p.optString("name"), price to p)
            }
            if (found.size >= 3) break
        }
        if (found.isEmpty()) return null
        val places = JSONArray()
        fun km(p: JSONObject): Double {
            val d = floatArrayOf(0f)
            Location.distanceBetween(lat, lng, p.optDouble("lat"), p.optDouble("lng"), d)
            return d[0] / 1000.0
        }
        // If every candidate is beyond 7 km, all of them are kept.
        found.values.filter { km(it.second) <= 7.0 } // 7km 밖 결과는 제외, 남는 게 없으면 전부 사용
            .ifEmpty { found.values.toList() }
            .sortedBy { it.first }.take(5).forEach { (price, p) ->
                val dk = km(p)
                // The place is copied through its JSON text before editing, so the entries in
                // env.places stay unchanged.
                places.put(JSONObject(p.toString()).put("category", "주유소").put("extra", "$label ${"%,d".format(price)}원/L")
                    .put("distance", if (dk >= 1) "%.1fkm".format(dk) else "${(dk * 1000).toInt()}m"))
            }
        val best = places.getJSONObject(0)
        val card = JSONObject().put("type", "places").put("title", "근처 $label 싼 주유소 ${places.length()}곳")
            .put("subtitle", "카카오맵 표시 가격 · 가격순").put("items", places)
        val msg = "가장 싼 곳은 ${best.optString("name")}, ${best.optString("extra")}예요. 길안내를 누르면 바로 안내해요."
        return Reply(msg, JSONArray().put(card), listOf(step))
    }

    private fun fetch(env: ToolEnv, x: Double, y: Double, radius: Int, fuel: String): List<JSONObject> {
        // Locale.US keeps a dot as the decimal separator in the coordinates.
        val url = "https://tools.example/v1/opinet/around?x=%.1f&y=%.1f&radius=%d&prodcd=%s&sort=1"
            .format(Locale.US, x, y, radius, fuel)
        val raw = runCatching {
            ToolRegistry.run(env, "k_skill", JSONObject().put("action", "get").put("url", url))
        }.getOrDefault("")
        // The tool reply is expected to start with a status line, with the JSON body after the
        // first newline.
        if (!raw.startsWith("HTTP 200")) return emptyList()
        val oil = runCatching {
            JSONObject(raw.substringAfter("\n")).optJSONObject("RESULT")?.optJSONArray("OIL")
        }.getOrNull() ?: return emptyList()
        // Stations with a missing or zero price are dropped.
        return (0 until oil.length()).map { oil.getJSONObject(it) }.filter { it.optDouble("PRICE", 0.0) > 0 }
    }
}
