/*
 * Builds a map card for a list of places: a title, a small OpenStreetMap preview drawn by Leaflet
 * inside a WebView, then one row per place with a number badge, name, hours and address, and a
 * directions pill. leaflet turns the items into an inline HTML page. Both mapFrame and bigMap load
 * that page only when at least one item has a nonzero lat, and otherwise load a fallback URL
 * instead. An overlay on the preview catches every touch and opens bigMap in a fullscreen dialog.
 * In path mode, pins get route labels and consecutive pins are joined by lines.
 */
package com.dalvodex.kimchi.cards

import android.app.Dialog
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.view.View
import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.tr
import org.json.JSONArray
import org.json.JSONObject

/** 지도 카드: 제목, 핀 지도(탭하면 전체화면 지도), 이어서 장소 행(번호·이름·영업/주소·길찾기).
 *  장소가 없으면 크게 보기 버튼.
 */
class MapCard(private val h: CardHost) : CardRenderer {
    override val type = "map"

    /** OSM/Leaflet 지도 HTML 만들기(인라인). path=흐름(라벨 핀+선), 아니면 번호 핀. */
    private fun leaflet(items: JSONArray, path: Boolean = false): String {
        // Items whose lat is absent or 0.0 are skipped, but i still counts them, so numbered pin
        // "3" is always the third item and matches the row "3" that render draws.
        val pins = JSONArray()
        for (i in 0 until items.length()) {
            val o = items.getJSONObject(i); val lat = o.optDouble("lat", 0.0); if (lat == 0.0) continue
            // n and c are HTML-encoded because the page script pastes them into marker HTML; t is
            // stored but the script never reads it. In path mode an unlabeled item uses pinLabel,
            // so items at i=3 and i=4 both show "2" ((3+1)/2 and (4+1)/2).
            pins.put(JSONObject()
                .put("n", TextUtils.htmlEncode(if (path) o.optString("label").ifBlank { pinLabel(o.optString("kind"), i) } else "${i + 1}")).put("t", MapLinks.name(o))
                .put("lat", lat).put("lng", o.optDouble("lng"))
                .put("c", TextUtils.htmlEncode(o.optString("color").ifBlank { "#FF6B4A" }))
                .put("kind", o.optString("kind")))
        }
        val safe = pins.toString().replace("</", "<\\/")   // 지도 데이터 안의 '</'가 인라인 스크립트 태그를 끊지 않게.
        // Every drag, zoom, tap and keyboard control is off, so the map cannot be moved. In path
        // mode each segment takes the later pin's color, or the earlier pin's when that is
        // #333333. A segment is thin and dashed when it is the first or last one, or runs from a
        // 하차 pin to a 승차 pin; otherwise it is thick and solid. 출발 and 도착 pins are then moved to
        // the end so their markers are added last. fit runs at once, after 400 ms and on resize,
        // because invalidateSize must re-read a WebView size that may not be final yet.
        return """<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<link rel="stylesheet" href="https://unpkg.com/leaflet@1.9.4/dist/leaflet.css">
<script src="https://unpkg.com/leaflet@1.9.4/dist/leaflet.js"></script>
<style>html,body,#m{margin:0;height:100%}.pin{background:#FF6B4A;color:#fff;border-radius:12px;width:24px;height:24px;line-height:24px;text-align:center;font:bold 13px sans-serif;border:2px solid #fff;box-shadow:0 1px 3px rgba(0,0,0,.4)}</style>
</head><body><div id="m"></div><script>
var P=$safe;
var m=L.map('m',{zoomControl:false,dragging:false,touchZoom:false,scrollWheelZoom:false,doubleClickZoom:false,boxZoom:false,keyboard:false,tap:false});
L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png',{maxZoom:19,attribution:'© OpenStreetMap'}).addTo(m);
var b=[];var PATH=$path;
if(PATH) for(var i=1;i<P.length;i++){var a=P[i-1],z=P[i];var walk=(a.kind=='하차'&&z.kind=='승차')||i==1||i==P.length-1;
  L.polyline([[a.lat,a.lng],[z.lat,z.lng]],{color:z.c=='#333333'?a.c:z.c,weight:walk?3:6,opacity:.9,dashArray:walk?'4 6':null}).addTo(m)}
if(PATH) P=P.filter(function(p){return p.kind!='출발'&&p.kind!='도착'}).concat(P.filter(function(p){return p.kind=='출발'||p.kind=='도착'}));
P.forEach(function(p){b.push([p.lat,p.lng]);L.marker([p.lat,p.lng],{icon:L.divIcon({className:'',html:'<div class="pin" style="background:'+(PATH?p.c:'#FF6B4A')+'">'+p.n+'</div>',iconSize:[24,24]})}).addTo(m)});
function fit(){m.invalidateSize(); if(b.length==1) m.setView(b[0],16); else m.fitBounds(b,{padding:[24,24],maxZoom:17});}
fit(); setTimeout(fit,400); window.addEventListener('resize',fit);
</script></body></html>"""
    }

    /** 경로 핀 글자: 출발→S, 도착→E, 그 외엔 (i+1)/2. */
    private fun pinLabel(kind: String, i: Int): String = when (kind) {
        "출발" -> "S"; "도착" -> "E"; else -> ((i + 1) / 2).toString()
    }

    /** 전체화면 지도. 핀이 있으면 Leaflet으로 직접 그리고, 없으면 fallbackUrl을 연다. */
    fun bigMap(items: JSONArray, fallbackUrl: String, path: Boolean = false) {
        val a = h.act
        val d = Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val root = FrameLayout(a).apply { setBackgroundColor(Ui.c(a, R.color.bg)) }
        // Same test leaflet uses to keep a pin, so the Leaflet page is built only when it will
        // hold at least one point for fit.
        val hasPin = (0 until items.length()).any { items.getJSONObject(it).optDouble("lat", 0.0) != 0.0 }
        val web = WebView(a).apply {
            webViewClient = Browser.previewClient(); settings.javaScriptEnabled = true; settings.domStorageEnabled = true
            // With no usable coordinates the dialog simply browses fallbackUrl.
            if (hasPin) loadDataWithBaseURL("https://kimchi.dalvodex.app/map", leaflet(items, path), "text/html", "utf-8", null) else loadUrl(fallbackUrl)
        }
        root.addView(web, FrameLayout.LayoutParams(-1, -1))
        // The close button floats over the WebView at the bottom centre and is the in-dialog way
        // to dismiss it.
        val close = Ui.text(a, "✕  ${tr(a, R.string.c_close)}", 15f, Color.WHITE, true).apply {
            background = Ui.round(0xE6000000.toInt(), Ui.dp(a, 22))
            setPadding(Ui.dp(a, 18), Ui.dp(a, 11), Ui.dp(a, 18), Ui.dp(a, 11))
            contentDescription = tr(a, R.string.c_close); setOnClickListener { d.dismiss() }
        }
        root.addView(close, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            .apply { bottomMargin = Ui.dp(a, 36) })
        // The WebView is destroyed when the dialog closes by any route; runCatching keeps a
        // failure there from escaping the dismiss callback.
        d.setOnDismissListener { runCatching { web.destroy() } }
        d.setContentView(root); d.show()
    }

    /** OSM/Leaflet 지도 프레임. 미리보기 높이 기본 230dp. 탭→전체화면 지도. path=흐름(라벨 핀+선). */
    fun mapFrame(items: JSONArray, bigUrl: String, path: Boolean = false, height: Int = 230): FrameLayout {
        val a = h.act
        val frame = FrameLayout(a).apply {
            background = Ui.round(Ui.c(a, R.color.soft), Ui.dp(a, 14)); clipToOutline = true
        }
        // Pin check repeated here because the preview may fall back to loading bigUrl directly.
        val hasPin = (0 until items.length()).any { items.getJSONObject(it).optDouble("lat", 0.0) != 0.0 }
        val map = WebView(a).apply {
            webViewClient = Browser.previewClient(); settings.javaScriptEnabled = true; settings.domStorageEnabled = true
            isVerticalScrollBarEnabled = false; isHorizontalScrollBarEnabled = false
            if (hasPin) loadDataWithBaseURL("https://kimchi.dalvodex.app/map", leaflet(items, path), "text/html", "utf-8", null)
            else loadUrl(bigUrl)
        }
        frame.addView(map, FrameLayout.LayoutParams(-1, Ui.dp(a, height)))
        // Added after the WebView so it lies on top and covers the whole map area.
        val tap = View(a).apply { /* 탭→확대 */
            // Returning true for every event keeps all touches from the WebView; only ACTION_UP
            // calls performClick, which runs the click listener below.
            setOnTouchListener { v, e -> if (e.action == MotionEvent.ACTION_UP) v.performClick(); true }
            setOnClickListener { bigMap(items, bigUrl, path) }
        }
        frame.addView(tap, FrameLayout.LayoutParams(-1, Ui.dp(a, height)))
        // Top-end badge reuses the "view large" string with its trailing arrow removed.
        frame.addView(Ui.text(a, tr(a, R.string.c_view_large).removeSuffix("↗").trim(), 12f, 0xFF14151A.toInt(), true).apply {
            background = Ui.round(0xEEFFFFFF.toInt(), Ui.dp(a, 10)); setPadding(Ui.dp(a, 8), Ui.dp(a, 3), Ui.dp(a, 8), Ui.dp(a, 3)) },
            FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply { setMargins(0, Ui.dp(a, 8), Ui.dp(a, 8), 0) })
        return frame
    }

    override fun render(a: JSONObject): View {
        val act = h.act
        val items = a.optJSONArray("items") ?: JSONArray()
        // Fallback chain: explicit query, else MapLinks.query of the first item, else the title.
        val query = a.optString("query").ifBlank { items.optJSONObject(0)?.let { MapLinks.query(it) } ?: a.optString("title") }
        // With exactly one item the link is built from that item; otherwise it is built from the
        // query text.
        val bigUrl = if (items.length() == 1) MapLinks.naverMapWeb(items.getJSONObject(0)) else MapLinks.naverMapWeb(query)

        return Ui.vbox(act).apply {
            background = Ui.round(Ui.c(act, R.color.card), Ui.dp(act, 20)); elevation = 0f
            setPadding(Ui.dp(act, 12), Ui.dp(act, 12), Ui.dp(act, 12), Ui.dp(act, 12))

            addView(Ui.text(act, "🗺️ ${a.optString("title").ifEmpty { query }}", 16f, Ui.c(act, R.color.ink), true),
                Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(act, 8) })

            // A non-blank big_url replaces bigUrl for both the preview fallback and its fullscreen
            // tap, while the empty-list pill below still uses bigUrl.
            addView(mapFrame(items, a.optString("big_url").ifBlank { bigUrl }, a.optBoolean("path")), Ui.lp(-1, Ui.dp(act, 230)))

            // 장소 행: 번호 배지 · 이름 · 영업/주소, 그리고 길찾기 버튼.
            for (i in 0 until items.length()) {
                val p = items.getJSONObject(i)
                val row = Ui.hbox(act).apply { setPadding(0, Ui.dp(act, 8), 0, 0) }
                row.addView(Ui.text(act, "${i + 1}", 12f, Color.WHITE, true).apply {
                    gravity = Gravity.CENTER; background = Ui.round(Ui.c(act, R.color.brand), Ui.dp(act, 11))
                }, Ui.lp(Ui.dp(act, 22), Ui.dp(act, 22)).apply { marginEnd = Ui.dp(act, 8) })
                row.addView(Ui.vbox(act).apply {
                    addView(Ui.text(act, MapLinks.name(p), 14f, Ui.c(act, R.color.ink), true).apply {
                        maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END })
                    // Blank parts are dropped before joining. For example, open "10-22" with a
                    // blank address gives just "10-22", and both blank gives null, so no second
                    // line is added.
                    val meta = listOf(p.optString("open"), p.optString("address"))
                        .filter { s -> s.isNotBlank() }.joinToString(" · ").takeIf { s -> s.isNotBlank() }
                    if (meta != null) addView(Ui.text(act, meta, 12f, Ui.c(act, R.color.sub)).apply {
                        maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END })
                }, Ui.lp(0, -2, 1f))
                // Each row's pill hands that place's own JSON to MapLinks.directions.
                row.addView(Ui.pill(act, tr(act, R.string.c_directions), Ui.c(act, R.color.bg), Ui.c(act, R.color.ink)) {
                    MapLinks.directions(h, p) }.apply { textSize = 12f; minHeight = Ui.dp(act, 32); setPadding(Ui.dp(act, 10), Ui.dp(act, 4), Ui.dp(act, 10), Ui.dp(act, 4)) },
                    Ui.lp(-2, -2).apply { marginStart = Ui.dp(act, 6) })
                addView(row, Ui.lp(-1, -2))
            }
            // 장소 없음 → 큼직한 열기 버튼(빈 카드 대신 항상 누를 수 있게).
            if (items.length() == 0) addView(Ui.pill(act, tr(act, R.string.c_view_large).removeSuffix("↗").trim(), Ui.c(act, R.color.bg), Ui.c(act, R.color.ink)) {
                bigMap(items, bigUrl) }, Ui.lp(-2, -2).apply { topMargin = Ui.dp(act, 8) })
        }
    }
}
