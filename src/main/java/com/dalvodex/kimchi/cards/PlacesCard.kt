/*
 * Builds the view for a "places" card from a JSON object. The result is a vertical column holding
 * a header, one rounded row per entry of "items", and an optional list-level note. Each row stacks
 * only the lines whose source fields are non-blank. How the "extra" field is classified decides
 * whether rating and reviews appear further down. Taps go back through the CardHost: the map and
 * more buttons pass a MapLinks-built value to h.send, and directions hands the item to
 * MapLinks.directions.
 */
package com.dalvodex.kimchi.cards

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.tools.Words
import com.dalvodex.kimchi.tr
import org.json.JSONObject

/**
 * Local places card — place items with category, status, hours, address,
 * extra info, rating/reviews/distance and per-place "지도에서 보기" / "길찾기"
 * actions, plus a "더 알아보기" action when the place has a URL.
 *
 * Item row layout:
 * index badge + title ▸ category, then hours ▸ address ▸ fuel/assessment
 * ▸ rating/reviews/distance ▸ note, closing with per-item action buttons.
 */
internal class PlacesCard(private val h: CardHost) : CardRenderer {
    override val type = "places"

    /**
     * Rows are appended in array order, so the badge numbers and the visual order always match the
     * "items" array.
     */
    override fun render(data: JSONObject): View {
        val act = h.act
        val col = Ui.vbox(act)

        // Header — pin mark + title (or the generic place label), then an optional subtitle.
        val title = data.optString("title")
        col.addView(
            Ui.text(act, "📍 " + title.ifEmpty { act.tr(R.string.c_place) }, 16f, Ui.c(act, R.color.ink), true),
            Ui.lp(-1, -2).also { it.bottomMargin = Ui.dp(act, 2) }
        )
        data.optString("subtitle").takeIf { it.isNotBlank() }?.let {
            col.addView(Ui.text(act, it, 12f, Ui.c(act, R.color.sub)))
        }

        // If "items" is absent or not an array, the header-only column is returned here, and the
        // list-level note at the end is skipped as well.
        val items = data.optJSONArray("items") ?: return col
        for (i in 0 until items.length()) {
            // org.json's getJSONObject throws when an element is not an object, which aborts the
            // whole render rather than skipping that entry.
            val it = items.getJSONObject(i)
            // Numbered result card.
            val row = Ui.vbox(act)
            row.background = Ui.round(Ui.c(act, R.color.card), Ui.dp(act, 20))
            row.elevation = 0f
            row.setPadding(Ui.dp(act, 14), Ui.dp(act, 12), Ui.dp(act, 14), Ui.dp(act, 12))

            // line 1 — index badge + name (▸ category)
            val head = Ui.hbox(act)
            head.gravity = Gravity.CENTER_VERTICAL
            // The badge shows i + 1, so the first item reads "1" on a fixed 22dp square.
            head.addView(
                Ui.text(act, "${i + 1}", 12f, Color.WHITE, true).also { v ->
                    v.gravity = Gravity.CENTER
                    v.background = Ui.round(Ui.c(act, R.color.brand), Ui.dp(act, 11))
                },
                Ui.lp(Ui.dp(act, 22), Ui.dp(act, 22)).also { p -> p.marginEnd = Ui.dp(act, 8) }
            )
            // A zero width with weight 1 lets the name take whatever space the badge and category
            // leave, so a long name ellipsizes instead of pushing the category out.
            head.addView(
                Ui.text(act, MapLinks.name(it), 15f, Ui.c(act, R.color.ink), true).also { v ->
                    v.maxLines = 1; v.ellipsize = TextUtils.TruncateAt.END
                },
                Ui.lp(0, -2, 1f)
            )
            it.optString("category").takeIf { c -> c.isNotBlank() }?.let { c ->
                head.addView(
                    Ui.text(act, Words.t(c), 12f, Ui.c(act, R.color.sub)),
                    Ui.lp(-2, -2).also { p -> p.marginStart = Ui.dp(act, 6) }
                )
            }
            row.addView(head, Ui.lp(-1, -2))

            // line 2 — status + regular hours
            val openS = it.optString("open")
            // The substring checks run in order and the first match wins; a status containing both
            // "중" and "종료" gets the ok color. A status containing "24" also takes the ok color.
            val openColor = Ui.c(
                act,
                when {
                    openS.contains("중") || openS.contains("24") -> R.color.ok
                    openS.contains("종료") || openS.contains("휴무") -> R.color.brand
                    else -> R.color.sub
                }
            )
            // Status and hours are joined, then every pipe and its surrounding spaces become " ·
            // ". For example, "A" and "09:00 | 20:00" give "A · 09:00 · 20:00". If both fields are
            // blank the result is null and no line is added.
            val hoursStr = listOf(openS, it.optString("hours"))
                .filter { s -> s.isNotBlank() }
                .joinToString(" · ")
                .replace(Regex("""\s*\|\s*"""), " · ")
                .takeIf { s -> s.isNotBlank() }
            hoursStr?.let { hs ->
                row.addView(
                    Ui.text(act, "🕘 " + Words.t(hs), 13f, openColor, true),
                    Ui.lp(-1, -2).also { p -> p.topMargin = Ui.dp(act, 4) }
                )
            }

            // line 3 — address
            it.optString("address").takeIf { a -> a.isNotBlank() }?.let { a ->
                row.addView(
                    Ui.text(act, a, 13f, Ui.c(act, R.color.sub)).also { v -> v.maxLines = 2 },
                    Ui.lp(-1, -2).also { p -> p.topMargin = Ui.dp(act, 2) }
                )
            }

            // line 4 — fuel prices (extra naming a fuel type) OR an assessment
            // narration (extra carrying a decimal rating).
            val rawAddr = it.optString("address").filter { ch -> ch.isLetterOrDigit() }
            // This is the first 14 letters and digits of the address, used to spot an "extra" that
            // only repeats it.
            val addrPrefix = rawAddr.take(14)
            val extra0 = it.optString("extra").replace("|", " · ").let { ex ->
                // Dedup: skip if it repeats the address we just showed.
                val plain = ex.filter { ch -> ch.isLetterOrDigit() }
                // Suppression needs a prefix of at least 8 characters, so very short addresses
                // never blank out "extra". For example, "Seoul Gangnam-gu 1" gives
                // "SeoulGangnamgu", and any extra whose letters contain that is dropped.
                if (addrPrefix.length >= 8 && plain.contains(addrPrefix)) "" else ex
            }
            // Fuel wins over narration. A narration needs a digit-dot-digit pattern such as "4.5"
            // and no fuel word.
            val isFuel = extra0.contains(Regex("휘발유|경유|LPG|등유|고급유"))
            val isNarration = !isFuel && extra0.contains(Regex("""\d\.\d"""))
            if (extra0.isNotBlank()) {
                // An extra that is neither fuel nor narration is shown without a prefix.
                val star = when {
                    isFuel -> "⛽ "
                    isNarration -> "★ "
                    else -> ""
                }
                row.addView(
                    Ui.text(act, star + extra0, 13f, Ui.c(act, R.color.ink), true),
                    Ui.lp(-1, -2).also { p -> p.topMargin = Ui.dp(act, 3) }
                )
            }

            // line 5 — rating · reviews · distance (rating and reviews suppressed for a narration)
            val bits = listOfNotNull(
                it.optString("rating").takeIf { s -> s.isNotBlank() && !isNarration }?.let { s -> "★ $s" },
                it.optString("reviews").takeIf { s -> s.isNotBlank() && !isNarration }?.let { s -> act.tr(R.string.c_reviews_n, s) },
                it.optString("distance").takeIf { s -> s.isNotBlank() }
            )
            // The parts appear in the order rating, reviews, distance. For a narration only
            // distance can remain, because the narration already carries the rating.
            if (bits.isNotEmpty()) {
                row.addView(
                    Ui.text(act, bits.joinToString(" · "), 12f, Ui.c(act, R.color.sub)),
                    Ui.lp(-1, -2).also { p -> p.topMargin = Ui.dp(act, 2) }
                )
            }
            // line 6 — per-item note
            it.optString("note").takeIf { s -> s.isNotBlank() }?.let { n ->
                row.addView(
                    Ui.text(act, n, 12f, Ui.c(act, R.color.sub)),
                    Ui.lp(-1, -2).also { p -> p.topMargin = Ui.dp(act, 3) }
                )
            }

            // per-place actions — 지도에서 보기 + 길찾기 (always)
            val acts = Ui.hbox(act)
            // Each lambda captures this iteration's item object, so every button acts on its own
            // place.
            acts.addView(button(act, act.tr(R.string.c_map_view), Ui.c(act, R.color.bg), Ui.c(act, R.color.ink)) {
                h.send(MapLinks.mapAsk(it))
            })
            // The directions button is added for every item, whatever fields the item carries.
            acts.addView(
                button(act, act.tr(R.string.c_directions), Ui.c(act, R.color.brand), Color.WHITE) { MapLinks.directions(h, it) },
                Ui.lp(-2, -2).also { p -> p.marginStart = Ui.dp(act, 6) }
            )
            // Details action only when the place carries its own URL.
            it.optString("url").takeIf { u -> u.isNotBlank() }?.let { url ->
                acts.addView(
                    button(act, act.tr(R.string.c_more), Ui.c(act, R.color.bg), Ui.c(act, R.color.ink)) {
                        // The place's own URL is passed along with the item.
                        h.send(MapLinks.moreAsk(it, url))
                    },
                    Ui.lp(-2, -2).also { p -> p.marginStart = Ui.dp(act, 6) }
                )
            }
            row.addView(acts, Ui.lp(-1, -2).also { p -> p.topMargin = Ui.dp(act, 8) })
            // Every row gets an 8dp top margin, including the first, which separates it from the
            // header.
            col.addView(row, Ui.lp(-1, -2).also { p -> p.topMargin = Ui.dp(act, 8) })
        }
        // list-level note
        data.optString("note").takeIf { it.isNotBlank() }?.let {
            // This note is reached only when "items" was present.
            col.addView(
                Ui.text(act, it, 12f, Ui.c(act, R.color.sub)),
                Ui.lp(-1, -2).also { p -> p.topMargin = Ui.dp(act, 6) }
            )
        }
        return col
    }

    /**
     * The setters in apply run after Ui.pill returns, so this text size, minimum height and
     * padding replace whatever pill configured.
     */
    private fun button(act: AppCompatActivity, label: String, bgColor: Int, fgColor: Int, onTap: () -> Unit): TextView =
        Ui.pill(act, label, bgColor, fgColor) { onTap() }.apply {
            textSize = 13f
            minHeight = Ui.dp(act, 34)
            setPadding(Ui.dp(act, 12), Ui.dp(act, 5), Ui.dp(act, 12), Ui.dp(act, 5))
        }
}
