package com.dalvodex.kimchi.tools.data

import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlin.math.roundToInt
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 비행기 실시간 위치 — 키·계정 없음.
 *   · 위치·항적: OpenSky Network REST
 *   · 출발·도착: adsbdb callsign 조회, 없으면 hexdb 정적 경로
 * ※ OpenSky 는 '현재' 속도만 주므로 ETA 는 참고용 추정치.
 */
object Planes {

    private val http = OkHttpClient.Builder()
        .callTimeout(25, TimeUnit.SECONDS)
        .build()

    private const val OS = "https://opensky-network.org/api"

    // IATA 2글자 → ICAO 3글자 (callsign 은 ICAO 형식: 예 KE123 → KAL123). 없으면 사용자가 ICAO 로 직접 입력.
    val ICAO = mapOf(
        "KE" to "KAL", "OZ" to "AAR", "7C" to "JJA", "LJ" to "JNA", "TW" to "TWB", "BX" to "ABL", "ZE" to "ESR", "RS" to "ASV", "YP" to "APZ", "RF" to "EOK",
        "JL" to "JAL", "NH" to "ANA", "CX" to "CPA", "SQ" to "SIA", "TG" to "THA", "VN" to "HVN", "CI" to "CAL", "BR" to "EVA", "MU" to "CES", "CA" to "CCA", "CZ" to "CSN",
        "UA" to "UAL", "DL" to "DAL", "AA" to "AAL", "VJ" to "VJC", "5J" to "CEB", // 미·동남아
    )

    /** "KE123" → "KAL123"(IATA+편명을 ICAO callsign 으로). 이미 ICAO 형식(AAL123)이면 그대로. */
    fun callsign(flight: String): String? {
        val f = flight.uppercase().replace(" ", "")
        // A three-letter prefix with digits is already an ICAO callsign and is returned unchanged,
        // so "KAL123" is never looked up in the table.
        if (Regex("""^[A-Z]{3}\d{1,4}$""").find(f) != null) return f   // 이미 ICAO 형식
        val m = Regex("""^([A-Z0-9]{2})(\d{1,4})$""").find(f) ?: return null
        val icao = ICAO[m.groupValues[1]] ?: return null
        return icao + m.groupValues[2]
    }

    /** 두 좌표 사이 거리(km) — Haversine(지구 곡률 고려). 근접 판정·남은거리에 사용. */
    fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2).pow(2) + Math.cos(Math.toRadians(lat1)) *
            Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2).pow(2)
        // Uses a 6371 km Earth radius. For example, one degree of latitude gives about 111 km.
        return 2 * 6371 * Math.asin(Math.sqrt(a))
    }

    private fun get(url: String): String {
        val req = Request.Builder().url(url)
            .header("User-Agent", "Kimchi-Android (open-source assistant)")
            .build()
        // A failed status or missing body gives "", which callers replace with "{}" to get empty
        // results. Network exceptions are not caught here and reach the caller.
        http.newCall(req).execute().use { return if (it.isSuccessful) it.body?.string() ?: "" else "" }
    }

    /** states 배열 1행 → JSONObject (0 icao24 1 callsign 3 시각 5 lon 6 lat 7 baro_alt 8 on_ground 9 velocity(m/s) 10 heading 13 geo_alt) */
    private fun plane(s: JSONArray) = JSONObject()
        .put("icao24", s.optString(0))
        .put("call", s.optString(1).trim())
        .put("lat", s.optDouble(6))
        .put("lon", s.optDouble(5))
        .put("alt_m", if (s.isNull(7)) s.optDouble(13, 0.0) else s.optDouble(7))
        .put("speed_kmh", if (!s.isNull(9)) (s.optDouble(9) * 3.6).toInt() else 0)
        .put("heading", s.optDouble(10, 0.0))
        .put("on_ground", s.optBoolean(8))
        .put("at", s.optLong(3))

    /** bbox 안의 비행기 목록(좌표 없는 행은 뺌). 인자는 [south, west, north, east]. */
    fun area(lamin: Double, lomin: Double, lamax: Double, lomax: Double): JSONArray {
        val j = JSONObject(get("$OS/states/all?lamin=$lamin&lomin=$lomin&lamax=$lamax&lomax=$lomax").ifBlank { "{}" })
        val states = j.optJSONArray("states") ?: JSONArray()
        val out = JSONArray()
        for (i in 0 until states.length()) {
            val s = states.optJSONArray(i) ?: continue
            // Only latitude is checked, so a row that has latitude but no longitude is still kept.
            if (s.isNull(6)) continue   // 좌표 없음
            out.put(plane(s))
        }
        return out
    }

    /**
     * 항공로(출발·도착) — adsbdb callsign 조회, 없으면 hexdb 정적 경로("ICAO-ICAO")로 폴백.
     * 폴백 쪽 좌표는 hexdb airport API로 해석. 실패하면 null.
     */
    fun route(call: String): Pair<JSONObject, JSONObject>? = runCatching {
        val j = JSONObject(get("https://api.adsbdb.com/v0/callsign/$call").ifBlank { "{}" })
        val r = j.optJSONObject("response")?.optJSONObject("flightroute")
        // getJSONObject throws if origin or destination is missing, and runCatching then turns the
        // whole result into null.
        if (r != null) return routeEnd(r.getJSONObject("origin")) to routeEnd(r.getJSONObject("destination"))
        val icaos = JSONObject(get("https://hexdb.io/api/v1/route/icao/$call").ifBlank { "{}" })
            .optString("route").split("-")
        // A blank route splits to [""], so its size is 1. First and last are used, so any
        // intermediate stops are ignored.
        if (icaos.size < 2) return null
        // This call has no blank fallback, so a failed airport lookup throws and route returns
        // null.
        fun ap(i: String) = JSONObject(get("https://hexdb.io/api/v1/airport/icao/$i"))
        routeAirport(::ap, icaos.first()) to routeAirport(::ap, icaos.last())
    }.getOrNull()

    private fun routeEnd(o: JSONObject) = JSONObject()
        .put("code", o.optString("iata_code").ifBlank { o.optString("icao_code") })
        .put("name", o.optString("municipality").ifBlank { o.optString("name") })
        .put("lat", o.optDouble("latitude")).put("lon", o.optDouble("longitude"))

    private fun routeAirport(ap: (String) -> JSONObject, icao: String) = ap(icao).let {
        JSONObject().put("code", it.optString("iata").ifBlank { icao })
            .put("name", it.optString("airport")).put("lat", it.optDouble("latitude")).put("lon", it.optDouble("longitude"))
    }

    /** 항적(진행 경로) — [lat, lon] 점 목록. */
    fun track(icao24: String): JSONArray {
        val path = JSONObject(get("$OS/tracks/all?icao24=$icao24&time=0").ifBlank { "{}" }).optJSONArray("path") ?: return JSONArray()
        // 450 points gives step 3, keeping 150 points. 299 points gives step 1, keeping all 299.
        val step = maxOf(1, path.length() / 150)   // ~150점 넘기면 샘플, 짧은 항적은 전부
        val out = JSONArray()
        var i = 0
        // Path entries start with time, so indexes 1 and 2 are latitude and longitude.
        while (i < path.length()) { val p = path.getJSONArray(i); out.put(JSONArray().put(p.optDouble(1)).put(p.optDouble(2))); i += step }
        return out
    }

    /**
     * 지도용 정보 붙이기 — 출발·도착, 항적, 남은거리·ETA.
     */
    fun enrich(p: JSONObject, dep: JSONObject?, arr: JSONObject?, trk: JSONArray): JSONObject {
        // 교차검증 실패하면 경로랑 ETA 둘 다 안 그린다 — 고도 3000m 위인데 항적 첫 점이 출발 공항에서 200km 넘게 떨어졌으면 불일치.
        val rejected = dep != null && trk.length() > 0 && run {
            val cur = trk.getJSONArray(0)
            // Index 0 is the first point of the path. A zero latitude skips the check, and an
            // empty track never rejects.
            p.optDouble("alt_m") > 3000 && cur.optDouble(0) != 0.0 && km(cur.optDouble(0), cur.optDouble(1), dep.optDouble("lat"), dep.optDouble("lon")) > 200
        }
        // A rejected departure also drops the arrival, so no remaining distance or ETA is set.
        val dep2 = if (rejected) null else dep
        val arr2 = if (rejected) null else arr
        if (dep2 != null) p.put("dep", dep2)
        if (arr2 != null) p.put("arr", arr2)
        p.put("track", trk)
        // 남은거리(km)는 arr 가 있을 때, ETA(분)는 시속 150km 넘게 비행 중일 때만.
        if (arr2 != null) {
            val left = km(p.optDouble("lat"), p.optDouble("lon"), arr2.optDouble("lat"), arr2.optDouble("lon"))
            p.put("left_km", left.roundToInt())
            val sp = p.optDouble("speed_kmh")
            // 900 km left at 600 km/h gives an ETA of 90 minutes.
            if (sp > 150 && !p.optBoolean("on_ground")) p.put("eta_min", (left / sp * 60).roundToInt())
        }
        return p
    }

    /**
     * 편명 있는 항공편.
     * 반환: {rows:[...], note} — 아시아·태평양 bbox 의 항공 트래픽을 받아 편명 매칭.
     * ⚠ 그 범위 하늘에 그 편이 있어야 잡힌다 — 못 찾으면 note 로 안내.
     */
    fun find(flight: String): JSONObject {
        val cs = callsign(flight)
            ?: return JSONObject().put("rows", JSONArray()).put("note", "편명을 KE123 처럼 주세요")
        val j = JSONObject(get("$OS/states/all?lamin=-10&lomin=60&lamax=65&lomax=180").ifBlank { "{}" })
        val states = j.optJSONArray("states") ?: JSONArray()
        for (i in 0 until states.length()) {
            val s = states.getJSONArray(i)
            // Callsigns come padded, so they are trimmed. The first matching row wins.
            if (s.optString(1).trim() == cs && !s.isNull(6)) {
                val p = plane(s).put("flight", flight.uppercase().replace(" ", ""))
                    .put("src", "OpenSky Network")
                    .put("map", "https://www.google.com/maps?q=${s.optDouble(6)},${s.optDouble(5)}")
                // 출발·도착·항적 붙이기 → 남은거리·ETA.
                val r = route(cs)
                // A failed track request gives an empty track, which also disables the cross-check
                // in enrich.
                val trk = runCatching { track(p.optString("icao24")) }.getOrDefault(JSONArray())
                enrich(p, r?.first, r?.second, trk)
                return JSONObject().put("rows", JSONArray().put(p))
            }
        }
        return JSONObject().put("rows", JSONArray())
            .put("note", "$cs 은 지금 아시아·태평양 하늘에 안 보임(이륙 전·착륙 뒤·범위 밖)")
    }

    /** 같은 기체를 지금 위치 근처(±2°)에서 icao24 로 다시 찾아 새 위치를 받는다(남은거리/ETA 갱신용).
     *  못 찾으면 null. */
    fun refresh(icao24: String, lat: Double, lon: Double): JSONObject? =
        area(lat - 2, lon - 2, lat + 2, lon + 2).let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it) }.firstOrNull { it.optString("icao24") == icao24 }
        }
}
