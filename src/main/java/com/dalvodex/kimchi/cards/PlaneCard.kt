/*
 * Builds a flight card: a title and subtitle, a non-interactive map WebView covered by a
 * transparent tap layer that opens PlaneMapActivity, and a facts block from PlaneMap.facts.
 * Everything reads a reparsed copy p of the input. A main-thread Runnable refreshes p every 30
 * seconds on a worker thread, pushes the new position into the page's upd function and rebuilds
 * the facts. Polling ends when the card leaves the window or after 20 refreshes.
 */
package com.dalvodex.kimchi.cards

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT as MATCH
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT as WRAP
import android.webkit.WebView
import android.widget.FrameLayout
import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.tr
import com.dalvodex.kimchi.tools.data.Planes
import org.json.JSONArray
import org.json.JSONObject

/**
 * - WebView(openfreemap+maplibre): 비행기 SVG 마커가 heading 대로 회전, 지나온 궤적+남은 대권경로.
 * - 지금 고도/속도·남은 거리/시간, 출발 → 도착 공항(카드에서 갱신).
 * - 크게 보기 → PlaneMapActivity.
 */
class PlaneCard(private val host: CardHost) : CardRenderer {
    override val type = "plane"

    @SuppressLint("SetJavaScriptEnabled")
    override fun render(data: JSONObject): View {
        val act = host.act
        // Reparsing gives an independent copy, so the live updates written into p never reach the
        // caller's object.
        val p = JSONObject(data.toString())   // 갱신 반영할 사본
        val root = Ui.vbox(act).apply {
            background = Ui.round(Ui.c(act, R.color.card), Ui.dp(act, 20))
            setPadding(Ui.dp(act, 12), Ui.dp(act, 12), Ui.dp(act, 12), Ui.dp(act, 12))
        }
        root.addView(Ui.text(act, "✈️ ${p.optString("flight")}", 16f, Ui.c(act, R.color.ink), true),
            Ui.lp(MATCH, WRAP))
        root.addView(Ui.text(act, p.optString("subtitle"), 12f, Ui.c(act, R.color.sub), false),
            Ui.lp(MATCH, WRAP).also { it.bottomMargin = Ui.dp(act, 8) })

        // --- 지도 + 크게 보기 탭 ---
        val frame = FrameLayout(act).apply {
            background = Ui.round(Ui.c(act, R.color.soft), Ui.dp(act, 14)); clipToOutline = true
        }
        val web = WebView(act)
        web.webViewClient = Browser.previewClient()
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.loadDataWithBaseURL("https://app.example/plane", PlaneMap.html(p, false), "text/html", "utf-8", null)
        frame.addView(web, FrameLayout.LayoutParams(MATCH, Ui.dp(act, 240)))
        // 탭 전용 투명 뷰: 클릭 → 크게 보기. 터치는 다음 뷰로 넘기지 않음(지도 줌·팬 차단).
        val tap = View(act).apply {
            // Returning true consumes every event, so the WebView below never gets a drag or
            // pinch; performClick on ACTION_UP keeps the click listener firing.
            setOnTouchListener { v, e -> if (e.action == MotionEvent.ACTION_UP) v.performClick(); true }
            setOnClickListener { PlaneMapActivity.open(act, p) }
        }
        frame.addView(tap, FrameLayout.LayoutParams(MATCH, Ui.dp(act, 240)))
        frame.addView(Ui.text(act, tr(act, R.string.c_view_large), 12f, Ui.c(act, R.color.ink), true).apply {
            background = Ui.round(0xEEFFFFFF.toInt(), Ui.dp(act, 10))
            setPadding(Ui.dp(act, 8), Ui.dp(act, 3), Ui.dp(act, 8), Ui.dp(act, 3))
        }, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.END).apply {
            setMargins(0, Ui.dp(act, 8), Ui.dp(act, 8), 0)
        })
        root.addView(frame, Ui.lp(MATCH, Ui.dp(act, 240)))

        // --- 사실 표(갱신되는 부분: 고도/속도/남은 것) ---
        val facts = Ui.vbox(act).also { root.addView(it, Ui.lp(MATCH, WRAP)) }
        // Clears and rebuilds all rows each time, since their values change after each refresh
        // merged into p.
        fun fillFacts() {
            facts.removeAllViews()
            PlaneMap.facts(act, p).forEach { (k, v) ->
                facts.addView(Ui.text(act, "$k  $v", 13f, Ui.c(act, R.color.ink), false),
                    Ui.lp(MATCH, WRAP).also { it.topMargin = Ui.dp(act, 6) })
            }
        }
        fillFacts()

        // --- 라이브 위치 갱신(카드가 살아있는 동안 ~30초). 누적 상한 10분 ≈ 20틱.
        //     고도/속도 등 사실 블록도 새 위치로 재계산해 빈 수치가 남지 않게 한다.
        val handler = Handler(Looper.getMainLooper())
        var ticks = 0
        val tick = object : Runnable {
            override fun run() {
                // ticks++ yields the old value: runs with ticks 0 through 19 proceed and the 21st
                // run returns, giving 20 refreshes 30 seconds apart, about 10 minutes. Returning
                // here also ends the loop, since nothing reschedules it.
                if (!root.isAttachedToWindow || ticks++ >= 20) return
                // The refresh runs off the main thread and any exception becomes null; the result
                // comes back through handler.post because the WebView and the fact views are
                // touched on the main looper.
                Thread {
                    val fresh = runCatching {
                        Planes.refresh(p.optString("icao24"), p.optDouble("lat"), p.optDouble("lon"))
                    }.getOrNull()
                    handler.post {
                        if (fresh != null) {
                            // Only these six live fields are copied into p, then Planes.enrich
                            // gets p with its dep, arr and track, or an empty JSONArray when track
                            // is missing.
                            listOf("lat", "lon", "heading", "alt_m", "speed_kmh", "on_ground")
                                .forEach { p.put(it, fresh.opt(it)) }
                            Planes.enrich(p, p.optJSONObject("dep"), p.optJSONObject("arr"),
                                p.optJSONArray("track") ?: JSONArray())
                            // The JSON text of fresh is a valid JS object literal, so it goes
                            // straight into upd as its argument.
                            web.evaluateJavascript("upd($fresh)", null)
                            fillFacts()
                        }
                        // Rescheduled even after a failed refresh, so failed attempts still use up
                        // the 20 ticks.
                        handler.postDelayed(this, 30_000)
                    }
                }.start()
            }
        }
        handler.postDelayed(tick, 30_000)
        return root
    }
}
