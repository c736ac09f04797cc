/*
 * Turns a route JSON object into an Android card view. When there are no routes, it shows a single
 * tappable row that sends a directions request through the host. Otherwise it builds one chip per
 * route and a detail container. select() highlights the chosen chip, stores its index back into
 * the JSON and rebuilds the detail through renderRoute(). renderRoute() stacks a summary header,
 * an embedded map, the map buttons and a step timeline, using the icon(), title() and sub()
 * helpers.
 */
package com.dalvodex.kimchi.cards

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT as MATCH
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT as WRAP
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.kimchi.Actions
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.tools.Words
import com.dalvodex.kimchi.tr
import org.json.JSONArray
import org.json.JSONObject

/** 이동 — 경로 후보 카드(총소요/단계/도착/요금/정류장/교통수단/버스도착) + 지도 임베드. */
class RouteCard(private val h: CardHost) : CardRenderer {
    override val type = "route"

    override fun render(a: JSONObject): View {
        val act = h.act
        val routes = a.optJSONArray("routes") ?: JSONArray()
        // An empty or missing routes array ends here, so the code below can assume at least one
        // route.
        if (routes.length() == 0) {
            // 경로 없음 → 탭하면 길 안내 요청
            return Ui.hbox(act).apply {
                background = Ui.round(Ui.c(act, R.color.card), Ui.dp(act, 20))
                setPadding(Ui.dp(act, 14), Ui.dp(act, 14), Ui.dp(act, 14), Ui.dp(act, 14))
                addView(Ui.text(act, "🧭", 20f), Ui.lp(WRAP, WRAP).apply { marginEnd = Ui.dp(act, 10) })
                addView(Ui.text(act, Actions.title(a, act), 16f, Ui.c(act, R.color.ink), true),
                    Ui.lp(0, WRAP, 1f))
                setOnClickListener {
                    // A blank origin is dropped, so the message names only the destination; for
                    // example, from "A" and to "B" give a prefix for A followed by the request for
                    // B.
                    val from = a.optString("from").takeIf { it.isNotBlank() }
                    val prefix = from?.let { "\u2018$it\u2019에서 " } ?: ""
                    h.send(prefix + "\u2018${a.optString("to")}\u2019까지 가는 길 알려줘")
                }
            }
        }
        val wrap = Ui.vbox(act).apply {
            background = Ui.round(Ui.c(act, R.color.card), Ui.dp(act, 20))
            setPadding(Ui.dp(act, 12), Ui.dp(act, 12), Ui.dp(act, 12), Ui.dp(act, 12))
        }
        wrap.addView(Ui.text(act, "🧭 ${a.optString("title")}", 16f, Ui.c(act, R.color.ink), true))
        a.optString("subtitle").takeIf { it.isNotBlank() }?.let {
            wrap.addView(Ui.text(act, it, 12f, Ui.c(act, R.color.sub)),
                Ui.lp(MATCH, WRAP).apply { bottomMargin = Ui.dp(act, 6) })
        }
        val chips = Ui.hbox(act)
        val detail = Ui.vbox(act)
        for (i in 0 until routes.length()) {
            val r = routes.getJSONObject(i)
            // The route label and fare are omitted when blank. Minutes and transfers always
            // appear, reading 0 when the keys are absent because optInt defaults to 0.
            val label = listOf(
                r.optString("label").takeIf { it.isNotBlank() }?.let { Words.t(it) },
                act.tr(R.string.c_min, r.optInt("min")),
                act.tr(R.string.c_rt_transfers, r.optInt("transfers")),
                r.optString("fare").takeIf { it.isNotBlank() }?.let { Words.t(it) },
            ).filterNotNull().joinToString(" · ")
            val chip = Ui.text(act, label, 13f, Ui.c(act, R.color.ink), true).apply {
                setPadding(Ui.dp(act, 12), Ui.dp(act, 8), Ui.dp(act, 12), Ui.dp(act, 8))
                minHeight = Ui.dp(act, 40)
                gravity = Gravity.CENTER_VERTICAL
                // Each chip captures its own index i, so a tap re-selects that route without
                // rebuilding the chip row.
                setOnClickListener { select(a, chips, detail, routes, act, i) }
            }
            chips.addView(chip, Ui.lp(WRAP, WRAP).apply { marginEnd = Ui.dp(act, 6) })
        }
        // The chip row is attached only for two or more routes. A single route still gets a chip
        // that select() styles, but it never shows.
        if (routes.length() > 1) {
            wrap.addView(
                HorizontalScrollView(act).apply {
                    isHorizontalScrollBarEnabled = false
                    addView(chips)
                },
                Ui.lp(MATCH, WRAP).apply { bottomMargin = Ui.dp(act, 8) })
        }
        wrap.addView(detail, Ui.lp(MATCH, WRAP))
        // The saved selection is clamped to a valid index; for example, with 3 routes a stored sel
        // of 5 becomes 2 and a negative one becomes 0. Missing sel means the first route.
        select(a, chips, detail, routes, act, a.optInt("sel", 0).coerceIn(0, (routes.length() - 1).coerceAtLeast(0)))
        return wrap
    }

    private fun select(a: JSONObject, chips: LinearLayout, detail: LinearLayout, routes: JSONArray, act: AppCompatActivity, i: Int) {
        // Writing the index into the source JSON lets a later render() of the same object reopen
        // the same route through the clamp above.
        a.put("sel", i)
        // The chips are all TextViews built in render(). The safe cast skips any other child
        // rather than throwing.
        for (j in 0 until chips.childCount) (chips.getChildAt(j) as? TextView)?.let {
            val on = j == i
            // The selected chip gets a filled brand background with no border. The others get the
            // page background with a 1dp line-colored border.
            it.background = Ui.round(Ui.c(act, if (on) R.color.brand else R.color.bg), Ui.dp(act, 16),
                if (on) 0 else Ui.c(act, R.color.line), if (on) 0 else Ui.dp(act, 1))
            it.setTextColor(if (on) Color.WHITE else Ui.c(act, R.color.ink))
        }
        // The detail is cleared before the new route is drawn, so switching routes never stacks
        // two timelines.
        detail.removeAllViews()
        routes.optJSONObject(i)?.let { renderRoute(detail, a, it) }
    }

    private fun renderRoute(body: LinearLayout, a: JSONObject, r: JSONObject) {
        val act = h.act
        val steps = r.optJSONArray("steps") ?: JSONArray()
        // 요약 헤더
        body.addView(Ui.hbox(act).apply {
            addView(Ui.text(act, act.tr(R.string.c_min, r.optInt("min")), 24f, Ui.c(act, R.color.ink), true),
                Ui.lp(WRAP, WRAP).apply { marginEnd = Ui.dp(act, 8) })
            addView(Ui.vbox(act).apply {
                addView(Ui.text(act, act.tr(R.string.c_rt_arrive, r.optString("arrive"), r.optInt("walk"), Words.t(r.optString("fare"))), 13f, Ui.c(act, R.color.ink), true))
                addView(Ui.text(act, Words.t(r.optString("summary")), 12f, Ui.c(act, R.color.sub)))
            }, Ui.lp(0, WRAP, 1f))
        }, Ui.lp(MATCH, WRAP).apply { bottomMargin = Ui.dp(act, 8) })

        // 임베드 지도 — pts 기준
        val naverKey = a.optString("naver")
        // The frame height passed here, 210, matches the 210dp layout height used when the frame
        // is added below.
        val mapEmbed = MapCard(h)
        val mapFrame = mapEmbed.mapFrame(
            (r.optJSONArray("pts") ?: JSONArray()), naverKey, true, 210
        )
        body.addView(mapFrame, Ui.lp(MATCH, Ui.dp(act, 210)))

        // 큰 지도 / 카카오맵으로 열기 — 지도 아래
        run {
            val pts = r.optJSONArray("pts") ?: JSONArray()
            val kakaoUrl = a.optString("kakao").takeIf { it.isNotBlank() }
            // The second button needs a non-blank kakao URL and an installed target package;
            // getPackageInfo throws when the package is missing, which runCatching turns into
            // false.
            val showKakao = kakaoUrl != null && runCatching { act.packageManager.getPackageInfo("net.daum.android.map", 0) }.isSuccess
            val btnRow = Ui.hbox(act).apply { setPadding(0, Ui.dp(act, 8), 0, Ui.dp(act, 4)) }
            // A fresh MapCard is created on each tap and gets the same pts and key as the embedded
            // map.
            btnRow.addView(Ui.pill(act, act.tr(R.string.c_rt_map), Ui.c(act, R.color.bg), Ui.c(act, R.color.ink)) { MapCard(h).bigMap(pts, naverKey, true) }.apply {
                textSize = 13f; minHeight = Ui.dp(act, 40)
            }, Ui.lp(0, WRAP, 1f).apply { marginEnd = Ui.dp(act, 6) })
            if (showKakao) btnRow.addView(Ui.pill(act, act.tr(R.string.c_ml_kakao), Ui.c(act, R.color.bg), Ui.c(act, R.color.ink)) {
                // The launch is wrapped in runCatching, so a failing intent does nothing instead
                // of crashing the activity.
                runCatching {
                    act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(kakaoUrl)).setPackage("net.daum.android.map"))
                }
            }.apply { textSize = 13f; minHeight = Ui.dp(act, 40) }, Ui.lp(WRAP, WRAP))
            body.addView(btnRow, Ui.lp(MATCH, WRAP))
        }

        // 세로 단계 타임라인
        fun row(icon: String, color: String, title: String, time: String, sub: String, eta: String = "") {
            // Each row has three parts: a round icon badge ringed in the step color, a title with
            // an optional sub line, and a right column with time and ETA.
            val line = Ui.hbox(act).apply { gravity = Gravity.TOP; setPadding(0, Ui.dp(act, 8), 0, Ui.dp(act, 2)) }
            // An unparsable color string falls back to gray instead of throwing.
            val c = runCatching { Color.parseColor(color) }.getOrDefault(Color.GRAY)
            val dot = Ui.text(act, icon, 15f, Ui.c(act, R.color.ink)).apply {
                gravity = Gravity.CENTER
                background = Ui.round(Ui.c(act, R.color.bg), Ui.dp(act, 15), c, Ui.dp(act, 2))
            }
            line.addView(dot, Ui.lp(Ui.dp(act, 30), Ui.dp(act, 30)).apply { marginEnd = Ui.dp(act, 8) })
            line.addView(Ui.vbox(act).apply {
                addView(Ui.text(act, title, 14f, Ui.c(act, R.color.ink), true))
                if (sub.isNotBlank()) addView(Ui.text(act, sub, 12f, Ui.c(act, R.color.sub)))
            }, Ui.lp(0, WRAP, 1f))
            val rightCol = Ui.vbox(act).apply { gravity = Gravity.END }
            // 3) 시각
            if (time.isNotBlank() && !time.startsWith("\n"))
                rightCol.addView(Ui.text(act, time, 12f, Ui.c(act, R.color.sub), true).apply { gravity = Gravity.END })
            // 4) ETA 강조 블록
            if (eta.isNotBlank())
                rightCol.addView(Ui.text(act, Words.t(eta), 11f, Color.WHITE, true).apply {
                    background = Ui.round(Ui.c(act, R.color.brand), Ui.dp(act, 8))
                    setPadding(Ui.dp(act, 6), Ui.dp(act, 2), Ui.dp(act, 6), Ui.dp(act, 2))
                    // The ETA badge is capped at 120dp wide, so long text wraps instead of
                    // squeezing the title column.
                    maxWidth = Ui.dp(act, 120)
                }, Ui.lp(WRAP, WRAP).apply { topMargin = Ui.dp(act, 2) })
            line.addView(rightCol, Ui.lp(WRAP, WRAP).apply { marginStart = Ui.dp(act, 6) })
            body.addView(line)
        }

        val colors = r.optJSONArray("colors")
        // The start and end rows use a fixed dark ring. The end row shows the route's overall
        // arrive value as its time.
        row("🟢", "#333333", act.tr(R.string.c_rt_start, r.optString("start")), r.optString("start_time"), "")
        for (i in 0 until steps.length()) {
            val s = steps.getJSONObject(i)
            // Colors are matched to steps by index; a missing, short or blank entry falls back to
            // a neutral gray.
            val col = colors?.optString(i)?.takeIf { it.isNotBlank() } ?: "#9AA0A6"
            row(icon(s), col,
                title(s),
                (s.optString("depart") + "\n→" + s.optString("arrive")),
                sub(s),
                s.optString("eta"))
        }
        row("🏁", "#333333", act.tr(R.string.c_rt_end, r.optString("end")), r.optString("arrive"), "")
    }

    /**
     * Any kind other than walk, bus or subway, including a missing one, gets the train icon.
     */
    private fun icon(s: JSONObject): String = when (s.optString("kind")) {
        "walk" -> "🚶"; "bus" -> "🚌"; "subway" -> "🚇"; else -> "🚆"
    }

    /** 단계 제목: 출발 → 도착·거리 / 버스 n정거장→m / 지하철 n정거장→행선지 */
    private fun title(s: JSONObject): String {
        val act = h.act
        return when (s.optString("kind")) {
            "walk" -> {
                // The walking origin is prefixed only when it contains the literal 출구. Otherwise
                // the title starts at the destination, and a blank destination falls back to the
                // next-place string.
                val pre = if (s.optString("from").contains("출구")) s.optString("from") + " → " else ""
                pre + act.tr(R.string.c_rt_walk, s.optString("to").ifBlank { act.tr(R.string.c_rt_next_place) }, s.optInt("min")) +
                    s.optString("dist").takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
            }
            "bus" -> act.tr(R.string.c_rt_bus, Words.t(s.optString("line")), s.optString("from"), s.optInt("stops"), s.optString("to"))
            else -> act.tr(R.string.c_rt_train, Words.t(s.optString("line")) + if (s.optBoolean("express")) act.tr(R.string.c_rt_express) else "", s.optString("from"), s.optInt("stops"), s.optString("to"))
        }
    }

    /** 보조정보: dir / head / fast / door / 다음 버스 / 소요시간 을 · 로 연결 */
    private fun sub(s: JSONObject): String {
        val act = h.act
        return listOf(
            s.optString("dir").takeIf { it.isNotBlank() }?.let { Words.t(it) },
            s.optString("head").takeIf { it.isNotBlank() }?.let { Words.head(it) },
            s.optString("fast").takeIf { it.isNotBlank() }?.let { Words.t(it.replace(":", "")) },
            s.optString("door").takeIf { it.isNotBlank() }?.let { act.tr(R.string.c_rt_door, Words.t(it)) },
            s.optJSONArray("buses")?.let { b ->
                val seq = (1 until b.length()).map { b.optString(it) }.joinToString(" · ")
                seq.takeIf { it.isNotBlank() }?.let { act.tr(R.string.c_rt_next, Words.t(it)) }
            },
            act.tr(R.string.c_rt_ride, s.optInt("min"))
                .takeIf { s.optString("kind") != "walk" && s.optInt("min") > 0 },
        ).filterNotNull().joinToString(" · ")
    }
}
