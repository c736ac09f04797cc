/*
 * Renders a reviews card: a heading, then one boxed entry per object in the card's "items" array.
 * Each entry shows a numbered site and product line, a row of one to five stars and an editable
 * text field. Entries not marked posted get two buttons. Both write back into that same JSON
 * object and then call h.save() and h.refresh(), so the host stores the change and redraws the
 * card. After the redraw the entry shows a done label and a disabled field. The post button also
 * adds to Browser.publishAllowed and sends a message built from the edited text.
 */
package com.dalvodex.kimchi.cards

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.tr
import org.json.JSONObject

class ReviewsCard(private val h: CardHost) : CardRenderer {
    override val type = "reviews"

    override fun render(a: JSONObject): View {
        val act = h.act
        val col = Ui.vbox(act)
        col.addView(
            Ui.text(act, tr(act, R.string.c_rv_head), 16f, Ui.c(act, R.color.ink), true),
            Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = Ui.dp(act, 6) },
        )
        // A card without an "items" array renders only the heading.
        val items = a.optJSONArray("items") ?: return col
        for (i in 0 until items.length()) {
            // getJSONObject throws if an element of the array is not a JSON object.
            val r = items.getJSONObject(i)
            val card = Ui.vbox(act)
            card.background = Ui.round(Ui.c(act, R.color.card), Ui.dp(act, 20))
            card.elevation = 0f
            card.setPadding(Ui.dp(act, 14), Ui.dp(act, 12), Ui.dp(act, 14), Ui.dp(act, 12))
            // Numbering starts at 1, so i = 0 with site "x" gives "1 · [x] " followed by the
            // product; missing keys come through optString as empty text.
            card.addView(
                Ui.text(
                    act, "${i + 1} · [${r.optString("site")}] ${r.optString("product")}",
                    14f, Ui.c(act, R.color.ink), true,
                ).apply { maxLines = 2 },
            )
            // A missing rating counts as 5, and values out of range are clamped, so 7 becomes 5
            // and 0 becomes 1; the two repeats below therefore always total five symbols.
            val stars = r.optInt("rating", 5).coerceIn(1, 5)
            card.addView(
                Ui.text(
                    act, "★".repeat(stars) + "☆".repeat(5 - stars), 16f,
                    0xFFF5A623.toInt(), true,
                ),
                Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = Ui.dp(act, 4) },
            )
            // 可编辑：确认后按这里的文字发
            val edit = EditText(act).apply {
                setText(r.optString("text"))
                textSize = 14f
                typeface = Ui.regular(act)
                background = Ui.round(Ui.c(act, R.color.bg), Ui.dp(act, 10))
                setPadding(Ui.dp(act, 10), Ui.dp(act, 8), Ui.dp(act, 10), Ui.dp(act, 8))
                // A posted entry still shows its text but can no longer be edited.
                isEnabled = !r.optBoolean("posted")
            }
            card.addView(edit, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(act, 6) })
            if (r.optBoolean("posted")) {
                card.addView(
                    Ui.text(act, tr(act, R.string.c_done_post), 13f, Ui.c(act, R.color.ok), true),
                    Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { topMargin = Ui.dp(act, 6) },
                )
            } else {
                val acts = Ui.hbox(act)
                acts.addView(
                    Ui.pill(act, tr(act, R.string.c_go_post), Ui.c(act, R.color.brand), 0xFFFFFFFF.toInt()) {
                        // The edited text is copied into r before saving; r is the same object
                        // held inside a, so the host's save persists what was actually sent.
                        r.put("text", edit.text.toString()).put("posted", true)
                        h.save(); h.refresh()
                        // 记一次发帖名额
                        Browser.publishAllowed += 1
                        // The stars value passed here is the clamped count shown on screen, not
                        // the raw rating.
                        h.send(
                            tr(
                                act, R.string.c_ask_review,
                                i + 1, r.optString("site"), r.optString("product"),
                                stars.toString(), edit.text.toString(), r.optString("url")
                            ),
                        )
                    }.apply { textSize = 13f; minHeight = Ui.dp(act, 34) },
                    Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                )
                acts.addView(
                    Ui.pill(act, tr(act, R.string.c_remove), Ui.c(act, R.color.bg), Ui.c(act, R.color.sub)) {
                        // Removing reuses the posted flag, so the entry redraws like a posted one,
                        // showing the removed text; nothing is sent and publishAllowed is left
                        // unchanged.
                        r.put("posted", true).put("text", tr(act, R.string.c_removed_paren))
                        h.save(); h.refresh()
                    }.apply { textSize = 13f; minHeight = Ui.dp(act, 34) },
                    Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { marginStart = Ui.dp(act, 6) },
                )
                card.addView(acts, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(act, 8) })
            }
            // Each entry sits 8dp below the one before it.
            col.addView(card, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(act, 8) })
        }
        return col
    }
}
