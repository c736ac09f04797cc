/*
 * Builds a card view from one JSON object, top to bottom: a header with an optional image, a
 * title, an optional sub line and an optional translated source; then one row per "items" entry;
 * then an optional sideways-scrolling strip of album covers; then an optional sideways-scrolling
 * row of pill buttons. Every tap goes back through the host h. A link that CardAsk.isVideo accepts
 * is opened with h.openUrl. Any other link is turned into a prompt by CardAsk and passed to
 * h.send. Each call builds a new view tree, and the renderer keeps only h between calls.
 */
package com.dalvodex.kimchi.cards

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import com.dalvodex.kimchi.ImageLoad
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.tools.Words
import org.json.JSONObject

class IdolCard(private val h: CardHost) : CardRenderer {
    override val type = "idol"

    override fun render(json: JSONObject): View {
        val act = h.act; val ctx = act
        val root = Ui.vbox(ctx)

        // ── 顶部:形象(图 + 标题 + 副标)──
        val head = Ui.hbox(ctx)
        // A missing or blank image means no ImageView is added, so the text column starts at the
        // left edge of the header.
        val img = json.optString("image").takeIf { it.isNotBlank() }
        if (img != null) {
            head.addView(ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = Ui.round(0xFF1A1A1A.toInt(), Ui.dp(ctx, 12))
                // The rounded background plus clipToOutline clips the cropped picture to 12dp
                // corners.
                clipToOutline = true
                ImageLoad.into(this, img)
            }, Ui.lp(Ui.dp(ctx, 64), Ui.dp(ctx, 64)).also { it.marginEnd = Ui.dp(ctx, 10) })
        }
        val headTxt = Ui.vbox(ctx)
        // A missing key gives "" from optString, so the fallback applies: no title and name "X"
        // shows "🎤 X". The title is capped at two lines, with no ellipsis set.
        headTxt.addView(Ui.text(ctx, json.optString("title").ifEmpty { "🎤 " + json.optString("name") }, 16f, Ui.c(ctx, R.color.ink), bold = true).apply { maxLines = 2 })
        json.optString("sub").takeIf { it.isNotBlank() }?.let {
            headTxt.addView(Ui.text(ctx, it, 12f, Ui.c(ctx, R.color.sub)).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
        }
        // 来源小字,先经 Words.t 翻译再显示
        json.optString("source").takeIf { it.isNotBlank() }?.let {
            headTxt.addView(Ui.text(ctx, Words.t(it), 11f, Ui.c(ctx, R.color.sub)).apply { maxLines = 1 })
        }
        // Width 0 with weight 1 lets the text column take whatever width the 64dp image and its
        // 10dp margin leave.
        head.addView(headTxt, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(head, Ui.lp(-1, -2))

        // ── 中部:动态列表 ──
        json.optJSONArray("items")?.let { arr ->
            for (i in 0 until arr.length()) {
                // getJSONObject throws if an entry is not an object, so the render stops at that
                // entry instead of skipping it.
                val it = arr.getJSONObject(i)
                val row = Ui.hbox(ctx).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    background = Ui.round(Ui.c(ctx, R.color.card), Ui.dp(ctx, 20))
                    setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 8), Ui.dp(ctx, 10), Ui.dp(ctx, 8))
                    // Only rows with a non-blank link get a click listener. The listener names its
                    // own parameter _, so it inside still means this item's JSON.
                    it.optString("link").takeIf(String::isNotBlank)?.let { url ->
                        setOnClickListener { _ ->
                            // 视频直接打开;其它按类型(票务 / 阅读)生成提问发送
                            if (CardAsk.isVideo(url)) h.openUrl(url)
                            else h.send(if (it.optString("kind") == "ticket") CardAsk.ticket(it, url) else CardAsk.read(it, url))
                        }
                    }
                }
                // The icon column is always 28dp wide, so rows stay aligned even when an icon is
                // empty.
                row.addView(Ui.text(ctx, it.optString("icon"), 18f), Ui.lp(Ui.dp(ctx, 28), -2))
                // 日期列：第一行日期（粗体），第二行时间（小字灰字）
                val dateCol = Ui.vbox(ctx).apply { gravity = Gravity.CENTER_HORIZONTAL }
                // The date line is always added, even when empty. Only the time line is optional.
                dateCol.addView(Ui.text(ctx, it.optString("date"), 12f, Ui.c(ctx, R.color.ink), bold = true))
                it.optString("time").takeIf { s -> s.isNotBlank() }?.let { t ->
                    dateCol.addView(Ui.text(ctx, t, 11f, Ui.c(ctx, R.color.sub)))
                }
                // The date column has a fixed width of 62dp, so the title column starts at the
                // same x in every row.
                row.addView(dateCol, Ui.lp(Ui.dp(ctx, 62), -2).also { it.marginEnd = Ui.dp(ctx, 6) })
                row.addView(Ui.vbox(ctx).apply {
                    addView(Ui.text(ctx, it.optString("title"), 13f, Ui.c(ctx, R.color.ink)).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
                    it.optString("place").takeIf { s -> s.isNotBlank() }?.let { p ->
                        addView(Ui.text(ctx, p, 11f, Ui.c(ctx, R.color.sub)).apply { maxLines = 2 })
                    }
                }, Ui.lp(0, -2, 1f))
                // 倒计时
                it.optString("dday").takeIf { s -> s.isNotBlank() }?.let { dd ->
                    row.addView(Ui.text(ctx, dd, 11f, Color.WHITE, bold = true).apply {
                        background = Ui.round(Ui.c(ctx, R.color.brand), Ui.dp(ctx, 8))
                        setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 2), Ui.dp(ctx, 6), Ui.dp(ctx, 2))
                    }, Ui.lp(-2, -2).also { it.marginStart = Ui.dp(ctx, 4) })
                }
                root.addView(row, Ui.lp(-1, -2).also { it.topMargin = Ui.dp(ctx, 6) })
            }
        }

        // ── 专辑:横滑封面 ──
        json.optJSONArray("albums")?.takeIf { it.length() > 0 }?.let { arr ->
            val strip = Ui.hbox(ctx).apply { gravity = Gravity.TOP }
            for (i in 0 until arr.length()) {
                val a = arr.getJSONObject(i)
                val cell = Ui.vbox(ctx)
                // An album with a link always goes to CardAsk.read when it is not a video. Unlike
                // items, albums have no ticket branch.
                a.optString("link").takeIf { s -> s.isNotBlank() }?.let { url ->
                    cell.setOnClickListener {
                        if (CardAsk.isVideo(url)) h.openUrl(url)
                        else h.send(CardAsk.read(a, url))
                    }
                }
                cell.addView(ImageView(ctx).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    background = Ui.round(0xFF1A1A1A.toInt(), Ui.dp(ctx, 10))
                    clipToOutline = true
                    ImageLoad.into(this, a.optString("image"))
                }, Ui.lp(Ui.dp(ctx, 84), Ui.dp(ctx, 84)))
                cell.addView(Ui.text(ctx, "💿 " + a.optString("title"), 11f, Ui.c(ctx, R.color.ink)).apply {
                    maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                }, Ui.lp(Ui.dp(ctx, 84), -2))
                // Every hyphen in the date becomes a dot, for example "12-31" shows as "12.31".
                cell.addView(Ui.text(ctx, a.optString("date").replace("-", "."), 10f, Ui.c(ctx, R.color.sub)))
                // Cell, cover and title all use 84dp, so long titles wrap within the cover width.
                strip.addView(cell, Ui.lp(Ui.dp(ctx, 84), -2).also { it.marginEnd = Ui.dp(ctx, 8) })
            }
            // The strip is the scroll view's only child, and it scrolls when the covers are wider
            // than the card.
            root.addView(HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(strip) },
                Ui.lp(-1, -2).also { it.topMargin = Ui.dp(ctx, 8) })
        }

        // ── 底部快捷按钮组 ──
        // 每个按钮两种走法：
        // - url 有值 → 视频直接打开，其它经 CardAsk.more 生成提问发送
        // - url 空, send 有值 → 直接发送 send
        json.optJSONArray("buttons")?.takeIf { it.length() > 0 }?.let { arr ->
            val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            for (i in 0 until arr.length()) {
                val b = arr.getJSONObject(i)
                row.addView(Ui.pill(ctx, b.optString("label"),
                    Ui.c(ctx, R.color.me), Ui.c(ctx, R.color.ink)) {
                    // The url is checked first: if both "url" and "send" are set, send is ignored.
                    // If neither is set, the tap does nothing.
                    val url = b.optString("url").takeIf(String::isNotBlank)
                    if (url != null) {
                        // 有链接
                        if (CardAsk.isVideo(url)) h.openUrl(url)
                        else h.send(CardAsk.more(b.optString("label"), url))
                    } else {
                        // 没链接 → 发送 send
                        b.optString("send").takeIf(String::isNotBlank)?.let(h::send)
                    }
                }.apply { textSize = 12f; minHeight = Ui.dp(ctx, 32) },
                    Ui.lp(-2, -2).also { it.marginEnd = Ui.dp(ctx, 6) })
            }
            root.addView(HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(row) },
                Ui.lp(-1, -2).also { it.topMargin = Ui.dp(ctx, 8) })
        }
        // The root is returned without a parent, and the caller attaches it.
        return root
    }
}
