/*
 * Renders a "choices" card from a JSON object as a question heading followed by one row per entry
 * in "options", numbered from 1. The JSON object also holds the selection. A tap writes the label
 * into "picked" and then asks the host to save, refresh and send, so the redrawn card shows the
 * chosen row highlighted and the others dimmed.
 */
package com.dalvodex.kimchi.cards

import android.graphics.Color
import android.view.Gravity
import android.view.View
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import org.json.JSONArray
import org.json.JSONObject

class ChoicesCard(private val h: CardHost) : CardRenderer {
    override val type = "choices"
    override fun render(a: JSONObject): View {
        val act = h.act
        val box = Ui.vbox(act); box.background = Ui.round(Ui.c(act, R.color.card), Ui.dp(act, 20))
        box.setPadding(Ui.dp(act, 12), Ui.dp(act, 14), Ui.dp(act, 12), Ui.dp(act, 8))
        val q = Ui.text(act, a.optString("question"), 16f, Ui.c(act, R.color.ink), true)
        q.setPadding(Ui.dp(act, 4), 0, Ui.dp(act, 4), 0)
        box.addView(q, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(act, 10) })
        val opts = a.optJSONArray("options") ?: JSONArray()
        val picked = a.optString("picked")
        // "recommend" is a zero-based index, so 1 tags the second row, shown as "2"; the default
        // -1 matches no row and no tag appears.
        val rec = a.optInt("recommend", -1)
        for (i in 0 until opts.length()) {
            val label = opts.optString(i)
            // Once an option is picked, the rows are dimmed and no longer clickable
            val done = picked.isNotEmpty()
            // Rows are matched to the pick by label text, so if two options share a label, both
            // show as picked.
            val me = done && picked == label
            val row = Ui.hbox(act).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(Ui.dp(act, 10), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10))
                background = Ui.round(Ui.c(act, if (me) R.color.me else R.color.soft), Ui.dp(act, 14))
                alpha = if (done && !me) 0.45f else 1f
            }
            if (!done) row.setOnClickListener {
                // The label is stored in a before save() and refresh(), so the rebuilt card reads
                // it back as done; only then is the label passed to send().
                a.put("picked", label); h.save(); h.refresh(); h.send(label)
            }
            row.addView(Ui.text(act, "${i + 1}", 13f, Ui.c(act, R.color.sub), true).apply {
                gravity = Gravity.CENTER
                background = Ui.round(Ui.c(act, R.color.card), Ui.dp(act, 8))
            }, Ui.lp(Ui.dp(act, 26), Ui.dp(act, 26)).apply { marginEnd = Ui.dp(act, 10) })
            row.addView(Ui.text(act, label, 15f, if (me) Color.WHITE else Ui.c(act, R.color.ink), true),
                Ui.lp(0, -2, 1f))
            // The tag takes white text on the picked row so it stays readable against the
            // highlight colour.
            if (i == rec) row.addView(Ui.text(act, "추천", 12f,
                if (me) Color.WHITE else Ui.c(act, R.color.brand), true))
            box.addView(row, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(act, 6) })
        }
        return box
    }
}
