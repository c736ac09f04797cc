/*
 * Renders a suggestion card from a JSONObject as a rounded vertical box with a title and a detail
 * line. Its "status" field picks the lower part: a settled outcome line, or a yes/no button row.
 * Each button writes its answer back into the same JSONObject, then calls the host's save and
 * refresh, so the next render shows the settled form.
 */
package com.dalvodex.kimchi.cards

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.dalvodex.kimchi.CallLearn
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.tr
import org.json.JSONObject

class GuideSuggestCard(private val h: CardHost) : CardRenderer {

    override val type = "guide_suggest"

    /**
     * The button handlers change a in place. A missing title or detail shows as empty text,
     * because optString returns "" for absent keys.
     */
    override fun render(a: JSONObject): View {
        val ctx = h.act
        val card: LinearLayout = Ui.vbox(ctx).apply {
            background = Ui.round(Ui.c(ctx, R.color.card), Ui.dp(ctx, 20))
            elevation = 0f
            setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 14), Ui.dp(ctx, 16), Ui.dp(ctx, 14))
        }

        card.addView(Ui.text(ctx, "🧭  " + a.optString("title"), 17f,
            Ui.c(ctx, R.color.ink), true))
        card.addView(Ui.text(ctx, a.optString("detail"), 15f, Ui.c(ctx, R.color.sub)),
            Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .also { it.topMargin = Ui.dp(ctx, 6) })

        val status = a.optString("status")
        // Any non-empty status other than "cancel" shows as applied. Its text is "result", or the
        // c_applied string when "result" is absent.
        if (status.isNotEmpty()) {
            val text = when (status) {
                "cancel" -> tr(ctx, R.string.c_left_as_is)
                else -> "✔ " + a.optString("result", tr(ctx, R.string.c_applied))
            }
            card.addView(Ui.text(ctx, text, 14f,
                Ui.c(ctx, if (status == "cancel") R.color.sub else R.color.ok), true),
                Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .also { it.topMargin = Ui.dp(ctx, 10) })
            // A declined card is drawn at half opacity, and any other settled card at full
            // opacity.
            card.alpha = if (status == "cancel") 0.5f else 1f
        } else {
            val row = Ui.hbox(ctx).apply {
                addView(Ui.pill(ctx, tr(ctx, R.string.c_yes), Ui.c(ctx, R.color.brand), Color.WHITE) {
                    val result = CallLearn.accept(ctx, a)
                    // The status is set before save and refresh, so the re-rendered card takes the
                    // settled branch instead of showing the buttons again.
                    a.put("status", "done").put("result", result)
                    h.save(); h.refresh()
                }, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(Ui.pill(ctx, tr(ctx, R.string.c_no), Ui.c(ctx, R.color.bg),
                    Ui.c(ctx, R.color.sub)) {
                    a.put("status", "cancel")
                    h.save(); h.refresh()
                }, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).also { it.marginStart = Ui.dp(ctx, 8) })
            }
            card.addView(row, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .also { it.topMargin = Ui.dp(ctx, 12) })
        }
        return card
    }
}
