/*
 * Answers Korean public-data questions (short-range weather, nearby bus stops, pharmacies open now
 * and emergency-room beds) by turning a place name or the device location into coordinates and
 * then fetching rows from KimchiData. where resolves the place, grid projects coordinates onto the
 * forecast grid for weather, region reverse-geocodes to province and district for the pharmacy and
 * ER queries, and km orders results by distance. Each fetcher calls KimchiData.bind before
 * KimchiData.get and wraps its work in runCatching, so any thrown error becomes a null result.
 * busLine formats the JSONObject that bus returns.
 */
package com.dalvodex.kimchi.tools.data

import android.content.Context
import android.location.Geocoder
import com.dalvodex.kimchi.Device
import com.dalvodex.kimchi.tools.transit.MyPlaces
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.tan
import org.json.JSONArray
import org.json.JSONObject

/**
 * 한국 공공데이터 도구: 기상청 단기예보(격자 변환 직접 포함),
 * 주변 버스 정류장, 문 연 약국, 응급실 가용 병상.
 * 지오코딩은 기기 내장 Geocoder(한국어) 사용.
 */
object PublicKr {
    /**
     * Projection parameters for grid: RE is divided by GRID so projected distances come out in
     * grid cells, SLAT1 and SLAT2 are the two standard parallels in degrees, OLON and OLAT the
     * origin, and XO and YO the grid indices added at that origin.
     */
    private const val RE = 6371.00877
    private const val GRID = 5.0
    private const val SLAT1 = 30.0; private const val SLAT2 = 60.0
    private const val OLON = 126.0; private const val OLAT = 38.0
    private const val XO = 43; private const val YO = 136

    /** 위경도 → 기상청 격자 */
    fun grid(lat: Double, lon: Double): Pair<Int, Int> {
        val d = PI / 180.0
        val re = RE / GRID
        val slat1 = SLAT1 * d; val slat2 = SLAT2 * d
        val olon = OLON * d; val olat = OLAT * d
        // Lambert conformal conic: sn is the cone constant from the two standard parallels, sf the
        // scale factor, ro the radius at the origin latitude and ra the radius at the input
        // latitude.
        var sn = tan(PI * 0.25 + slat2 * 0.5) / tan(PI * 0.25 + slat1 * 0.5)
        sn = ln(cos(slat1) / cos(slat2)) / ln(sn)
        var sf = tan(PI * 0.25 + slat1 * 0.5); sf = sf.pow(sn) * cos(slat1) / sn
        var ro = tan(PI * 0.25 + olat * 0.5); ro = re * sf / ro.pow(sn)
        var ra = tan(PI * 0.25 + lat * d * 0.5); ra = re * sf / ra.pow(sn)
        var theta = lon * d - olon
        // Wraps the longitude difference into -PI..PI before scaling by sn, so a point across the
        // wrap does not yield an angle off by a full turn.
        if (theta > PI) theta -= 2.0 * PI
        if (theta < -PI) theta += 2.0 * PI
        theta *= sn
        // Adding 0.5 and flooring rounds to the nearest cell index.
        val nx = floor(ra * sin(theta) + XO + 0.5).toInt()
        val ny = floor(ro - ra * cos(theta) + YO + 0.5).toInt()
        return nx to ny
    }

    fun weather(ctx: Context, place: String): String? = runCatching {
        // return null leaves weather itself because runCatching is inline; an unresolved place, a
        // missing rows array or an empty one all give null.
        val (lat, lon, label) = where(ctx, place) ?: return null
        val (nx, ny) = grid(lat, lon)
        KimchiData.bind(ctx)
        val fc = KimchiData.get("forecast", mapOf("nx" to nx.toString(), "ny" to ny.toString()))
        val rows = fc.optJSONArray("rows") ?: return null
        if (rows.length() == 0) return null
        // A missing now object becomes an empty one, so the opt calls fall back to their defaults
        // instead of failing.
        val now = fc.optJSONObject("now") ?: JSONObject()
        val sb = StringBuilder(
            "$label 지금 ${now.optDouble("temp")}°C, ${now.optString("sky")}, " +
                    "습도 ${now.optInt("hum")}%, 바람 ${now.optDouble("wind")}m/s " +
                    "(기상청 동네예보, ${fc.optString("region")})\n"
        )
        for (i in 0 until rows.length()) {
            val r = rows.getJSONObject(i)
            val ds = r.optString("date")
            // Dates are expected as eight digits yyyyMMdd and printed as yyyy-MM-dd; a shorter
            // string makes substring throw, which runCatching turns into null for the whole
            // forecast.
            sb.append(
                "${ds.take(4)}-${ds.substring(4, 6)}-${ds.substring(6, 8)}: " +
                        "${r.opt("min")}~${r.opt("max")}°C, ${r.optString("sky")}, " +
                        "비 확률 ${r.opt("pop")}%\n"
            )
        }
        // The UV line is added only when the response carries a uv object.
        fc.optJSONObject("uv")?.let {
            sb.append("자외선 오늘 최고 ${it.optInt("max")}(${it.optString("grade")})\n")
        }
        sb.append("(출처: 기상청)").toString()
    }.getOrNull()

    /** 장소 → (위도, 경도, 표시이름). 빈 값 = 내 위치 */
    fun where(ctx: Context, place: String): Triple<Double, Double, String>? {
        // A blank place uses the device location labelled 현재 위치; otherwise the first Geocoder
        // match is used with the user's text as label, and an exception or no match gives null.
        return if (place.isBlank()) Device.locationOrAsk(ctx)
            ?.let { Triple(it.first, it.second, "현재 위치") }
        else runCatching {
            @Suppress("DEPRECATION")
            Geocoder(ctx, Locale.KOREA).getFromLocationName(place, 1)
                ?.firstOrNull()?.let { Triple(it.latitude, it.longitude, place) }
        }.getOrNull()
    }

    /** 좌표 → (시·도, 시·군·구) */
    fun region(ctx: Context, lat: Double, lon: Double): Pair<String, String>? {
        val a = runCatching {
            @Suppress("DEPRECATION")
            Geocoder(ctx, Locale.KOREA).getFromLocation(lat, lon, 1)?.firstOrNull()
        }.getOrNull() ?: return null
        // Without a province there is no usable region, so null; a missing locality or subLocality
        // becomes an empty string for the rules below.
        val sido = a.adminArea ?: return null
        var gu = a.locality ?: ""
        val sub = a.subLocality ?: ""
        // 도 안의 시에 딸린 구는 "시 구"로 붙이고, 구·군이 따로 있으면 그것을 씀
        if (sido.endsWith("도") && gu.endsWith("시") && sub.endsWith("구")) gu = "$gu $sub"
        else if (sub.endsWith("구") || sub.endsWith("군") || gu.isBlank()) gu = sub
        return sido to gu
    }

    /** 내 주변 정류장(거리순 정렬) */
    fun bus(ctx: Context, place: String, fresh: Boolean = false): JSONObject? = runCatching {
        // 저장해 둔 장소 이름이면 그 좌표를 씀
        val keyName = MyPlaces.keyOf(place)
        // A saved place wins over geocoding; a known key with nothing stored falls back to where,
        // and null from both ends the call.
        val loc = (if (keyName != null) MyPlaces.get(ctx, keyName)
            ?.let { Triple(it.lat, it.lng, MyPlaces.label(keyName)) } else null)
            ?: where(ctx, place) ?: return null
        val (lat, lon, label) = loc
        KimchiData.bind(ctx)
        // Coordinates are snapped to 0.005-degree steps before the query, e.g. 37.5663 × 200 =
        // 7513.26, rounded to 7513, divided back gives 37.565; fresh is sent as 1 or empty.
        val d = KimchiData.get("bus",
            mapOf("lat" to String.format("%.3f", (lat * 200).roundToLong() / 200.0),
                  "lon" to String.format("%.3f", (lon * 200).roundToLong() / 200.0),
            "fresh" to if (fresh) "1" else ""))
        val rows = d.optJSONArray("rows") ?: JSONArray()
        // Stops are ordered by distance from the unsnapped coordinates.
        val sorted = (0 until rows.length()).map { rows.getJSONObject(it) }
            .sortedBy { km(lat, lon, it.optDouble("lat"), it.optDouble("lon")) }
        // put returns the same object, so the response itself, with rows replaced and label added,
        // is the result.
        d.put("rows", JSONArray(sorted)).put("label", label)
    }.getOrNull()

    fun busLine(d: JSONObject, n: Int = 4): String? {
        // Uses only the first row, the nearest stop once bus has sorted them, and lists at most n
        // of its arrivals; missing rows or arrivals give null.
        val node = d.optJSONArray("rows")?.optJSONObject(0) ?: return null
        val arr = node.optJSONArray("arrivals") ?: return null
        if (arr.length() == 0) return null
        val list = (0 until minOf(n, arr.length())).map {
            val a = arr.getJSONObject(it)
            "${a.optString("route")} ${a.optInt("min")}분"
        }
        return "${node.optString("name")}: ${list.joinToString(", ")}"
    }

    /**
     * Distance in km used for every sort here, delegated to Planes.km.
     */
    fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double =
        Planes.km(lat1, lon1, lat2, lon2)

    /** 지금 문 연 약국 — 내 주변 */
    fun pharmacies(ctx: Context, area: String, n: Int = 8): JSONObject? = runCatching {
        val (lat, lon, _) = where(ctx, area) ?: return null
        // Pharmacies are queried by province and district; the coordinates serve only for
        // distance.
        val (sido, gu) = region(ctx, lat, lon) ?: return null
        KimchiData.bind(ctx)
        val d = KimchiData.get("pharmacy", mapOf("sido" to sido, "gu" to gu))
        val rows = d.optJSONArray("rows") ?: JSONArray()
        val list = (0 until rows.length()).map { rows.getJSONObject(it) }
            .onEach { it.put("km", String.format(Locale.US, "%.1f", km(lat, lon, it.optDouble("lat"), it.optDouble("lon"))).toDouble()) }
            .sortedBy { it.optDouble("km") }.take(n)
        JSONObject().put("source", "국립중앙의료원(공식, 지금 영업 시간인 곳)").put("region", "$sido $gu")
            .put("open_now", JSONArray(list.map {
                val u = it.optString("until")   // "2130" → "21:30까지"
                // Output renames lon to lng; until values not exactly four characters long pass
                // through unchanged.
                JSONObject().put("name", it.optString("name")).put("tel", it.optString("tel"))
                    .put("addr", it.optString("addr")).put("km", it.optDouble("km"))
                    .put("until", if (u.length == 4) "${u.take(2)}:${u.drop(2)}까지" else u)
                    .put("lat", it.optDouble("lat")).put("lng", it.optDouble("lon"))
            }))
            .put("note", d.optString("note"))
    }.getOrNull()

    fun ers(ctx: Context, area: String): JSONObject? = runCatching {
        val (lat, lon, _) = where(ctx, area) ?: return null
        val (sido, gu) = region(ctx, lat, lon) ?: return null
        KimchiData.bind(ctx)
        var d = KimchiData.get("er", mapOf("sido" to sido, "gu" to gu))
        // A missing rows array counts as zero rows and also triggers the retry.
        if ((d.optJSONArray("rows")?.length() ?: 0) == 0)
            d = KimchiData.get("er", mapOf("sido" to sido)) // 결과가 없으면 시·도 전체로 재시도
        val rows = d.optJSONArray("rows") ?: JSONArray()
        JSONObject().put("source", "국립중앙의료원 응급실 실시간 가용 병상")
            .put("region", "$sido $gu")
            .put("er", JSONArray((0 until rows.length()).map { rows.getJSONObject(it) }.map {
                // A negative bed count is shown as 포화 with the number, e.g. -2 becomes 포화(-2);
                // otherwise 5 becomes 5병상.
                val b = it.optInt("beds")
                JSONObject().put("name", it.optString("name")).put("tel", it.optString("tel"))
                    .put("beds", if (b < 0) "포화($b)" else "${b}병상")
                    .put("ct", it.optBoolean("ct"))
            }))
            .put("note", d.optString("note"))
    }.getOrNull()
}
