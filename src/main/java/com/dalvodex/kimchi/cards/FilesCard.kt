/*
 * Turns a card's JSON into a vertical list of file rows. Each row has a thumbnail, the file name,
 * a line of extras, and buttons to open, share and attach or detach. render builds the whole
 * layout at once, while loadThumb fills each thumbnail: non-media types get an emoji bitmap right
 * away, and images and videos are loaded on a worker thread and posted back to the view. Attach
 * state is read from Attachments only while rendering, so after a toggle the card calls onChanged,
 * or h.refresh when onChanged is null, to rebuild with the new labels.
 */
package com.dalvodex.kimchi.cards

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.phone.Attachments
import com.dalvodex.kimchi.phone.MediaIo
import com.dalvodex.kimchi.phone.OthersMedia
import com.dalvodex.kimchi.phone.PhoneFiles
import com.dalvodex.kimchi.phone.PhoneHub
import com.dalvodex.kimchi.tr

import org.json.JSONObject

/**
 * 「文件」卡：逐项列出文件，可打开、分享、附加/取消附加。
 *
 * item: {name,size,date,mime,uri,folder};顶层 {title,note,items,attached}。
 *   attached=true ⇒ 不显示日期。
 *   image/video 用系统缩略图（取不到时回退视频帧/解码位图），其它用 emoji。
 */
class FilesCard(private val h: CardHost, private val onChanged: (() -> Unit)? = null) : CardRenderer {
    override val type = "files"

    /** 自画行（封面 + 文件名 + 底下一排按钮）。 */
    override fun render(a: JSONObject): View {
        val act = h.act
        // With no stroke this gives a plain rounded fill; with a stroke color it adds a 1dp
        // outline. Both colors and the radius are resource ids or dp values, resolved against act.
        fun round(bg: Int, r: Int, stroke: Int? = null) =
            if (stroke == null) Ui.round(Ui.c(act, bg), Ui.dp(act, r))
            else Ui.round(Ui.c(act, bg), Ui.dp(act, r), Ui.c(act, stroke), Ui.dp(act, 1))
        // Each button is a bold 13sp label centred on an outlined pill with a 14dp radius, and it
        // runs the given action on click.
        fun btn(label: String, action: () -> Unit) = Ui.text(act, label, 13f, Ui.c(act, R.color.ink), true).apply {
            gravity = Gravity.CENTER
            background = round(R.color.bg, 14, R.color.line)
            setPadding(Ui.dp(act, 12), Ui.dp(act, 6), Ui.dp(act, 12), Ui.dp(act, 6)); setOnClickListener { action() }
        }
        fun toast(s: String) = Toast.makeText(act, s, Toast.LENGTH_SHORT).show()

        return Ui.vbox(act).apply {
            background = round(R.color.card, 20); elevation = 0f
            setPadding(Ui.dp(act, 14), Ui.dp(act, 12), Ui.dp(act, 14), Ui.dp(act, 12))
            // A missing or blank title falls back to the localized c_files string.
            addView(Ui.text(act, a.optString("title").ifBlank { tr(act, R.string.c_files) }, 16f, Ui.c(act, R.color.ink), true))
            a.optString("note").takeIf { it.isNotBlank() }?.let {
                addView(Ui.text(act, it, 13f, Ui.c(act, R.color.sub), false),
                    Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(act, 2) })
            }
            val arr = a.optJSONArray("items")
            // A missing or empty items array shows the c_none text and leaves apply early, so the
            // card is still returned but has no rows.
            if (arr == null || arr.length() == 0) {
                addView(Ui.text(act, tr(act, R.string.c_none), 14f, Ui.c(act, R.color.sub), false)); return@apply
            }
            for (i in 0 until arr.length()) {
                // Each element must be a JSON object, because getJSONObject throws JSONException
                // otherwise.
                val o = arr.getJSONObject(i)
                val uri = Uri.parse(o.optString("uri")); val mime = o.optString("mime")
                // 文件名/信息那一列，来源提示也加在这里
                lateinit var info: LinearLayout
                // 一格：封面（自画）+ 文件名/大小 + 一排按钮
                addView(Ui.hbox(act).apply {
                    setPadding(0, Ui.dp(act, 8), 0, 0)
                    val thumb = ImageView(act).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        background = round(R.color.bg, 10); clipToOutline = true
                    }
                    addView(thumb, Ui.lp(Ui.dp(act, 56), Ui.dp(act, 56)).apply { marginEnd = Ui.dp(act, 10) })
                    // loadThumb may return before the image is set, since media types finish on a
                    // background thread.
                    loadThumb(thumb, uri, mime)
                    addView(Ui.vbox(act).apply {
                        // A blank name falls back to the URI's last path segment. Middle
                        // ellipsizing keeps both the start and the extension visible.
                        addView(Ui.text(act, o.optString("name").ifBlank { uri.lastPathSegment ?: "" }, 14f, Ui.c(act, R.color.ink), true).apply {
                            maxLines = 2; ellipsize = TextUtils.TruncateAt.MIDDLE
                        })
                        // 尺寸·改动日期·文件夹（attached 时不显示日期）
                        val extras = listOf(
                            o.optLong("size").takeIf { it > 0 }?.let { PhoneFiles.sizeText(it) },
                            o.optLong("date").takeIf { it > 0 && !a.optBoolean("attached") }?.let { PhoneFiles.dateText(it) },
                            o.optString("folder").takeIf { it.isNotBlank() }
                        ).filterNotNull().joinToString(" · ")
                        // For example, size 2048, date 0 and folder Download give sizeText(2048)
                        // and Download joined by a middle dot; the date is dropped because it is
                        // 0. If all three are null, no extras line is added.
                        if (extras.isNotEmpty()) {
                            addView(Ui.text(act, extras, 12f, Ui.c(act, R.color.sub), false))
                        }
                    }.also { info = it }, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

                // This row is built after the info column, so info is already assigned when the
                // source label is added to it.
                addView(Ui.hbox(act).apply {
                    // The 66dp start padding equals the 56dp thumbnail plus its 10dp margin, which
                    // lines the buttons up under the text column.
                    setPadding(Ui.dp(act, 66), Ui.dp(act, 4), 0, 0)
                    addView(btn(tr(act, R.string.c_open)) {
                        // PhoneHub.start returning false means no app handled the intent, and only
                        // then is the c_no_app toast shown. The share button below ignores that
                        // result.
                        if (!PhoneHub.start(act, PhoneFiles.openIntent(uri, mime, tr(act, R.string.c_open)))) toast(tr(act, R.string.c_no_app))
                    })
                    // A non-null label marks a file as coming from another app. Such files get no
                    // share button, and the label is shown through c_source_others instead.
                    val others = OthersMedia.labelOf(act, uri.toString())
                    if (others == null) {
                        addView(btn(tr(act, R.string.c_share)) {
                            PhoneHub.start(act, PhoneFiles.shareIntent(listOf(uri), mime, tr(act, R.string.c_share)))
                        }, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = Ui.dp(act, 6) })
                    } else {
                        // 来自其他应用的文件：不放分享按钮，只在信息列标出来源
                        info.addView(Ui.text(act, tr(act, R.string.c_source_others, others), 12f, Ui.c(act, R.color.sub), false))
                    }
                    // 附加/取消附加：看当前附件列表里是否已有该 uri
                    val attached = Attachments.list(act).any { it.uri == uri.toString() }
                    // attached is captured when the row is rendered, so a click acts on that
                    // snapshot. The refresh afterwards is what rebuilds the button with the
                    // opposite label.
                    addView(btn(tr(act, if (attached) R.string.c_detach else R.string.c_attach)) {
                        if (attached) {
                            Attachments.remove(act, uri.toString()); toast(tr(act, R.string.c_detached))
                        } else {
                            Attachments.add(act, Attachments.fromUris(act, listOf(uri)))
                            toast(tr(act, R.string.c_attached))
                        }
                        // onChanged?.invoke() yields Unit when a callback exists, so h.refresh
                        // runs only when onChanged is null.
                        onChanged?.invoke() ?: h.refresh()
                    }, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = Ui.dp(act, 6) })
                }, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }
    }

    /** 封面：优先 ContentResolver 的系统缩略图（图库/视频），再退到 MediaIo 解码；音频/文档用对应 emoji。 */
    private fun loadThumb(v: ImageView, uri: Uri, mime: String) {
        val act = h.act
        // Clearing the drawable first stops the view from showing a stale image while the new one
        // loads.
        v.setImageDrawable(null)
        fun emoji(char: String) {
            // The emoji is drawn at 64px into a 120x120 bitmap, centred horizontally at x=60 with
            // its baseline at y=82.
            v.setImageBitmap(Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).also { bmp ->
                Canvas(bmp).drawText(char, 60f, 82f, Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 64f; textAlign = Paint.Align.CENTER })
            })
        }
        val glyph = when {
            mime.startsWith("audio/") -> "🎵"
            // contains("pdf") matches types such as application/pdf. Unlisted types get an empty
            // glyph.
            mime.contains("pdf") -> "📕"; mime.startsWith("text/") -> "📄"; else -> ""
        }
        // For non-media types contentDescription takes the raw glyph, which is empty for unknown
        // types, while the drawn emoji falls back to the document symbol.
        if (!mime.startsWith("image/") && !mime.startsWith("video/")) {
            v.contentDescription = glyph
            emoji(glyph.ifEmpty { "📄" })
            return
        }
        Thread {
            // On Q and later the system thumbnail is tried at 160x160, and any exception becomes
            // null through runCatching. A null then falls through to a video frame or
            // MediaIo.loadBitmap with 200.
            var bmp = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) act.contentResolver.loadThumbnail(uri, Size(160, 160), null) else null
            }.getOrNull() ?: if (mime.startsWith("video/")) MediaIo.videoFrame(act, uri) else MediaIo.loadBitmap(act, uri, 200)
            // The result is applied through post so the ImageView is touched only on its UI
            // thread. A null bitmap shows a film or picture emoji, depending on the MIME type.
            v.post { if (bmp != null) v.setImageBitmap(bmp) else emoji(if (mime.startsWith("video/")) "🎬" else "🖼") }
        }.start()
    }
}
