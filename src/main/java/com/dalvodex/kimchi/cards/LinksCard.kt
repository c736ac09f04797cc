/*
 * Builds a card view from a JSON object: a titled header, then one rounded sub-card for each entry
 * in "items". Each sub-card shows numbered source/time metadata, a title cut to two lines, an
 * optional summary cut to three lines, and two pill buttons. Tapping the sub-card or the first
 * pill opens the URL directly when CardAsk.isVideo accepts it; otherwise it sends a CardAsk.read
 * message through the host. The second pill sends a formatted question with the item's number,
 * title and URL. Both "links" and "mails" payloads are handled here, and the "type" field switches
 * the icon, default title and button labels.
 */
package com.dalvodex.kimchi.cards

import android.text.TextUtils
import android.view.View
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.tr
import org.json.JSONObject

/** `links`/`mails` card: a list of items that can each be opened or asked about. */
class LinksCard(private val h: CardHost) : CardRenderer {
    override val type = "links"

    override fun render(a: JSONObject): View {
        val ctx = h.act
        val v = Ui.vbox(ctx)
        // The renderer's own type is "links", but the payload's "type" field decides the mail
        // styling; any other value, including a missing one, gets link styling.
        val isMail = a.optString("type") == "mails"
        // The leading space separates the title from the emoji prefix, and an empty or absent
        // title falls back to a localized default.
        val head = " " + a.optString("title")
            .ifEmpty { tr(ctx, if (isMail) R.string.c_mail else R.string.c_results) }
        v.addView(
            Ui.text(
                ctx, (if (isMail) "✉️" else "📰") + head, 16f, Ui.c(ctx, R.color.ink), true
            ), Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(ctx, 6) }
        )
        // Without an "items" array the card is just the header; getJSONObject below throws if an
        // entry is not an object.
        val arr = a.optJSONArray("items") ?: return v
        repeat(arr.length()) { i ->
            val p = arr.getJSONObject(i)
            val card = Ui.vbox(ctx).apply {
                background = Ui.round(Ui.c(ctx, R.color.card), Ui.dp(ctx, 20))
                elevation = 0f
                setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 12), Ui.dp(ctx, 14), Ui.dp(ctx, 12))
                setOnClickListener {
                    val url = p.optString("url")
                    if (CardAsk.isVideo(url)) h.openUrl(url) else h.send(CardAsk.read(p, url))
                }
            }
            // Blank source or time values are dropped, so the separator only appears between two
            // real values; for example, source "Daily" with an empty time gives "Daily", shown as
            // "1  ·  Daily" for the first item.
            val meta = listOf(p.optString("source"), p.optString("time")).filter(String::isNotBlank)
                .joinToString(" · ")
            // When both values are blank the whole meta line is skipped, so the item number is not
            // shown either.
            if (meta.isNotEmpty())
                card.addView(Ui.text(ctx, "${i + 1}  ·  $meta", 12f, Ui.c(ctx, R.color.sub), true))
            card.addView(
                Ui.text(ctx, p.optString("title"), 15f, Ui.c(ctx, R.color.ink), true)
                    .apply {
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                    },
                Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 3) })
            p.optString("summary").takeIf { s -> s.isNotBlank() }?.let { s ->
                card.addView(
                    Ui.text(ctx, s, 13f, Ui.c(ctx, R.color.sub)).apply {
                        maxLines = 3
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 4) })
            }
            card.addView(
                Ui.hbox(ctx).apply {
                    addView(
                        Ui.pill(
                            ctx,
                            tr(ctx, if (p.optString("url").contains("youtube.com") || p.optString("url").contains("youtu.be")) R.string.c_yt_app else R.string.c_open),
                            Ui.c(ctx, R.color.bg),
                            Ui.c(ctx, R.color.ink)
                        ) {
                            val url = p.optString("url")
                            if (CardAsk.isVideo(url)) h.openUrl(url) else h.send(CardAsk.read(p, url))
                        }.apply {
                            textSize = 13f
                            minHeight = Ui.dp(ctx, 34)
                            setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 5), Ui.dp(ctx, 14), Ui.dp(ctx, 5))
                        }
                    )
                    addView(
                        Ui.pill(
                            ctx,
                            tr(ctx, if (isMail) R.string.c_read_summary else R.string.c_more),
                            Ui.c(ctx, R.color.me),
                            Ui.c(ctx, R.color.ink)
                        ) {
                            // i + 1 matches the 1-based number shown in the meta line, so the
                            // question refers to the item as the user sees it numbered.
                            h.send(
                                tr(
                                    ctx,
                                    if (isMail) R.string.c_ask_mail else R.string.c_ask_detail,
                                    i + 1,
                                    p.optString("title"),
                                    p.optString("url")
                                )
                            )
                        }.apply {
                            textSize = 13f
                            minHeight = Ui.dp(ctx, 34)
                            setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 5), Ui.dp(ctx, 14), Ui.dp(ctx, 5))
                        },
                        Ui.lp(-2, -2).apply { marginStart = Ui.dp(ctx, 6) })
                },
                Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 8) })
            // Each sub-card gets an 8dp top margin, so it is spaced from the header or from the
            // previous sub-card.
            v.addView(card, Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 8) })
        }
        return v
    }
}
