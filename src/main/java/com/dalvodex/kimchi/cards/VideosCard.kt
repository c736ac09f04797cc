/*
 * Builds the view for a "videos" card from a JSON object. It shows a header with the title and,
 * when there are at least two entries, a button that asks for a summary of every listed video in
 * one message. Each entry of the "items" array becomes a rounded, clickable block with a
 * thumbnail, badges, text lines and action pills. Every action goes through the CardHost: openUrl
 * opens links and send posts a localized request text. No state is kept between render calls, and
 * each call builds a fresh view tree.
 */
package com.dalvodex.kimchi.cards

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.phone.YtDownload
import com.dalvodex.kimchi.phone.YtLink
import com.dalvodex.kimchi.tools.youtube.MyVideoDownloadTool
import com.dalvodex.kimchi.tr

import org.json.JSONObject

/** Title + video list. Each row: click opens the video; one-tap summarize/download intents. */
class VideosCard(private val h: CardHost) : CardRenderer {
    override val type = "videos"

    override fun render(a: JSONObject): View {
        val c = h.act
        val col = Ui.vbox(c)
        // When "items" is missing or not an array, an empty column is returned with no header at
        // all.
        val items = a.optJSONArray("items") ?: return col
        val head = Ui.hbox(c)
        // An empty title falls back to the localized default video label, and the title is cut to
        // one line with an ellipsis.
        head.addView(Ui.text(c, a.optString("title").ifEmpty { c.tr(R.string.c_video) }, 16f, Ui.c(c, R.color.ink), true)
            .apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, Ui.lp(0, -2, 1f))
        if (items.length() > 1) head.addView(Ui.pill(c, c.tr(R.string.c_sum_all), Ui.c(c, R.color.soft), Ui.c(c, R.color.ink)) {
            val lines = (0 until items.length()).joinToString("\n") { j ->
                val it = items.getJSONObject(j)
                "${j + 1}) ${it.optString("title")} (${it.optString("url")})"
            }
            h.send(c.tr(R.string.c_ask_video_sum_all, items.length()) + "\n" + lines)
        }.apply { textSize = 13f; minHeight = Ui.dp(c, 34); setPadding(Ui.dp(c, 12), Ui.dp(c, 5), Ui.dp(c, 12), Ui.dp(c, 5)) },
            Ui.lp(-2, -2).apply { marginStart = Ui.dp(c, 8) })
        col.addView(head, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(c, 4) })
        for (i in 0 until items.length()) {
            val p = items.getJSONObject(i)
            val card = Ui.vbox(c).apply {
                background = Ui.round(Ui.c(c, R.color.card), Ui.dp(c, 20))
                elevation = 0f
                setPadding(Ui.dp(c, 10), Ui.dp(c, 10), Ui.dp(c, 10), Ui.dp(c, 10))
                // Tapping anywhere on the block opens the entry's url, the same action as the
                // first pill below.
                setOnClickListener { h.openUrl(p.optString("url")) }
            }
            val thumbBox = android.widget.FrameLayout(c)
            val iv = android.widget.ImageView(c).apply {
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                background = Ui.round(0xFF1A1A1A.toInt(), Ui.dp(c, 12)); clipToOutline = true
            }
            val vurl = p.optString("url")
            // An "image" value is used only when it starts with "http" or "//". Otherwise a
            // YouTube thumbnail URL is built from the video id, or the result is null.
            val thumb = p.optString("image").let { t -> if (t.startsWith("http") || t.startsWith("//")) t else null }
                ?: run {
                    // A url that fails to parse gives a null host through runCatching. Null is not
                    // in the host set, so that entry gets no derived thumbnail.
                    val isYt = runCatching { java.net.URI(vurl).host }.getOrNull() in
                        setOf("www.youtube.com", "m.youtube.com", "youtube.com", "youtu.be")
                    if (isYt) MyVideoDownloadTool().idOf(vurl)?.let { "https://i.ytimg.com/vi/$it/mqdefault.jpg" } else null
                }
            com.dalvodex.kimchi.ImageLoad.into(iv, thumb ?: "")
            thumbBox.addView(iv, android.widget.FrameLayout.LayoutParams(-1, Ui.dp(c, 170)))
            // The duration badge is added only for a non-blank value and sits in the bottom-right
            // corner of the 170dp thumbnail area.
            p.optString("duration").takeIf { it.isNotBlank() }?.let { dur ->
                thumbBox.addView(Ui.text(c, dur, 12f, Color.WHITE, true).apply {
                    background = Ui.round(0xCC000000.toInt(), Ui.dp(c, 6))
                    setPadding(Ui.dp(c, 6), Ui.dp(c, 2), Ui.dp(c, 6), Ui.dp(c, 2))
                }, android.widget.FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.BOTTOM).apply {
                    setMargins(0, 0, Ui.dp(c, 8), Ui.dp(c, 8))
                })
            }
            // The badge shows i + 1, the same 1-based number used in the summarize-all list and in
            // the per-item requests.
            thumbBox.addView(Ui.text(c, "${i + 1}", 13f, Color.WHITE, true).apply {
                gravity = Gravity.CENTER; background = Ui.round(Ui.c(c, R.color.brand), Ui.dp(c, 12))
            }, android.widget.FrameLayout.LayoutParams(Ui.dp(c, 24), Ui.dp(c, 24)).apply {
                setMargins(Ui.dp(c, 8), Ui.dp(c, 8), 0, 0)
            })
            card.addView(thumbBox, Ui.lp(-1, Ui.dp(c, 170)))
            card.addView(Ui.text(c, p.optString("title"), 15f, Ui.c(c, R.color.ink), true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END },
                Ui.lp(-1, -2).apply { topMargin = Ui.dp(c, 8) })
            // Blank parts are dropped before joining. For example, channel "A" with a blank meta
            // gives just "A", and when both are blank no line is added.
            val meta = listOf(p.optString("channel"), p.optString("meta")).filter { it.isNotBlank() }.joinToString(" · ")
            if (meta.isNotEmpty()) card.addView(Ui.text(c, meta, 12f, Ui.c(c, R.color.sub)), Ui.lp(-1, -2).apply { topMargin = Ui.dp(c, 2) })
            p.optString("note").takeIf { it.isNotBlank() }?.let { note ->
                card.addView(Ui.text(c, note, 12f, Ui.c(c, R.color.sub)), Ui.lp(-1, -2).apply { topMargin = Ui.dp(c, 3) })
            }
            // Bottom actions: open in the YouTube app, summarize, and download when available.
            val acts = Ui.hbox(c)
            acts.addView(Ui.pill(c, c.tr(R.string.c_yt_app), Ui.c(c, R.color.brand), Color.WHITE) {
                h.openUrl(p.optString("url"))
            }.apply { textSize = 13f; minHeight = Ui.dp(c, 34) }, Ui.lp(-2, -2))
            acts.addView(Ui.pill(c, c.tr(R.string.c_sum_one), Ui.c(c, R.color.soft), Ui.c(c, R.color.ink)) {
                // The request carries the 1-based index, the title and the url, so the reply can
                // refer to the numbered entry.
                h.send(c.tr(R.string.c_ask_video_sum, i + 1, p.optString("title"), p.optString("url")))
            }.apply { textSize = 13f; minHeight = Ui.dp(c, 34) }, Ui.lp(-2, -2).apply { marginStart = Ui.dp(c, 6) })
            // The download pill appears only when YtLink finds a video id in the url and
            // YtDownload.enabled is true.
            if (YtLink.idOf(p.optString("url")) != null && YtDownload.enabled) acts.addView(
                Ui.pill(c, c.tr(R.string.c_download), Ui.c(c, R.color.soft), Ui.c(c, R.color.ink)) {
                    h.send(c.tr(R.string.c_ask_video_dl, i + 1, p.optString("title"), p.optString("url")))
                }.apply { textSize = 13f; minHeight = Ui.dp(c, 34) }, Ui.lp(-2, -2).apply { marginStart = Ui.dp(c, 6) }
            )
            card.addView(acts, Ui.lp(-1, -2).apply { topMargin = Ui.dp(c, 8) })
            col.addView(card, Ui.lp(-1, -2).apply { topMargin = Ui.dp(c, 10) })
        }
        return col
    }
}
