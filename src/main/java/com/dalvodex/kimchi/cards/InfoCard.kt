package com.dalvodex.kimchi.cards

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.tools.Words
import com.dalvodex.kimchi.tr
import org.json.JSONObject

/** A read-focused card — a "dashboard". Layout is decided here, in code:
 *
 *  - a small header: icon medallion + title + subtitle
 *  - if the first row is short & numeric, it becomes a big **hero** value
 *  - plain rows (long text) are stacked full-width — a value mustn't get crushed into a narrow tile
 *  - compact rows sit in a 2-column grid (the stat look)
 *  - an optional caveat note
 *  - an optional link button: a video link opens directly; anything else asks for details. */
class InfoCard(private val host: CardHost) : CardRenderer {
    override val type = "info"

    override fun render(spec: JSONObject): View {
        val act = host.act
        val col = Ui.vbox(act).apply {
            background = Ui.round(Ui.c(act, R.color.card), Ui.dp(act, 20))
            setPadding(Ui.dp(act, 14), Ui.dp(act, 14), Ui.dp(act, 14), Ui.dp(act, 14))
        }

        // ── Header: icon medallion + title + subtitle. ──
        col.addView(Ui.hbox(act).apply {
            // A blank or missing icon falls back to the pin, so the medallion is never empty.
            val icon = spec.optString("icon").ifBlank { "📌" }
            addView(Ui.text(act, icon, 20f).apply {
                gravity = Gravity.CENTER
                background = Ui.round(Ui.c(act, R.color.soft), Ui.dp(act, 12))
            }, Ui.lp(Ui.dp(act, 40), Ui.dp(act, 40)).apply { marginEnd = Ui.dp(act, 10) })
            addView(Ui.vbox(act).apply {
                addView(Ui.text(act, spec.optString("title"), 16f, Ui.c(act, R.color.ink), bold = true).apply {
                    maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                })
                // Only show the subtitle line when it carries something.
                spec.optString("subtitle").takeIf { it.isNotBlank() }?.let { raw ->
                    addView(Ui.text(act, Words.t(raw), 12f, Ui.c(act, R.color.sub)).apply {
                        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                    })
                }
            }, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })

        // A missing "rows" array yields no rows. An element that is not a JSON object throws.
        val rows = spec.optJSONArray("rows")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()

        // ── Hero: a short numeric first row reads best as a huge value. ──
        val hero = rows.firstOrNull()?.takeIf { r ->
            val v = r.optString("value")
            // The first row becomes the hero only if its value is at most 14 characters and
            // contains a digit. "1.2 km" qualifies; "twelve" and a long sentence do not.
            v.length <= 14 && v.any { it.isDigit() }
        }
        if (hero != null) {
            col.addView(Ui.text(act, hero.optString("value"), 30f, Ui.c(act, R.color.ink), bold = true),
                Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(act, 12) })
            col.addView(Ui.text(act, hero.optString("label"), 13f, Ui.c(act, R.color.sub)))
        }

        // ── Body rows, grouped: long-value rows stack full-width; compact rows go 2-wide. ──
        val body = if (hero != null) rows.drop(1) else rows
        var pending: LinearLayout? = null
        for (r in body) {
            // The 14-character cut-off matches the hero test. Clearing pending means a compact row
            // after this block opens a fresh grid row, instead of pairing with a tile above the
            // full-width block.
            if (r.optString("value").length > 14) {                 // a real sentence → its own full-width block
                pending = null
                col.addView(tile(act, r), Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = Ui.dp(act, 8) })
            } else if (pending == null) {                            // compact → 2-column grid
                pending = Ui.hbox(act).apply { gravity = Gravity.TOP }
                // Width 0 with weight 1 splits the row evenly between the two tiles, whatever
                // their text length.
                pending.addView(tile(act, r), Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                col.addView(pending, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = Ui.dp(act, 8) })
            } else {
                pending.addView(tile(act, r), Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginStart = Ui.dp(act, 8) })
                // The pair is complete, so the next compact row starts a new two-column row.
                pending = null
            }
        }
        // An odd compact row would otherwise stretch across the whole width; this weighted empty
        // spacer keeps the last tile at half width, matching the paired tiles above it.
        if (pending != null) pending.addView(View(act), Ui.lp(0, 1, 1f).apply { marginStart = Ui.dp(act, 8) })

        // ── Optional caveat note. ──
        spec.optString("note").takeIf { it.isNotBlank() }?.let { n ->
            col.addView(Ui.text(act, n, 13f, Ui.c(act, R.color.sub)).apply {
                background = Ui.round(Ui.c(act, R.color.soft), Ui.dp(act, 12))
                setPadding(Ui.dp(act, 12), Ui.dp(act, 8), Ui.dp(act, 12), Ui.dp(act, 8))
            }, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(act, 8) })
        }

        // ── Optional button: a video link opens directly; any other link asks for more details. ──
        spec.optString("url").takeIf { it.isNotBlank() }?.let { url ->
            val lbl = spec.optString("url_label").ifBlank { tr(act, R.string.c_details) }
            col.addView(Ui.pill(act, lbl, Ui.c(act, R.color.ink), Ui.c(act, R.color.bg)) {
                when {
                    // Only video links leave the card. Any other URL is sent back, together with
                    // the card title, as a request for more details.
                    CardAsk.isVideo(url) -> host.openUrl(url)
                    else -> host.send(CardAsk.more(spec.optString("title"), url))
                }
            }, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(act, 10) })
        }

        return col
    }

    private fun tile(act: AppCompatActivity, r: JSONObject): LinearLayout = Ui.vbox(act).apply {
        background = Ui.round(Ui.c(act, R.color.soft), Ui.dp(act, 14))
        setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10))
        // The icon and its separating space are prepended only when the row's icon is non-blank.
        addView(Ui.text(act, "${r.optString("icon").takeIf { it.isNotBlank() }?.let { "$it " } ?: ""}${r.optString("label")}",
            12f, Ui.c(act, R.color.sub)).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
        addView(Ui.text(act, r.optString("value"), 15f, Ui.c(act, R.color.ink), bold = true),
            Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(act, 2) })
    }
}
