/*
 * Builds a scrollable-free vertical list of movies from a JSON object: a title and optional source
 * line, then one rounded row per element of "items" with a poster, an optional rank badge, text
 * lines, provider chips and two action buttons. Every tap goes through the CardHost, which either
 * opens a URL or sends a localized prompt naming the movie. Chips for services that Ott recognizes
 * call openOtt, which works down a chain of intents before falling back to the host. Each render
 * call builds new views from the host's activity.
 */
package com.dalvodex.kimchi.cards

import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.kimchi.ImageLoad
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.tr
import com.dalvodex.kimchi.tools.Words
import com.dalvodex.kimchi.tools.movie.MovieParse
import com.dalvodex.kimchi.tools.movie.Ott
import org.json.JSONArray
import org.json.JSONObject

/** 📺 movies — 영화 목록 카드. 포스터, 순위, 점수, OTT 칩, 예고편/👍 바로가기. */
class MoviesCard(private val h: CardHost) : CardRenderer {
    override val type = "movies"
    override fun render(a: JSONObject): View {
        val act = h.act
        val root = Ui.vbox(act)
        // optString returns an empty string for a missing key, so both an absent and an empty
        // "title" fall back to the localized heading.
        val title = a.optString("title").ifEmpty { tr(act, R.string.c_movie) }
        root.addView(Ui.text(act, title, 16f, Ui.c(act, R.color.ink), true), Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(act, 2) })
        val src = a.optString("source").takeIf { it.isNotBlank() }
        if (src != null) root.addView(Ui.text(act, src, 11f, Ui.c(act, R.color.sub)), Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(act, 4) })
        // Without an "items" array only the header is returned; each element must be a JSON
        // object, since getJSONObject throws otherwise.
        val items: JSONArray = a.optJSONArray("items") ?: return root
        for (i in 0 until items.length()) {
            val it = items.getJSONObject(i)
            val name = it.optString("title")
            // ★ 포스터 썸네일 + 글, 20dp 둥근 카드. 카드 탭 = 예고편.
            val row = Ui.hbox(act).apply {
                gravity = Gravity.TOP
                background = Ui.round(Ui.c(act, R.color.card), Ui.dp(act, 20))
                elevation = 0f
                setPadding(Ui.dp(act, 10), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10))
                // The listener's own parameter is named _, so it inside this block still means the
                // current item's JSONObject captured from the loop.
                setOnClickListener { _ ->
                    val trailer = it.optString("trailer").takeIf { s -> s.isNotBlank() }
                    if (trailer != null) h.openUrl(trailer) else h.send(tr(act, R.string.c_ask_trailer, name))
                }
            }
            // poster
            val pw = Ui.dp(act, 88); val ph = Ui.dp(act, 132)
            val posterFrame = FrameLayout(act)
            val poster = ImageView(act).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                // clipToOutline makes the loaded image follow the rounded background's corners.
                background = Ui.round(0xFF1A1A1A.toInt(), Ui.dp(act, 10)); clipToOutline = true
            }
            ImageLoad.into(poster, it.optString("image"))
            posterFrame.addView(poster, FrameLayout.LayoutParams(pw, ph))
            // 순위 배지
            if (it.optInt("rank") > 0) {
                val rk = Ui.text(act, "${it.optInt("rank")}", 13f, 0xFFFFFFFF.toInt(), true).apply {
                    gravity = Gravity.CENTER
                    background = Ui.round(Ui.c(act, R.color.brand), Ui.dp(act, 12))
                }
                posterFrame.addView(rk, FrameLayout.LayoutParams(Ui.dp(act, 24), Ui.dp(act, 24)).apply { setMargins(Ui.dp(act, 4), Ui.dp(act, 4), 0, 0) })
            }
            row.addView(posterFrame, Ui.lp(pw, ph).apply { marginEnd = Ui.dp(act, 10) })
            // info
            val col = Ui.vbox(act)
            col.addView(Ui.text(act, name, 15f, Ui.c(act, R.color.ink), true).apply { maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END })
            val orig = it.optString("original").takeIf { x -> x.isNotBlank() }
            if (orig != null) col.addView(Ui.text(act, orig, 11f, Ui.c(act, R.color.sub)).apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END })
            val meta = it.optString("meta").takeIf { m -> m.isNotBlank() }
            if (meta != null) col.addView(Ui.text(act, Words.t(meta), 12f, Ui.c(act, R.color.sub)), Ui.lp(-1, -2).apply { topMargin = Ui.dp(act, 2) })
            // The score text comes from MovieParse.scoreLine; a blank result leaves the line out.
            val score = MovieParse.scoreLine(it).takeIf { s -> s.isNotBlank() }
            if (score != null) col.addView(Ui.text(act, Words.t(score), 12f, Ui.c(act, R.color.ink), true).apply { maxLines = 2 }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(act, 2) })
            val people = it.optString("people").takeIf { p -> p.isNotBlank() }
            if (people != null) col.addView(Ui.text(act, Words.t(people), 12f, Ui.c(act, R.color.sub)).apply {
                maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END
            }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(act, 2) })
            // OTT chips — 탭하면 해당 앱이 이 영화를 연다
            val provs = it.optJSONArray("providers")
            val chips = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
            // The theater chip, when present, is added first, so it always leads the chip row.
            if (it.optBoolean("theater")) chip(chips, act, tr(act, R.string.c_theater), Ui.c(act, R.color.me), Ui.c(act, R.color.ink)) {
                h.send(tr(act, R.string.c_ask_theater, name))
            }
            if (provs != null) {
                // At most six providers are shown: with nine entries only indices 0–5 become
                // chips.
                val n = minOf(provs.length(), 6)
                for (k in 0 until n) {
                    val p = provs.getJSONObject(k)
                    val known = Ott.get(p.optString("name"))
                    // Kind "구독" adds nothing to the label; any other kind is translated and
                    // appended after a space, so name "A" with kind "B" gives "A B" after
                    // translation.
                    val label = Words.t(p.optString("name")) + (if (p.optString("kind") == "구독") "" else " ${Words.t(p.optString("kind"))}")
                    if (known != null) {
                        chip(chips, act, "▶ $label", known.color, 0xFFFFFFFF.toInt()) {
                            // The deep link is looked up in the item's "links" object under the
                            // service's name; if either is missing the empty string makes openOtt
                            // skip its first step.
                            val deep = it.optJSONObject("links")?.optString(known.name) ?: ""
                            openOtt(known.name, name, deep)
                        }
                    } else {
                        // Unrecognized providers get a chip with a null action, so no click
                        // listener is attached.
                        chip(chips, act, Words.t(p.optString("name") + " " + p.optString("kind")), Ui.c(act, R.color.me), Ui.c(act, R.color.ink), null)
                    }
                }
            }
            // childCount is 0 only when there was no theater flag and no providers, so the
            // placeholder chip appears exactly then.
            if (chips.childCount == 0) chip(chips, act, tr(act, R.string.c_no_ott), Ui.c(act, R.color.me), Ui.c(act, R.color.sub), null)
            // Wrapping the chip row in a HorizontalScrollView lets long rows scroll sideways
            // instead of being clipped.
            col.addView(HorizontalScrollView(act).apply { isHorizontalScrollBarEnabled = false; addView(chips) }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(act, 4) })
            it.optString("note").takeIf { n -> n.isNotBlank() }?.let { n ->
                col.addView(Ui.text(act, Words.t(n), 12f, Ui.c(act, R.color.sub)).apply { maxLines = 1 }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(act, 3) })
            }
            // ★ 카드 바로가기 — 예고편/좋아요
            val actions = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
            // The trailer button repeats the row's tap behavior: the trailer URL if present, else
            // a prompt asking for one.
            btn(actions, act, tr(act, R.string.c_trailer), Ui.c(act, R.color.me), Ui.c(act, R.color.ink)) {
                val trailer = it.optString("trailer").takeIf { s -> s.isNotBlank() }
                if (trailer != null) h.openUrl(trailer) else h.send(tr(act, R.string.c_ask_trailer, name))
            }
            btn(actions, act, "👍", Ui.c(act, R.color.soft), Ui.c(act, R.color.ink)) {
                h.send(tr(act, R.string.c_ask_liked, name))
            }
            col.addView(HorizontalScrollView(act).apply { isHorizontalScrollBarEnabled = false; addView(actions) }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(act, 6) })

            // Width 0 with weight 1 lets the text column take all space left beside the poster.
            row.addView(col, Ui.lp(0, -2, 1f))
            root.addView(row, Ui.lp(-1, -2).apply { topMargin = Ui.dp(act, 8) })
        }
        return root
    }

    private fun chip(row: LinearLayout, act: AppCompatActivity, label: String, bg: Int, fg: Int, openSvc: (() -> Unit)?) {
        // Chips share the 11 sp bold style; only background, text color and optional action differ
        // between callers.
        val c = Ui.text(act, label, 11f, fg, true).apply {
            background = Ui.round(bg, Ui.dp(act, 8)); setPadding(Ui.dp(act, 7), Ui.dp(act, 3), Ui.dp(act, 7), Ui.dp(act, 3))
        }
        if (openSvc != null) c.setOnClickListener { openSvc() }
        row.addView(c, Ui.lp(-2, -2).apply { marginEnd = Ui.dp(act, 4) })
    }

    /** compact action button built on [Ui.pill]. */
    private fun btn(row: LinearLayout, act: AppCompatActivity, label: String, bg: Int, fg: Int, go: () -> Unit) {
        // The pill's defaults are overridden to 12 sp text with a 32 dp minimum height.
        val b = Ui.pill(act, label, bg, fg) { go() }.apply {
            textSize = 12f
            minHeight = Ui.dp(act, 32)
        }
        row.addView(b, Ui.lp(-2, -2).apply { marginEnd = Ui.dp(act, 5) })
    }

    /** Open a provider: the title's link in its app, then the app's search, then the app itself,
     *  else the link (or the search URL) through the host. */
    private fun openOtt(service: String, title: String, link: String = "") {
        val act = h.act
        // The service is looked up again by name; an unknown name ends the call without opening
        // anything.
        val svc = Ott.get(service) ?: return
        val q = svc.search(title)
        // 1순위: 그 작품이 있는 페이지
        if (link.isNotBlank()) {
            // setPackage limits the intent to the service's app; if that app is missing or cannot
            // handle the URI, startActivity throws and runCatching turns it into a failure so the
            // next step runs.
            val ok = runCatching { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(svc.pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
            if (ok) return
        }
        // The search URI from svc.search is tried in the app the same way.
        if (runCatching { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(q)).setPackage(svc.pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess) return
        // getLaunchIntentForPackage returns null when the app is not installed, which yields false
        // and falls through.
        if (runCatching { val li = act.packageManager.getLaunchIntentForPackage(svc.pkg); if (li != null) { act.startActivity(li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true } else false }.getOrDefault(false)) return
        // The host gets the title link when one exists, otherwise the search URL.
        h.openUrl(if (link.isNotBlank()) link else q)
    }
}
