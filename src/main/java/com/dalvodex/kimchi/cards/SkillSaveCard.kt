/*
 * Renders a skill save card from the card JSON, which holds the skill's name, emoji, description,
 * steps, ask text and when words. The "status" field picks the mode. Any value other than "saved"
 * shows a "new" subtitle, a keep button, and a step preview that starts hidden and toggles when
 * the card is tapped. A saved card shows only the top row, with a saved subtitle. The keep button
 * hands the fields to Skills.add, sets status to "saved" in the same object, then has the host
 * save and refresh, so the redraw shows the saved form.
 */
package com.dalvodex.kimchi.cards

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.friends.Skills
import com.dalvodex.kimchi.tr
import org.json.JSONObject

class SkillSaveCard(private val h: CardHost) : CardRenderer {
    override val type = "skill_save"

    override fun render(a: JSONObject): View {
        val act = h.act
        // A missing status reads as empty text, so such a card is treated as not yet saved.
        val save = a.optString("status") != "saved"
        val card = Ui.vbox(act).apply {
            background = Ui.round(Ui.c(act, R.color.card), Ui.dp(act, 20),
                Ui.c(act, R.color.lineBrand), Ui.dp(act, 1))
            setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 10), Ui.dp(act, 10))
        }

        val row = Ui.hbox(act)
        // A blank or missing emoji falls back to a puzzle piece.
        row.addView(Ui.text(act, a.optString("emoji").ifBlank { "🧩" }, 18f).apply {
            gravity = Gravity.CENTER
            background = Ui.round(Ui.c(act, R.color.soft), Ui.dp(act, 11))
        }, Ui.lp(Ui.dp(act, 36), Ui.dp(act, 36)).apply { marginEnd = Ui.dp(act, 10) })

        val mid = Ui.vbox(act)
        mid.addView(Ui.text(act, a.optString("name"), 15f, Ui.c(act, R.color.ink), true).apply {
            maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
        })
        mid.addView(Ui.text(act, if (save) tr(act, R.string.c_skill_new)
            else tr(act, R.string.c_skill_saved),
            12f, Ui.c(act, if (save) R.color.sub else R.color.ok)))
        // Zero width with weight 1 lets the text column fill the space between the emoji and the
        // keep button added later.
        row.addView(mid, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        card.addView(row)

        if (save) {
            // 流程预览：默认收起，点卡片任意处展开或收起
            val stepsBox = Ui.vbox(act).apply { visibility = android.view.View.GONE }
            // Lines starting with the 부탁: prefix are dropped before numbering, and at most five
            // are shown; seven lines with one prefixed would show the first five of the remaining
            // six, numbered 1 to 5.
            Skills.stepLines(a.optString("steps"))
                .filterNot { it.startsWith("부탁:") }
                .take(5).forEachIndexed { i, line ->
                    val st = Ui.hbox(act)
                    st.gravity = Gravity.CENTER_VERTICAL
                    st.background = Ui.round(Ui.c(act, R.color.soft), Ui.dp(act, 12))
                    st.setPadding(Ui.dp(act, 10), Ui.dp(act, 7), Ui.dp(act, 12), Ui.dp(act, 7))
                    st.addView(Ui.text(act, (i + 1).toString(), 12f, Ui.c(act, R.color.sub), true).apply {
                        gravity = Gravity.CENTER
                        background = Ui.round(Ui.c(act, R.color.card), Ui.dp(act, 8))
                    }, Ui.lp(Ui.dp(act, 22), Ui.dp(act, 22)).apply { marginEnd = Ui.dp(act, 10) })
                    st.addView(Ui.text(act, line, 13f, Ui.c(act, R.color.ink)).apply {
                        maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
                    }, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    stepsBox.addView(st, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(act, 6) })
                }
            card.addView(stepsBox, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(act, 4) })
            // The toggle exists only on unsaved cards; saved cards have no preview to show.
            card.setOnClickListener {
                stepsBox.visibility = if (stepsBox.visibility == android.view.View.VISIBLE)
                    android.view.View.GONE else android.view.View.VISIBLE
            }

            // Added after the text column, so the button sits at the right end of the row.
            row.addView(Ui.pill(act, tr(act, R.string.c_skill_keep), Ui.c(act, R.color.brand),
                    0xFFFFFFFF.toInt()) {
                Skills.add(act, a.optString("name"), a.optString("desc"),
                    a.optString("steps"), emoji = a.optString("emoji"),
                    ask = a.optString("ask"), whenWords = a.optString("when"))
                // Status changes only after Skills.add returns, so a throwing add leaves the card
                // unsaved.
                a.put("status", "saved")
                h.save()
                h.refresh()
            }.apply { textSize = 13f; minHeight = Ui.dp(act, 36)
                setPadding(Ui.dp(act, 14), Ui.dp(act, 6), Ui.dp(act, 14), Ui.dp(act, 6)) },
                Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { marginStart = Ui.dp(act, 8) },
            )
        }
        return card
    }
}
