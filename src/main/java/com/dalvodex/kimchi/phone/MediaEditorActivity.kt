/*
 * Edits one photo or video, named by the "uri" extra, in a dark full-screen layout with a top bar,
 * a preview stage and a scrolling panel of button rows. In photo mode a bitmap loads on a
 * background thread, and each button sends a JSON op array to PhotoEdit; the result is pushed onto
 * a capped undo stack whose bottom entry stays the loaded image. In video mode trim, mute, speed,
 * height and subtitle settings are only fields shown by showInfo, and they are rendered only when
 * save hands them to VideoEdit. Slow work runs on plain threads and returns through runOnUiThread.
 * A successful save or highlight swaps in the new attachment and closes the screen.
 */
package com.dalvodex.kimchi.phone

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT as MATCH
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT as WRAP
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.kimchi.Lang
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.tr
import org.json.JSONArray
import org.json.JSONObject

// Visual photo/video editor.
class MediaEditorActivity : AppCompatActivity() {

    /**
     * Set first in onCreate; every later step reads it, and video picks which builder, titles and
     * messages are used.
     */
    private lateinit var srcUri: Uri
    private var video = false

    // ── photo ──
    private lateinit var imageView: ImageView
    /**
     * Index 0 is the loaded bitmap and the last entry is what is shown and what save writes;
     * applyOps caps the size at 12.
     */
    private val stack = ArrayList<Bitmap>() // undo history (photo)

    // ── video ──
    private lateinit var videoView: VideoView
    private lateinit var info: TextView
    /**
     * Filled from the prepared player; until then it is 0.
     */
    private var durMs = 0L
    private var startMs = 0L
    /**
     * Stays 0 until preparation, which sets it only if the user has not set it; save and autoSubs
     * send 0 instead when it still reaches durMs.
     */
    private var endMs = 0L   // == durMs until the user trims
    private var mute = false
    /**
     * Cycled by the speed button 1 → 1.5 → 2 → 0.5 → 1; any other value resets to 1.
     */
    private var speed = 1f
    /**
     * Cycled 0 → 720 → 480 → 0 by the resolution button.
     */
    private var height = 0   // 0 orig, else 720/480
    /**
     * Times are seconds counted from startMs; manual adds re-sort by start, and auto transcription
     * replaces the whole list.
     */
    private val subs = ArrayList<VideoEdit.Sub>()
    private lateinit var subList: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no uri the activity finishes, and the non-local return leaves onCreate before any
        // layout is built.
        srcUri = Uri.parse(intent.getStringExtra("uri") ?: run { finish(); return })
        video = intent.getBooleanExtra("video", false)

        val root = Ui.vbox(this)
        root.setBackgroundColor(0xFF111111.toInt())
        // top bar
        val top = Ui.hbox(this)
        top.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6))
        val close = Ui.text(this, "✕", 22f, Color.WHITE, true)
        close.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 16), Ui.dp(this, 6))
        close.setOnClickListener { finish() }
        top.addView(close)
        top.addView(
            Ui.text(this, tr(if (video) R.string.p_edit_video_title else R.string.p_edit_photo_title), 17f, Color.WHITE, true),
            Ui.lp(0, WRAP, 1f)
        )
        top.addView(Ui.pill(this, tr(R.string.p_save), Ui.c(this, R.color.brand), Color.WHITE) { save() })
        root.addView(top)
        // Media from another source: show where it came from.
        OthersMedia.labelOf(this, srcUri.toString())?.let {
            val source = Ui.text(
                this,
                tr(R.string.p_others_src, it, YtLink.notice(this)),
                12f, 0xFFBBBBBB.toInt()
            )
            source.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 18), Ui.dp(this, 6))
            root.addView(source)
        }

        val stage = FrameLayout(this)
        // Weight 1 with zero height lets the preview take all height the wrapped control panel
        // leaves.
        root.addView(stage, Ui.lp(MATCH, 0, 1f))
        val panel = Ui.vbox(this)
        panel.setBackgroundColor(Ui.c(this, R.color.bg))
        panel.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 14))
        val scroll = ScrollView(this)
        scroll.addView(panel)
        root.addView(scroll, Ui.lp(MATCH, WRAP))
        setContentView(root)

        if (video) buildVideo(stage, panel) else buildImage(stage, panel)
    }

    // horizontally scrolling row of buttons
    private fun row(box: LinearLayout, items: List<Pair<String, () -> Unit>>) {
        val h = Ui.hbox(this)
        for ((label, action) in items) {
            h.addView(
                Ui.pill(this, label, Ui.c(this, R.color.card), Ui.c(this, R.color.ink)) { action() },
                Ui.lp(WRAP, WRAP).apply { marginEnd = Ui.dp(this@MediaEditorActivity, 8) }
            )
        }
        val sc = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false; addView(h)
        }
        box.addView(sc, Ui.lp(MATCH, WRAP).apply { bottomMargin = Ui.dp(this@MediaEditorActivity, 8) })
    }

    /**
     * The input is trimmed and ok runs only for non-empty text, so cancel or blank input does
     * nothing; number mode allows decimal digits.
     */
    private fun ask(title: String, hint: String = "", number: Boolean = false, ok: (String) -> Unit) {
        val e = EditText(this).apply {
            this.hint = hint
            inputType = if (number) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                        else InputType.TYPE_CLASS_TEXT
            setPadding(
                Ui.dp(this@MediaEditorActivity, 20), Ui.dp(this@MediaEditorActivity, 12),
                Ui.dp(this@MediaEditorActivity, 20), Ui.dp(this@MediaEditorActivity, 12)
            )
        }
        AlertDialog.Builder(this).setTitle(title).setView(e)
            .setPositiveButton(tr(R.string.p_ok)) { _, _ -> e.text.toString().trim().let { if (it.isNotEmpty()) ok(it) } }
            .setNegativeButton(tr(R.string.p_cancel), null).show()
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    private fun ko() = Lang.isKo(this)

    // Hands a free-form edit request for this media to the chat.
    private fun aiRow(box: LinearLayout) {
        row(box, listOf(
            tr(R.string.p_ai_do) to {
                ask(tr(R.string.p_ai_do_title),
                    tr(if (video) R.string.p_ai_do_hint_video else R.string.p_ai_do_hint_photo)) { want ->
                    val ask = onAsk
                    if (ask == null) { toast(tr(R.string.p_main_closed)); return@ask }
                    // The source is attached before the request is sent, so the chat receives the
                    // media with the text; the editor then closes.
                    Attachments.add(this, Attachments.fromUris(this, listOf(srcUri)))
                    ask(tr(if (video) R.string.p_ai_do_ask_video else R.string.p_ai_do_ask_photo, want))
                    finish()
                }
            }
        ))
    }

    // ================================================================
    //  PHOTO EDITOR
    // ================================================================
    private fun buildImage(stage: FrameLayout, panel: LinearLayout) {
        imageView = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        stage.addView(imageView, FrameLayout.LayoutParams(MATCH, MATCH))
        // Decoding runs off the main thread; a null bitmap shows an error toast and closes,
        // otherwise it becomes stack entry 0.
        Thread {
            val bmp = MediaIo.loadBitmap(this, srcUri, 2560)
            runOnUiThread {
                if (bmp == null) { toast(tr(R.string.p_cant_read_photo)); finish(); return@runOnUiThread }
                stack += bmp; imageView.setImageBitmap(bmp)
            }
        }.start()

        // Each button posts a one-element op array; the JSON is parsed again on every click by op.
        row(panel, listOf(
            op("⬛ 1:1", """[{"op":"crop","ratio":"1:1"}]"""),
            op("📱 4:5", """[{"op":"crop","ratio":"4:5"}]"""),
            op("📲 9:16", """[{"op":"crop","ratio":"9:16"}]"""),
            op("🖥 16:9", """[{"op":"crop","ratio":"16:9"}]"""),
            op(tr(R.string.p_rotate), """[{"op":"rotate","deg":90}]"""),
            op(tr(R.string.p_flip), """[{"op":"flip"}]"""),
        ))
        row(panel, listOf(
            op(tr(R.string.p_brighter), """[{"op":"brightness","value":12}]"""),
            op(tr(R.string.p_darker), """[{"op":"brightness","value":-12}]"""),
            op(tr(R.string.p_contrast), """[{"op":"contrast","value":12}]"""),
            op(tr(R.string.p_sat_up), """[{"op":"saturation","value":20}]"""),
            op(tr(R.string.p_sat_down), """[{"op":"saturation","value":-20}]"""),
        ))
        row(panel, listOf(
            op(tr(R.string.p_bw), """[{"op":"grayscale"}]"""),
            op(tr(R.string.p_sepia), """[{"op":"sepia"}]"""),
            op(tr(R.string.p_warm), """[{"op":"warm","value":30}]"""),
            op(tr(R.string.p_cool), """[{"op":"cool","value":30}]"""),
            op("📉 1080", """[{"op":"resize","max":1080}]"""),
        ))
        // Text ops are built with JSONObject, so quotes in the user's text are escaped rather than
        // spliced into a JSON string.
        row(panel, listOf(
            tr(R.string.p_text_bottom) to { ask(tr(R.string.p_text_to_add)) { applyOps(JSONArray().put(JSONObject().put("op", "text").put("text", it).put("pos", "bottom"))) } },
            tr(R.string.p_text_top) to { ask(tr(R.string.p_text_to_add)) { applyOps(JSONArray().put(JSONObject().put("op", "text").put("text", it).put("pos", "top"))) } },
            tr(R.string.p_undo) to {
                // Never pops entry 0, so the loaded image cannot be undone away.
                if (stack.size > 1) { stack.removeAt(stack.size - 1); imageView.setImageBitmap(stack.last()) }
                else toast(tr(R.string.p_at_start))
            },
        ))

        aiRow(panel)
    }

    private fun op(label: String, json: String): Pair<String, () -> Unit> = label to { applyOps(JSONArray(json)) }

    /**
     * Works from the current top; before the image has loaded the stack is empty and the call
     * returns silently.
     */
    private fun applyOps(ops: JSONArray) {
        val cur = stack.lastOrNull() ?: return
        Thread {
            val (out, log) = PhotoEdit.apply(cur, ops)
            runOnUiThread {
                // An empty log means nothing was applied, so the result is dropped and no undo
                // step is added.
                if (log.isNotEmpty()) {
                    stack += out
                    // Drops the oldest edit, not the original: pushing a 13th entry removes index
                    // 1, leaving 12 with the loaded image still at 0.
                    while (stack.size > 12) stack.removeAt(1) // keep original at 0
                    imageView.setImageBitmap(out)
                }
            }
        }.start()
    }

    // ================================================================
    //  VIDEO EDITOR
    // ================================================================
    private fun buildVideo(stage: FrameLayout, panel: LinearLayout) {
        videoView = VideoView(this)
        stage.addView(videoView, FrameLayout.LayoutParams(MATCH, MATCH, Gravity.CENTER))
        MediaController(this).also { it.setAnchorView(videoView); videoView.setMediaController(it) }
        videoView.setVideoURI(srcUri)
        // Playback starts as soon as the video is prepared, and the info line shows the real
        // duration.
        videoView.setOnPreparedListener { durMs = it.duration.toLong(); if (endMs == 0L) endMs = durMs; showInfo(); videoView.start() }

        info = Ui.text(this, "", 14f, Ui.c(this, R.color.ink), true)
        info.setPadding(Ui.dp(this, 4), 0, 0, Ui.dp(this, 8))
        panel.addView(info)

        row(panel, listOf(
            tr(R.string.p_start_here) to { startMs = videoPos().coerceAtMost(maxOf(0L, endMs - 500)); showInfo() },
            tr(R.string.p_end_here) to { endMs = videoPos().coerceAtLeast(startMs + 500); showInfo() },
            tr(R.string.p_range) to { ask(tr(R.string.p_trim_ask)) { v ->
                val p = v.split("-", "~", " ").mapNotNull { it.trim().toDoubleOrNull() }
                if (p.size == 2 && p[1] > p[0]) { startMs = (p[0] * 1000).toLong(); endMs = (p[1] * 1000).toLong(); showInfo() }
                else toast(tr(R.string.p_range_bad))
            } },
            tr(R.string.p_range_reset) to { startMs = 0; endMs = durMs; showInfo() },
        ))
        row(panel, listOf(
            tr(R.string.p_sound) to { mute = !mute; showInfo() },
            tr(R.string.p_speed) to { speed = when (speed) { 1f->1.5f; 1.5f->2f; 2f->0.5f; else->1f }; showInfo() },
            tr(R.string.p_res) to { height = when (height) { 0->720; 720->480; else->0 }; showInfo() },
        ))
        row(panel, listOf(
            tr(R.string.p_sub_now) to { addSubAt(videoPos()) },
            tr(R.string.p_sub_auto) to { autoSubs() },
            tr(R.string.p_sub_clear) to { subs.clear(); drawSubs() },
        ))
        row(panel, listOf(
            tr(R.string.p_highlight) to { ask(tr(R.string.p_highlight_ask), "30", true) { highlight((it.trim().toDoubleOrNull()?.toInt() ?: 30)) } },
        ))
        subList = Ui.vbox(this)
        panel.addView(subList)

        aiRow(panel)
    }

    private fun videoPos() = videoView.currentPosition.toLong()
    /**
     * Formats milliseconds as seconds with one decimal, e.g. 12345 → "12.3".
     */
    private fun sec(ms: Long) = "%.1f".format(ms / 1000.0)
    private fun showInfo() {
        info.text = tr(R.string.p_info,
            sec(startMs), sec(endMs), tr(if (mute) R.string.p_snd_off else R.string.p_snd_on),
            speed.toString(), if (height == 0) tr(R.string.p_orig_quality) else "${height}p", subs.size)
    }

    // subtitle at current position (relative to trim start)
    private fun addSubAt(posMs: Long) {
        // Times are relative to the trim start and floored at 0; at position 12.4 s with start 10
        // s the subtitle spans 2.4 to 5.4 s, always 3 seconds long.
        val rel = ((posMs - startMs).coerceAtLeast(0)) / 1000.0
        ask(tr(R.string.p_sub_at, "%.1f".format(rel))) { t -> subs += VideoEdit.Sub(rel, rel + 3.0, t); subs.sortBy { it.start }; drawSubs() }
    }
    /**
     * Rebuilds every row from subs; each remove handler captures its index, which stays correct
     * because every change is followed by a full redraw.
     */
    private fun drawSubs() {
        subList.removeAllViews()
        subs.forEachIndexed { i, s ->
            val line = Ui.hbox(this)
            line.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4))
            line.addView(
                Ui.text(this, tr(R.string.p_sub_row, "%.1f".format(s.start), "%.1f".format(s.end), s.text), 14f, Ui.c(this, R.color.ink)),
                Ui.lp(0, WRAP, 1f)
            )
            val remove = Ui.text(this, "✕", 16f, Ui.c(this, R.color.sub), true)
            remove.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4))
            remove.setOnClickListener { subs.removeAt(i); drawSubs() }
            line.addView(remove)
            subList.addView(line)
        }
        // Refreshes the subtitle count in the info line.
        showInfo()
    }

    private fun autoSubs() {
        val pd = ProgressDialog.show(this, null, tr(R.string.p_transcribing), true)
        Thread {
            // An end that still reaches the full duration is sent as 0.
            val endProc = if (endMs >= durMs) 0L else endMs
            val (got, msg) = AiMedia.transcribe(this, srcUri, startMs, endProc)
            // Korean users see the returned message as is; others get a localized count or failure
            // string.
            runOnUiThread { pd.dismiss(); toast(if (ko()) msg else when { got.isNotEmpty() -> tr(R.string.p_sub_got, got.size); else -> tr(R.string.p_sub_fail) })
                // Existing subtitles are replaced only when transcription returned some, so a
                // failed run keeps the old list.
                if (got.isNotEmpty()) { subs.clear(); subs += got; drawSubs() } }
        }.start()
    }

    private fun highlight(sec: Int) {
        val pd = ProgressDialog.show(this, null, tr(R.string.p_picking), true)
        Thread {
            // The clip is built from the picked ranges with only mute and height; trim, speed and
            // subtitles are not passed.
            val picks = Highlight.pick(this, srcUri, sec.coerceIn(5, 300))
            val r = Highlight.build(this, srcUri, picks, mute, height)
            runOnUiThread {
                pd.dismiss()
                // For Korean users the message is shown up to " →", or whole if that marker is
                // absent.
                toast(if (ko()) r.message.substringBefore(" →") else tr(if (r.uri != null) R.string.p_highlight_done else R.string.p_highlight_fail))
                val uri = r.uri
                // On success the clip is attached and opened in a new video editor, and this one
                // closes.
                if (uri != null) { Attachments.add(this, Attachments.fromUris(this, listOf(uri))); open(this, uri.toString(), video = true); finish() }
            }
        }.start()
    }

    private fun save() {
        val pd = ProgressDialog.show(this, null, tr(if (video) R.string.p_making_video else R.string.p_saving), true)
        Thread {
            val msg: String; val uri: Uri?
            if (video) {
                // subs.toList() hands the worker a copy, so later edits on the main thread do not
                // change what is rendered.
                val r = VideoEdit.run(this, srcUri, VideoEdit.Opts(startMs, if (endMs >= durMs) 0L else endMs, mute, height, speed, subs.toList()))
                msg = r.message; uri = r.uri
            } else {
                // Writes the top of the undo stack; an empty stack gives a null uri and the
                // failure message.
                uri = stack.lastOrNull()?.let { MediaIo.saveImage(this, it) }
                msg = if (uri != null) "사진 저장 완료 → 갤러리 Pictures/Kimchi" else "저장 실패"
            }
            // Korean users see the message up to " →"; others get a localized success or failure
            // string for the media kind.
            runOnUiThread { pd.dismiss(); toast(if (ko()) msg.substringBefore(" →") else tr(
                if (uri != null) { if (video) R.string.p_video_saved else R.string.p_photo_saved }
                else { if (video) R.string.p_video_fail else R.string.p_save_fail }))
                if (uri != null) {
                    // The saved copy replaces the original attachment.
                    Attachments.remove(this, srcUri.toString())
                    Attachments.add(this, Attachments.fromUris(this, listOf(uri)))
                    finish()
                }
            }
        }.start()
    }

    companion object {
        /** Hands a natural-language editing request to the chat. */
        var onAsk: ((String) -> Unit)? = null

        /**
         * Puts the uri and the video flag in the extras that onCreate reads.
         */
        fun open(ctx: Context, uri: String, video: Boolean) = ctx.startActivity(
            Intent(ctx, MediaEditorActivity::class.java).putExtra("uri", uri).putExtra("video", video)
        )
    }
}
