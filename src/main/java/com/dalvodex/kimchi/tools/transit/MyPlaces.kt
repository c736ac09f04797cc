/*
 * Keeps a home and a work place as one JSON object in shared preferences, maps spoken phrases to
 * those two keys, and turns place names into coordinates through the public OpenStreetMap
 * Nominatim search. Geocoding results are also cached in a separate preferences file. Control runs
 * from dialog to edit: the chosen place is then geocoded or read from the device location on a
 * worker thread, and saved on the UI thread. Each save or remove rereads the whole object from
 * preferences and writes it all back.
 */
package com.dalvodex.kimchi.tools.transit

import android.app.Activity
import android.content.Context
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.dalvodex.kimchi.Device
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.ToolText
import com.dalvodex.kimchi.tr
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 집/회사 좌표 등록 — 발화 문구에서 집/회사를 알아보는 데 쓴다.
 *  - 저장: prefs kimchi_prefs 의 my_places = {"home": {name, lat, lng, saved}, "work": {...}}
 *  - 좌표: 지오코딩하거나 "현재 위치" 사용
 *  - 음성키: 집|자택|home|퇴근 / 회사|직장|사무실|work|office|출근  (keyOf)
 *  - geocode()는 네트워크 I/O — 백그라운드 스레드에서 호출.
 */
object MyPlaces {

    private const val KEY = "my_places"

    /**
     * The order matters because dialog turns the tapped row index back into a key with KEYS[w].
     */
    val KEYS = listOf("home", "work")
    /**
     * Any key other than "home" is treated as work here and in shown and icon.
     */
    fun label(key: String) = if (key == "home") "집" else "회사"
    fun shown(key: String) = ToolText.tn(if (key == "home") R.string.t_mp_home else R.string.t_mp_work) ?: label(key)
    fun icon(key: String) = if (key == "home") "🏠" else "🏢"

    private fun sp(ctx: Context) =
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    /**
     * Unparsable stored JSON becomes an empty object, so get returns null instead of throwing.
     */
    private fun all(ctx: Context): JSONObject =
        runCatching { JSONObject(sp(ctx).getString(KEY, "{}")) }.getOrElse { JSONObject() }

    /** 등록된 장소. 없거나 이름이 비어 있으면 null. */
    fun get(ctx: Context, key: String): RoutePlan.Place? {
        // A missing lat or lng reads as 0.0. Only a blank name makes the place count as
        // unregistered.
        val o = all(ctx).optJSONObject(key) ?: return null
        return RoutePlan.Place(o.optString("name"), o.optDouble("lat", 0.0), o.optDouble("lng", 0.0))
            .takeIf { it.name.isNotBlank() }
    }

    fun save(ctx: Context, key: String, p: RoutePlan.Place) {
        // This is a read-modify-write of the whole object. put replaces any earlier entry for the
        // same key, and "saved" holds epoch milliseconds.
        val o = all(ctx).put(key, JSONObject()
            .put("name", p.name).put("lat", p.lat).put("lng", p.lng)
            .put("saved", System.currentTimeMillis()))
        sp(ctx).edit().putString(KEY, o.toString()).apply()
    }

    fun remove(ctx: Context, key: String) {
        val o = all(ctx); o.remove(key)
        sp(ctx).edit().putString(KEY, o.toString()).apply()
    }

    /** 발화 문구 → home/work/null. "우리 집으로 가는" · "내 회사까지" 모두 매칭. */
    fun keyOf(text: String): String? {
        // Spaces are removed first, so "우리 집으로" becomes "우리집으로" and the anchored prefix can match.
        // "집중해" matches "집" but also the exclusion, so it returns null. "집에서출근" returns home,
        // because home is tested before work.
        val s = text.replace(" ", "")
        val home = Regex("^(우리|내)?(집|자택|home)(으로|에|까지|에서|가는|으로가는|길)?").containsMatchIn(s)
            && !Regex("^집[합중단계]").containsMatchIn(s)   // "집합"·"집중" 등 오인식 방지
        if (home || Regex("퇴근").containsMatchIn(s)) return "home"
        // "출근" matches anywhere in the text, while the other work words must start it.
        return if (Regex("^(우리|내)?(회사|직장|사무실|work|office)|출근").containsMatchIn(s)) "work" else null
    }

    /** 발화가 "내 위치/여기" 를 가리키는지 (지오코딩 대신 기기 GPS 사용). */
    fun isHere(text: String): Boolean =
        text.isBlank() ||
        Regex("^(내\\s*위치|여기|현재\\s*위치|지금\\s*위치|현위치|here)$").matches(text.trim())

    /** 주소/장소명 → 좌표. near(예: 현재 위치)를 주면 그 근처 범위로 결과를 한정.
     *  (백그라운드 스레드에서 호출 — 네트워크 I/O.) */
    fun geocode(q: String, near: RoutePlan.Place? = null): RoutePlan.Place? = runCatching {
        // This builds a box of ±0.15 longitude and ±0.12 latitude. With near at 37.5, 127.0 it
        // gives roughly viewbox=126.85,37.62,127.15,37.38, and bounded=1 keeps results inside that
        // box.
        val bias = if (near == null) "" else
            "&viewbox=${near.lng - .15},${near.lat + .12},${near.lng + .15},${near.lat - .12}&bounded=1"
        // countrycodes=kr — 대한민국으로 후보 좁힘. 타임아웃 8초.
        val u = "https://nominatim.openstreetmap.org/search?format=json&limit=1&countrycodes=kr" +
                "&accept-language=ko$bias&q=" + URLEncoder.encode(q, "UTF-8")
        val c = URL(u).openConnection() as HttpURLConnection
        c.setRequestProperty("User-Agent", "Kimchi-Android/0.2"); c.connectTimeout = 8000; c.readTimeout = 8000
        val j = try { JSONArray(c.inputStream.bufferedReader().use { it.readText() }) } finally { c.disconnect() }
        // With limit=1 only the first hit is read, and an empty array gives null. The result keeps
        // the query q as its name. Any network, timeout or parse failure inside runCatching also
        // yields null.
        j.optJSONObject(0)?.let { RoutePlan.Place(q, it.getString("lat").toDouble(), it.getString("lon").toDouble()) }
    }.getOrNull()

    /** 지오코딩 결과 캐시(prefs kimchi_geo) 조회. 600건 넘으면 saveGeo()가 먼저 저장된 200건 폐기. */
    fun savedGeo(ctx: Context, q: String): RoutePlan.Place? = runCatching {
        // The cache is keyed by the exact query string, with [lat, lng] as the value.
        val o = JSONObject(ctx.getSharedPreferences("kimchi_geo", Context.MODE_PRIVATE).getString("g", "{}")!!)
        o.optJSONArray(q)?.let { RoutePlan.Place(q, it.getDouble(0), it.getDouble(1)) }
    }.getOrNull()

    /**
     * The lock is on the MyPlaces object, so concurrent saveGeo calls in one process run one at a
     * time.
     */
    @Synchronized
    fun saveGeo(ctx: Context, q: String, p: RoutePlan.Place) {
        runCatching {
            val sp = ctx.getSharedPreferences("kimchi_geo", Context.MODE_PRIVATE)
            val o = JSONObject(sp.getString("g", "{}")!!)
            // Trimming starts only above 600 entries. It drops the first 200 keys in keys()
            // iteration order, so 601 entries become 401 before the new one is added.
            if (o.length() > 600) {                                            // 먼저 저장된 키 200개 제거
                val drop = o.keys().asSequence().toList().take(200)
                for (k in drop) o.remove(k)
            }
            o.put(q, JSONArray().put(p.lat).put(p.lng))
            sp.edit().putString("g", o.toString()).apply()
        }
    }

    /** 현재 등록된 장소 요약 + 보기(수정) 메뉴. */
    fun dialog(act: Activity) {
        val items = KEYS.map { k ->
            val p = get(act, k)
            // Each row rereads preferences through get and falls back to the "none" text.
            val st = p?.name ?: tr(act, R.string.t_mp_none)
            "${icon(k)}  ${shown(k)} · $st"
        }
        AlertDialog.Builder(act)
            .setTitle("🏠 " + tr(act, R.string.t_lb_069))
            .setItems(items.toTypedArray()) { _, w -> edit(act, KEYS[w]) }
            .setNegativeButton(tr(act, R.string.t_mp_close), null)
            .show()
    }

    /** 단일 장소 편집 — 직접 주소(지오코딩) 또는 "현재 위치" 사용. */
    private fun edit(act: Activity, key: String) {
        val et = EditText(act).apply {
            hint = tr(act, R.string.t_mp_hint); setText(get(act, key)?.name ?: ""); setSingleLine()
        }
        val box = FrameLayout(act).apply {
            // The padding is 20dp in pixels: at density 3 that is 60px on the sides and 30px on
            // top.
            val pad = (20 * act.resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, 0); addView(et)
        }
        // The negative button's label is fixed when the dialog is built: delete if a place exists,
        // cancel otherwise. get is checked again on click before removing.
        AlertDialog.Builder(act).setTitle("${icon(key)} ${shown(key)}").setView(box)
            .setPositiveButton(tr(act, R.string.t_lb_135)) { _, _ ->
                val q = et.text.toString().trim(); if (q.isEmpty()) return@setPositiveButton
                Thread {                                                          // 네트워크 I/O → 백그라운드
                    // No near bias is passed, so the search covers all of Korea.
                    val p = geocode(q)
                    // Saving and toasts run back on the UI thread after the worker finishes.
                    act.runOnUiThread {
                        if (p == null) Toast.makeText(act, tr(act, R.string.t_mp_not_found), Toast.LENGTH_LONG).show()
                        else { save(act, key, p.copy(name = q)); Toast.makeText(act, tr(act, R.string.t_mp_saved, shown(key)), Toast.LENGTH_SHORT).show() }
                    }
                }.start()
            }
            .setNeutralButton(tr(act, R.string.t_mp_here)) { _, _ ->
                Thread {
                    // The pair's first and second values are stored as lat and lng.
                    val here = Device.location(act)
                    act.runOnUiThread {
                        if (here == null) Toast.makeText(act, tr(act, R.string.t_mp_no_loc), Toast.LENGTH_LONG).show()
                        else { save(act, key, RoutePlan.Place(label(key), here.first, here.second))
                               Toast.makeText(act, tr(act, R.string.t_mp_set_here, shown(key)), Toast.LENGTH_SHORT).show() }
                    }
                }.start()
            }
            .setNegativeButton(tr(act, if (get(act, key) != null) R.string.t_lb_028 else R.string.t_mp_cancel)) { _, _ ->
                if (get(act, key) != null) remove(act, key)
            }.show()
    }
}
