/*
 * Runs an agent tool that adds, lists and removes location alerts. An add takes coordinates from
 * the lat/lng arguments. If either is missing, it geocodes the address or place name through the
 * KimchiData backend instead. It then checks fine and background location permission and registers
 * one geofence whose PendingIntent targets ArriveReceiver. Only after that registration succeeds
 * does it append the alert record to a JSON array kept in shared preferences. Remove filters that
 * stored array by place name and unregisters the matching geofence ids, while list only formats
 * it.
 */
package com.dalvodex.kimchi.tools.phone

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.phone.PhoneHub
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import com.dalvodex.kimchi.tools.data.KimchiData
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * 도착/이탈 알림 — 장소(주소→좌표 geocode)에 지오펜스를 걸고, 도달하거나 떠나면 ArriveReceiver 가 알림.
 * 등록된 알림 목록은 SharedPreferences 에 보관.
 */
class ArriveTool : AgentTool {
    override val name = "arrive_alert"

    override fun schema(): JSONObject = ToolKit.fn(name,
        "어떤 곳에 도착하면(또는 떠나면) 알림. action=add(place 이름, address 주소 또는 lat·lng, text 알릴 말, on=enter|exit, radius 미터 기본 200) | list | remove(place). '집에 도착하면 빨래 꺼내라고 알려 줘', '회사 나서면 엄마한테 전화하라고'에 쓴다. 주소만 있으면 좌표는 알아서 찾는다.",
        JSONObject()
            .put("action", ToolKit.s("add | list | remove"))
            .put("place", ToolKit.s("곳 이름"))
            .put("address", ToolKit.s("주소"))
            .put("lat", JSONObject().put("type", "number")).put("lng", JSONObject().put("type", "number"))
            .put("text", ToolKit.s("알릴 말"))
            .put("on", ToolKit.s("enter | exit"))
            .put("radius", JSONObject().put("type", "integer")),
        listOf("action"))

    override fun label(args: JSONObject): String {
        val p = args.optString("place")
        return "📍 ${ToolText.t(R.string.t_lb_arrive)}" + if (p.isBlank()) "" else " · $p"
    }

    override fun run(env: ToolEnv, args: JSONObject): String {
        val ctx = env.ctx
        KimchiData.bind(ctx)
        // A missing action defaults to "add", and any unrecognised action also falls through to
        // the add branch.
        return when (args.optString("action", "add")) {
            "list" -> {
                val a = list(ctx)
                // Each line reads place · trigger · text; any "on" value other than "exit" is
                // shown as arrival.
                if (a.length() == 0) "(도착 알림 없음)" else (0 until a.length()).joinToString("\n") { i ->
                    val o = a.getJSONObject(i); "${o.optString("place")} · ${if (o.optString("on")=="exit") "떠날 때" else "도착하면"} · ${o.optString("text")}"
                }
            }
            "remove" -> {
                val place = args.optString("place")
                val a = list(ctx)
                val kept = JSONArray()
                val dead = mutableListOf<String>()
                // Every record whose place equals the argument exactly is dropped, so duplicates
                // under one name are removed together.
                for (i in 0 until a.length()) {
                    val o = a.getJSONObject(i)
                    if (o.optString("place") == place) dead.add(o.optString("id")) else kept.put(o)
                }
                if (dead.isEmpty()) "그 이름의 도착 알림이 없음" else {
                    // Failures from geofence removal are swallowed and the task is not awaited, so
                    // the stored list is rewritten either way.
                    runCatching { LocationServices.getGeofencingClient(ctx).removeGeofences(dead) }
                    save(ctx, kept)
                    "$place 도착 알림을 지웠음"
                }
            }
            else -> {
                val place = args.optString("place")
                if (place.isBlank()) return "곳 이름이 필요"
                // NaN marks a missing coordinate; if either one is missing, both are replaced by
                // the geocode result.
                var lat = args.optDouble("lat", Double.NaN)
                var lng = args.optDouble("lng", Double.NaN)
                if (lat.isNaN() || lng.isNaN()) {
                    val q = args.optString("address").ifBlank { place }
                    val g = geocode(q)
                    if (g != null) {
                        lat = g.first; lng = g.second
                    }
                }
                if (lat.isNaN() || lng.isNaN()) return "그 곳의 위치를 찾지 못함. 주소를 ask_choices 로 물어볼 것"
                if (!PhoneHub.ensure(ctx, listOf(Manifest.permission.ACCESS_FINE_LOCATION)))
                    return "정확한 위치 허락이 없음"
                // From Android 10 (Q), background location is a separate permission, and without
                // it geofence events cannot arrive once the app is closed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && !PhoneHub.ensure(ctx, listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)))
                    return "'항상 허용' 위치 허락이 없어 앱을 닫으면 도착을 알 수 없음. 사용자에게 설정 > 위치 > 항상 허용을 켜 달라고 할 것"
                val on = args.optString("on")
                val exit = on == "exit"
                // The id is both the geofence request id and the key that remove later passes to
                // removeGeofences.
                val id = "arr_${System.currentTimeMillis()}"
                val req = GeofencingRequest.Builder().setInitialTrigger(0)
                    .addGeofence(Geofence.Builder().setRequestId(id)
                        .setCircularRegion(lat, lng, args.optInt("radius", 200).coerceIn(100, 2000).toFloat())
                        .setExpirationDuration(30L * 24 * 3600_000)
                        .setTransitionTypes(if (exit) Geofence.GEOFENCE_TRANSITION_EXIT else Geofence.GEOFENCE_TRANSITION_ENTER)
                        .build())
                    .build()
                // The same request code and Intent give one shared PendingIntent for all alerts;
                // FLAG_MUTABLE lets the location service add the triggering geofence data to it.
                val pi = PendingIntent.getBroadcast(ctx, 31, Intent(ctx, ArriveReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                val r = runCatching {
                    // Blocks for up to 15 seconds; on a timeout or failure the error message is
                    // returned and nothing is saved.
                    Tasks.await(LocationServices.getGeofencingClient(ctx).addGeofences(req, pi), 15, TimeUnit.SECONDS)
                }
                r.exceptionOrNull()?.let { return "도착 알림을 걸지 못함: ${it.message}" }
                // The record keeps the same id as the geofence, which is how remove ties the two
                // together.
                val a = list(ctx).put(JSONObject()
                    .put("id", id).put("place", place).put("text", args.optString("text"))
                    .put("on", if (exit) "exit" else "enter").put("lat", lat).put("lng", lng))
                save(ctx, a)
                "$place ${if (exit) "떠날 때" else "도착하면"} 알림을 걸었음(30일 동안)"
            }
        }
    }

    companion object {
        /**
         * Built on the first geocode call; callTimeout caps the whole request at 12 seconds.
         */
        private val http by lazy { OkHttpClient.Builder().callTimeout(12, TimeUnit.SECONDS).build() }

        /**
         * Missing or unparseable stored JSON yields an empty array instead of throwing.
         */
        fun list(ctx: Context): JSONArray =
            runCatching { JSONArray(ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).getString("arrive_alerts", "[]")) }.getOrDefault(JSONArray())

        fun save(ctx: Context, a: JSONArray) =
            ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit().putString("arrive_alerts", a.toString()).apply()

        /** 주소/장소 문자열 → (lat, lng). Kakao geocode. */
        fun geocode(q: String): Pair<Double, Double>? = runCatching {
            // URLEncoder writes spaces as "+", which is rewritten to "%20" for the query string.
            val path = "/v1/kakao-local/geocode?query=${URLEncoder.encode(q, "UTF-8").replace("+", "%20")}"
            // Auth headers are derived from the path, so the same path string must be the one
            // requested.
            val req = Request.Builder().url(KimchiData.base() + path)
                .also { b -> KimchiData.authHeaders(path).forEach { (k, v) -> b.header(k, v) } }.build()
            // Any network or parse exception becomes null, which run reports as a place it could
            // not find.
            http.newCall(req).execute().use { parse(it.body?.string().orEmpty()) }
        }.getOrNull()

        fun parse(body: String): Pair<Double, Double>? = runCatching {
            // Only the first document is used; y is read as latitude and x as longitude, both as
            // numeric strings.
            val d = JSONObject(body).optJSONArray("documents")?.optJSONObject(0) ?: return null
            val lat = d.optString("y").toDoubleOrNull() ?: return null
            val lng = d.optString("x").toDoubleOrNull() ?: return null
            lat to lng
        }.getOrNull()
    }
}
