/*
 * Shows one flight, passed in as JSON, on a WebView map with a bottom panel of flight facts, and
 * polls for planes around it. open serialises the flight into the intent, and onCreate parses it
 * back, builds the map and panel, and schedules the first tick. Each tick fetches an area around
 * the stored position on a background thread. On the main thread it then copies fresh fields into
 * the shared plane object, pushes them to the page and reschedules itself.
 */
package com.dalvodex.kimchi.cards

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.tools.data.Planes
import com.dalvodex.kimchi.tr
import org.json.JSONArray
import org.json.JSONObject

// Followed flight on a map with the planes around it and facts about the
// flight, refreshed periodically.
class PlaneMapActivity : AppCompatActivity() {

    companion object {
        /**
         * Passes the flight as a string extra under "p", which onCreate parses back.
         */
        fun open(ctx: Context, p: JSONObject) {
            ctx.startActivity(Intent(ctx, PlaneMapActivity::class.java)
                .putExtra("p", p.toString()))
        }
    }

    /**
     * Mutable flight state read by show() and tick(); it is written only inside the main-thread
     * post in tick().
     */
    private lateinit var plane: JSONObject
    private lateinit var web: WebView
    private lateinit var info: TextView
    private val main = Handler(Looper.getMainLooper())
    /**
     * Counts refresh attempts so polling ends after a fixed number.
     */
    private var tick = 0

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // A missing extra falls back to an empty object, so the opt getters return their defaults.
        plane = JSONObject(intent.getStringExtra("p") ?: "{}")
        val c = this
        val root = FrameLayout(c)
        web = WebView(c).apply {
            webViewClient = Browser.previewClient()
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            loadDataWithBaseURL("https://app.example/plane", PlaneMap.html(plane, true),
                "text/html", "utf-8", null)
        }
        root.addView(web, FrameLayout.LayoutParams(-1, -1))
        val panel = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.round(0xF2FFFFFF.toInt(), Ui.dp(c, 18))
            setPadding(Ui.dp(c, 14), Ui.dp(c, 12), Ui.dp(c, 14), Ui.dp(c, 12))
        }
        val bar = LinearLayout(c).apply { gravity = Gravity.CENTER_VERTICAL }
        bar.addView(Ui.text(c, "\u2708\ufe0f ${plane.optString("flight")}", 17f, 0xFF222222.toInt(),
            true), LinearLayout.LayoutParams(0, -2, 1f))
        bar.addView(Ui.text(c, tr(c, R.string.c_pl_follow), 13f, 0xFF222222.toInt(), true).apply {
            setPadding(Ui.dp(c, 10), Ui.dp(c, 6), Ui.dp(c, 10), Ui.dp(c, 6))
            background = Ui.round(0xFFF1F1F1.toInt(), Ui.dp(c, 12))
            setOnClickListener { web.evaluateJavascript("follow()", null) }
        })
        bar.addView(Ui.text(c, "\u2715", 18f, 0xFF222222.toInt(), true).apply {
            setPadding(Ui.dp(c, 14), Ui.dp(c, 4), Ui.dp(c, 4), Ui.dp(c, 4))
            setOnClickListener { finish() }
        })
        panel.addView(bar)
        info = Ui.text(c, "", 13f, 0xFF333333.toInt())
        panel.addView(info)
        root.addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
            setMargins(Ui.dp(c, 12), 0, Ui.dp(c, 12), Ui.dp(c, 20))
        })
        setContentView(root)
        show()
        // The first refresh comes 1.5 s after opening; later ones are scheduled 30 s apart from
        // inside tick().
        main.postDelayed({ tick() }, 1500L)   // gentle live refresh
    }

    private fun show() {
        val c = this
        info.text = (PlaneMap.facts(c, plane).map { "${it.first}  ${it.second}" } +
            tr(c, R.string.c_pl_refresh)).joinToString("\n")
    }

    private fun tick() {
        // The check uses the value before the increment, so calls seeing 0 to 39 proceed and the
        // 41st returns: at most 40 fetches, about 20 minutes at 30 s.
        if (isFinishing || tick++ >= 40) return
        Thread {
            val lat = plane.optDouble("lat"); val lon = plane.optDouble("lon")
            var nearby = JSONArray()
            // The box spans 3 degrees each way around the last known position; a failed fetch
            // leaves nearby empty and the loop carries on.
            runCatching { nearby = Planes.area(lat - 3, lon - 3, lat + 3, lon + 3) }
            val items = (0 until nearby.length()).map { nearby.getJSONObject(it) }
            var cur: JSONObject? = null
            for (p in items) {
                if (p.optString("icao24") == plane.optString("icao24")) { cur = p; break }
            }
            // Snapshots the match into a val so the posted lambda can smart-cast it and sees a
            // fixed value.
            val found = cur
            main.post {
                // The activity may have finished or been destroyed while the thread ran, so the
                // WebView is left alone then.
                if (isFinishing || isDestroyed) return@post
                if (found != null) {
                    // Only these live fields are overwritten; other keys such as dep, arr and
                    // track are kept.
                    for (k in listOf("lat", "lon", "heading", "alt_m", "speed_kmh", "on_ground"))
                        plane.put(k, found.opt(k))
                    Planes.enrich(plane, plane.optJSONObject("dep"),
                        plane.optJSONObject("arr"), plane.optJSONArray("track") ?: JSONArray())
                    web.evaluateJavascript("upd($found)", null)
                    show()
                }
                web.evaluateJavascript("nearby($nearby)", null)
                // Rescheduling from inside the post means the next fetch starts only after this
                // one's results are applied, so ticks never overlap.
                main.postDelayed({ tick() }, 30_000L)
            }
        }.start()
    }

    /**
     * Clearing the handler drops any pending tick; a thread still running is stopped by the
     * isDestroyed check in its post.
     */
    override fun onDestroy() { main.removeCallbacksAndMessages(null); web.destroy(); super.onDestroy() }
}
