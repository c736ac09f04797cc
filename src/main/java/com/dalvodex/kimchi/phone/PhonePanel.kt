/*
 * Builds and refreshes the phone toolbox sheet: show() creates the dialog and its root column, and
 * fill() populates that column with a header, an attachment preview and a series of titled tile
 * grids. Each tile is a label paired with an action. Some actions open a screen, some dismiss the
 * sheet and hand a ready prompt to h.send, and others start a job. job() runs work on a new thread
 * and hands the result back on the UI thread. Most job callbacks end in redraw(), which rebuilds
 * the same column with fresh attachment, torch, clipboard and status data while the sheet is still
 * showing.
 */
package com.dalvodex.kimchi.phone

import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dalvodex.kimchi.Lang
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.cards.CardHost
import com.dalvodex.kimchi.cards.FilesCard
import com.dalvodex.kimchi.cards.InfoCard
import com.dalvodex.kimchi.tr
import org.json.JSONArray
import org.json.JSONObject

// The phone toolbox = a bottom-sheet panel of tappable tiles grouped in sections.
// Slow work (media edits, file listing) runs off the main thread; results land on the UI.
class PhonePanel(internal val h: CardHost) {

    /**
     * Reads h.act on every access rather than caching it, so each use gets whatever activity the
     * host currently returns.
     */
    private val act: AppCompatActivity get() = h.act
    /**
     * Module-visible alias of the same activity, readable by the helper classes that are handed
     * this panel.
     */
    internal val a: AppCompatActivity get() = act
    /**
     * Holds the most recently shown sheet. Tiles use it to dismiss the sheet and redraw() checks
     * whether it is still showing. It is not cleared on dismiss.
     */
    internal var dlg: BottomSheetDialog? = null
    /**
     * The root column that fill() populates; redraw() empties and refills this same view instead
     * of building a new sheet.
     */
    private var box: LinearLayout? = null

    /**
     * Every call builds a new dialog and root and overwrites dlg and box. An earlier sheet is not
     * dismissed here.
     */
    fun show() {
        val b = BottomSheetDialog(act)
        dlg = b
        val root = Ui.vbox(act).apply {
            // The bottom padding (28dp) is larger than the top (18dp), leaving extra room under
            // the last tiles.
            setPadding(Ui.dp(act, 20), Ui.dp(act, 18), Ui.dp(act, 20), Ui.dp(act, 28))
            background = Ui.sheetBg(act)
        }
        box = root
        fill(root)
        // The root is wrapped in a ScrollView so the long list of sections can scroll inside the
        // sheet.
        b.setContentView(ScrollView(act).apply { addView(root) })
        b.show()
    }

    /** Rebuild in place (after attach/edit) so the newest chips show. */
    fun redraw() {
        // Does nothing until show() has run once, nor once the sheet is dismissed, so a background
        // job that finishes after the user closed the panel leaves it closed.
        val r = box ?: return
        // Only the current dlg is checked, so a dismissed sheet is never rebuilt even though box
        // still points at its column.
        val b = dlg
        if (b != null && b.isShowing) {
            // All views are removed before refilling; without this, every redraw would append a
            // second copy of each section.
            r.removeAllViews()
            fill(r)
        }
    }

    // ── render ────────────────────────────────────────────────────────────────

    private fun fill(root: LinearLayout) {
        // Every value shown below is read fresh each time fill runs, so a redraw reflects current
        // state.
        val ctx = act
        // close-able header
        val head = Ui.hbox(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
        // Width 0 with weight 1 lets the title take all leftover space, keeping the 44dp close
        // button at the right edge.
        head.addView(Ui.text(ctx, ctx.tr(R.string.p_title), 20f, Ui.c(ctx, R.color.ink), true),
            Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        Ui.text(ctx, "✕", 20f, Ui.c(ctx, R.color.ink), true).apply {
            gravity = Gravity.CENTER
            contentDescription = ctx.tr(R.string.p_close)
            background = Ui.round(Ui.c(ctx, R.color.soft), Ui.dp(ctx, 24))
            // Dismisses through dlg rather than the local dialog, so it closes whichever sheet is
            // current.
            setOnClickListener { dlg?.dismiss() }
        }.also { head.addView(it, Ui.lp(Ui.dp(ctx, 44), Ui.dp(ctx, 44))) }
        root.addView(head, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = Ui.dp(ctx, 4) })

        root.addView(Ui.text(ctx, ctx.tr(R.string.p_intro), 13f, Ui.c(ctx, R.color.sub)))

        // Attached media preview (always shown once there is any)
        val atts = Attachments.list(ctx)
        // The heading carries the count. For example, three attachments give p_att_n formatted
        // with 3, and none gives p_att_none.
        section(root, if (atts.isEmpty()) ctx.tr(R.string.p_att_none) else ctx.tr(R.string.p_att_n, atts.size))
        if (atts.isNotEmpty()) {
            // Each attachment is serialized into the "items" array of a files card marked
            // "attached": true. The card's callback is redraw(), so changes made from the preview
            // rebuild the panel.
            val g = JSONArray(); atts.forEach { g.put(it.toJson()) }
            val preview = FilesCard(h) { redraw() }.render(
                JSONObject().put("type", "files")
                    .put("title", ctx.tr(R.string.p_att_now)).put("attached", true).put("items", g))
            root.addView(preview, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = Ui.dp(ctx, 6) })
        }
        if (atts.isNotEmpty()) {
            // The clear pill repeats the attachment count in its label and passes this panel to
            // ClearAttachments.
            Ui.pill(ctx, ctx.tr(R.string.p_att_clear_n, atts.size), Ui.c(ctx, R.color.card),
                Ui.c(ctx, R.color.me), ClearAttachments(act, this)).also {
                root.addView(it, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = Ui.dp(ctx, 8) })
            }
        }

        // runs a blocking launcher action off the UI thread, then redraws (toasting why when nothing came)
        fun told(work: () -> Boolean): () -> Unit = PhonePanelFillToldAction(this, work, act)

        // a photo tile applying the given edit ops
        fun edit(label: String, ops: String): Pair<String, () -> Unit> = label to { editPhoto(JSONArray(ops)) }

        // ── attach ──
        grid(root, listOf(
            ctx.tr(R.string.p_pick_media) to told(HasMedia(act)),
            ctx.tr(R.string.p_pick_file) to told(HasFile(act)),
            ctx.tr(R.string.p_take_photo) to told(TakePhotoCheck(act)),
            ctx.tr(R.string.p_take_video) to told(TakeVideoCheck(act)),
        ))

        // ── phone AI ──
        section(root, ctx.tr(R.string.p_sec_ai))
        // Each label/prompt pair becomes a tile action. The prompt text is fixed when the panel is
        // built.
        grid(root, listOf(
            ctx.tr(R.string.p_ai_what) to ctx.tr(R.string.p_ai_what_ask),
            ctx.tr(R.string.p_ai_text) to ctx.tr(R.string.p_ai_text_ask),
            ctx.tr(R.string.p_ai_shop) to ctx.tr(R.string.p_ai_shop_ask),
            ctx.tr(R.string.p_ai_clothes) to ctx.tr(R.string.p_ai_clothes_ask),
            ctx.tr(R.string.p_ai_receipt) to ctx.tr(R.string.p_ai_receipt_ask),
            ctx.tr(R.string.p_ai_card) to ctx.tr(R.string.p_ai_card_ask),
        ).map { (label, ask) ->
            label to {
                // The sheet closes before anything is sent. When no photo or video is attached,
                // the prompt is sent only once the attach job brought one.
                dlg?.dismiss()
                // with media already attached, ask right away; otherwise fetch a photo first
                if (Attachments.list(ctx).any { it.isImage || it.isVideo }) {
                    // Any image or video already attached counts, so the prompt goes out
                    // immediately and refers to that media.
                    h.send(ask)
                } else if (label.startsWith("\ud83d\udc57")) {
                    // Labels beginning with this particular character take the outfit-photo path
                    // with SendOnPicked. All other labels attach the latest photo and use
                    // SendOnTaken. In both cases the callback receives null if the job threw.
                    job({ PhoneActions.attachOutfitPhotos(ctx) }, SendOnPicked(this, ask))
                } else {
                    job({ PhoneActions.attachLatestPhoto(ctx) }, SendOnTaken(this, ask))
                }
            }
        })

        // ── photo tools ──
        section(root, ctx.tr(R.string.p_sec_photo))
        // The editor tile opens the last image attachment in photo mode. The op tiles parse their
        // fixed JSON arrays through editPhoto. Added text is escaped with JSONObject.quote, so
        // quotes or backslashes the user types still yield a valid ops array.
        grid(root, listOf(
            ctx.tr(R.string.p_photo_editor) to { val p = Attachments.list(act).lastOrNull { it.isImage }; if (p != null) MediaEditorActivity.open(act, p.uri, false) else toast(ctx.tr(R.string.p_need_photo)) },
            edit(ctx.tr(R.string.p_crop11), "[{\"op\":\"crop\",\"ratio\":\"1:1\"}]"),
            edit(ctx.tr(R.string.p_crop45), "[{\"op\":\"crop\",\"ratio\":\"4:5\"}]"),
            edit(ctx.tr(R.string.p_rotate), "[{\"op\":\"rotate\",\"deg\":90}]"),
            edit(ctx.tr(R.string.p_brighter), "[{\"op\":\"brightness\",\"value\":15},{\"op\":\"contrast\",\"value\":8}]"),
            edit(ctx.tr(R.string.p_vivid), "[{\"op\":\"contrast\",\"value\":15},{\"op\":\"saturation\",\"value\":20}]"),
            edit(ctx.tr(R.string.p_bw), "[{\"op\":\"grayscale\"}]"),
            edit(ctx.tr(R.string.p_warm), "[{\"op\":\"warm\",\"value\":40}]"),
            edit(ctx.tr(R.string.p_cool), "[{\"op\":\"cool\",\"value\":40}]"),
            edit(ctx.tr(R.string.p_shrink), "[{\"op\":\"resize\",\"max\":1080}]"),
            ctx.tr(R.string.p_add_text) to { askText(ctx.tr(R.string.p_text_to_add)) { t -> editPhoto(JSONArray("[{\"op\":\"text\",\"text\":${JSONObject.quote(t)},\"size\":8}]")) } },
        ))

        // ── video tools ──
        section(root, ctx.tr(R.string.p_sec_video))
        // Mute and 720p call editVideo with only that option set, leaving start and end at 0. Trim
        // first asks for a range and hands it to TrimRangeInput.
        grid(root, listOf(
            ctx.tr(R.string.p_video_editor) to { val v = Attachments.list(act).lastOrNull { it.isVideo }; if (v != null) MediaEditorActivity.open(act, v.uri, true) else toast(ctx.tr(R.string.p_need_video)) },
            ctx.tr(R.string.p_mute) to { editVideo(mute = true) },
            "📉 720p" to { editVideo(height = 720) },
            ctx.tr(R.string.p_trim) to { askText(ctx.tr(R.string.p_trim_ask), TrimRangeInput(this, act)) },
        ))

        // ── files ──
        section(root, ctx.tr(R.string.p_sec_files))
        // Each kind key is passed to files() along with its label, which is reused in the
        // empty-result toast and the prompt. Find-file routes the typed name through RecentSearch.
        grid(root, listOf(
            ctx.tr(R.string.p_recent_photos) to { files("images", ctx.tr(R.string.p_recent_photos)) },
            ctx.tr(R.string.p_recent_videos) to { files("videos", ctx.tr(R.string.p_recent_videos)) },
            ctx.tr(R.string.p_downloads) to { files("downloads", ctx.tr(R.string.p_downloads)) },
            ctx.tr(R.string.p_documents) to { files("documents", ctx.tr(R.string.p_documents)) },
            ctx.tr(R.string.p_music) to { files("audio", ctx.tr(R.string.p_music)) },
            ctx.tr(R.string.p_find_file) to { askText(ctx.tr(R.string.p_file_name), RecentSearch(this)) },
        ))

        // ── settings ──
        section(root, ctx.tr(R.string.p_sec_settings))
        // There are twelve setting keys. Each key both chooses the tile label through settingLabel
        // and is passed unchanged to PhoneSettings.open.
        grid(root, listOf("wifi", "bluetooth", "hotspot", "display", "sound", "dnd",
            "battery", "storage", "notifications", "app_info", "location", "all").map {
            PhoneInfo.settingLabel(ctx, it) to { PhoneSettings.open(act, it) }
        })

        // ── alarms ──
        section(root, ctx.tr(R.string.p_sec_alarm))
        // Timers are fixed at 3, 5 and 10 minutes. The torch label is read from PhoneInfo.torchOn
        // at render time, so it changes only when the panel is redrawn.
        grid(root, listOf(
            ctx.tr(R.string.p_timer_min, 3) to { PhoneSettings.setTimer(act, 3) },
            ctx.tr(R.string.p_timer_min, 5) to { PhoneSettings.setTimer(act, 5) },
            ctx.tr(R.string.p_timer_min, 10) to { PhoneSettings.setTimer(act, 10) },
            ctx.tr(R.string.p_set_alarm) to { PhoneSettings.openAlarmSet(act) },
            ctx.tr(R.string.p_alarms) to { PhoneSettings.openAlarms(act) },
            ctx.tr(if (PhoneInfo.torchOn) R.string.p_torch_off else R.string.p_torch_on) to TorchToggle(act, this),
        ))

        // ── status ──
        section(root, ctx.tr(R.string.p_sec_status))
        // Battery rows come first, then storage rows, merged into one array. For example, 2
        // battery rows and 3 storage rows give 5 rows in that order.
        val all = JSONArray().apply {
            val a = PhoneInfo.batteryRows(ctx); val s = PhoneInfo.storageRows(ctx)
            for (i in 0 until a.length()) put(a.get(i)); for (i in 0 until s.length()) put(s.get(i))
        }
        root.addView((InfoCard(h)).render(
            JSONObject().put("type", "info").put("icon", "🔋").put("title", ctx.tr(R.string.p_battery_storage)).put("rows", all)),
            Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(ctx, 6) })

        // ── government (sends a ready prompt to the assistant) ──
        section(root, ctx.tr(R.string.p_sec_gov))
        // Every tile here closes the sheet first and then sends its fixed prompt.
        grid(root, listOf(
            ctx.tr(R.string.p_gov_resident) to ctx.tr(R.string.p_gov_resident_ask),
            ctx.tr(R.string.p_gov_family) to ctx.tr(R.string.p_gov_family_ask),
            ctx.tr(R.string.p_gov_move) to ctx.tr(R.string.p_gov_move_ask),
            ctx.tr(R.string.p_gov_common) to ctx.tr(R.string.p_gov_common_ask),
            ctx.tr(R.string.p_gov_benefit) to ctx.tr(R.string.p_gov_benefit_ask),
            ctx.tr(R.string.p_gov_status) to ctx.tr(R.string.p_gov_status_ask),
        ).map { (label, ask) -> label to { dlg?.dismiss(); h.send(ask) } })

        // ── apps ──
        section(root, ctx.tr(R.string.p_sec_apps))
        // The first match opens and the sheet closes; when no app matches, a toast says so.
        val appIn = input(ctx.tr(R.string.p_app_hint), OpenAppByName(act, this))
        // The field uses a 6dp top margin, matching the tile rows and cards.
        root.addView(appIn, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(ctx, 6) })

        // ── clipboard ──
        section(root, ctx.tr(R.string.p_sec_clip))
        // The clipboard is read once per fill, so the preview and both send tiles use the same
        // snapshot.
        val clip = PhoneInfo.clipRead(ctx)
        // The preview shows at most 200 characters. An empty clipboard shows a placeholder in the
        // muted colour instead.
        val preview = Ui.text(ctx, if (clip.isEmpty()) ctx.tr(R.string.p_clip_empty) else clip.take(200),
            14f, Ui.c(ctx, if (clip.isEmpty()) R.color.sub else R.color.ink))
        preview.background = Ui.round(Ui.c(ctx, R.color.card), Ui.dp(ctx, 12))
        preview.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 10), Ui.dp(ctx, 12), Ui.dp(ctx, 10))
        root.addView(preview, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(ctx, 6) })
        // Action tiles appear only when the clipboard has text. They embed up to 2000 characters,
        // more than the preview displays.
        if (clip.isNotEmpty()) grid(root, listOf(
            ctx.tr(R.string.p_clip_send) to { dlg?.dismiss(); h.send(ctx.tr(R.string.p_clip_send_ask, clip.take(2000))) },
            ctx.tr(R.string.p_clip_tr) to { dlg?.dismiss(); h.send(ctx.tr(R.string.p_clip_tr_ask, clip.take(2000))) },
        ))
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    private fun section(root: LinearLayout, title: String) {
        val ctx = act
        // Each section heading gets an 18dp top gap, separating it from the grid above.
        root.addView(Ui.text(ctx, title, 15f, Ui.c(ctx, R.color.brandDark), true),
            Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = Ui.dp(ctx, 18) })
    }

    // chip-grid of tiny tiles: 3 per row
    private fun grid(root: LinearLayout, items: List<Pair<String, () -> Unit>>) {
        val ctx = act
        // Tiles are split into rows of three. For example, 11 photo tiles give rows of 3, 3, 3 and
        // 2.
        items.chunked(3).forEach { row ->
            val line = Ui.hbox(ctx)
            row.forEach { (label, go) ->
                Ui.text(ctx, label, 13f, Ui.c(ctx, R.color.ink), true).apply {
                    gravity = Gravity.CENTER
                    // A minimum height of 52dp and at most two lines keep tiles in a row visually
                    // even when labels differ in length.
                    minHeight = Ui.dp(ctx, 52)
                    maxLines = 2
                    background = Ui.round(Ui.c(ctx, R.color.card), Ui.dp(ctx, 14), Ui.c(ctx, R.color.line), Ui.dp(ctx, 1))
                    setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 8), Ui.dp(ctx, 6), Ui.dp(ctx, 8))
                    setOnClickListener { go() }
                }.also {
                    // Width 0 with weight 1 gives each tile an equal share of the row, with a 6dp
                    // gap after it.
                    line.addView(it, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        marginEnd = Ui.dp(ctx, 6) })
                }
            }
            // pad so a short last row keeps equal width
            repeat(3 - row.size) {
                // Blank views with the same weight fill the missing slots. A row of 2 gets one
                // filler, so its tiles stay one third wide.
                line.addView(View(ctx), Ui.lp(0, 1, 1f).apply { marginEnd = Ui.dp(ctx, 6) }) }
            root.addView(line, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = Ui.dp(ctx, 6) })
        }
    }

    /**
     * Single-line field that submits on the keyboard action.
     */
    private fun input(hintText: String, onDone: (String) -> Unit): EditText =
        EditText(act).apply {
            hint = hintText
            typeface = Ui.regular(act)
            textSize = 15f
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_GO
            background = Ui.round(Ui.c(act, R.color.card), Ui.dp(act, 12), Ui.c(act, R.color.line), Ui.dp(act, 1))
            setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10))
            // Any editor action triggers this, not only GO. The text is trimmed, blank input is
            // ignored, and true is returned so the event is always consumed.
            setOnEditorActionListener { v, _, _ -> val t = v.text.toString().trim(); if (t.isNotEmpty()) onDone(t); true }
        }

    /**
     * Simple prompt dialog. OK trims the text and calls onOk only when something remains. Cancel
     * closes the dialog without a callback.
     */
    private fun askText(title: String, onOk: (String) -> Unit) {
        val edit = EditText(act).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setPadding(Ui.dp(act, 20), Ui.dp(act, 12), Ui.dp(act, 20), Ui.dp(act, 12))
        }
        AlertDialog.Builder(act).setTitle(title).setView(edit)
            .setPositiveButton(act.tr(R.string.p_ok)) { _, _ -> val t = edit.text.toString().trim(); if (t.isNotEmpty()) onOk(t) }
            .setNegativeButton(act.tr(R.string.p_cancel), null).show()
    }

    /**
     * Short toast on the current activity.
     */
    fun toast(s: String) { Toast.makeText(act, s, Toast.LENGTH_SHORT).show() }
    /**
     * The work's result is discarded, and the panel redraws whether the work succeeded or not.
     */
    fun bg(work: () -> Any?) { job(work) { redraw() } }

    // Runs work on a new thread; `after` gets the result (null on failure) on the UI thread.
    private fun <T> job(work: () -> T, after: (T?) -> Unit) {
        // Each call starts its own thread. Nothing tracks or cancels it once the panel closes.
        Thread {
            // Any exception becomes null, so after cannot tell a failure apart from work that
            // returned null.
            val r = runCatching { work() }.getOrNull()
            // The callback is posted to the UI thread because it updates views and shows toasts.
            act.runOnUiThread { after(r) }
        }.start()
    }

    // ── media actions ─────────────────────────────────────────────────────────

    // A photo editing op → apply to the latest image attachment
    fun editPhoto(ops: JSONArray) {
        // The latest image is the last image in the attachment list.
        val photo = Attachments.list(act).lastOrNull { it.isImage }
        if (photo == null) { toast(act.tr(R.string.p_need_photo)); return }
        // The working toast appears before the thread starts, so the user gets feedback right
        // away.
        toast(act.tr(R.string.p_editing))
        // The result is a pair. In Korean mode the toast shows its first value, or the failure
        // text if it is missing. Otherwise success is judged by whether the second value is
        // non-null.
        job({ PhoneActions.editPhoto(act, photo, ops) }) { r ->
            toast(if (Lang.isKo(act)) r?.first ?: act.tr(R.string.p_edit_fail)
                  else act.tr(if (r?.second != null) R.string.p_photo_saved else R.string.p_edit_fail))
            // Redraws afterwards so the preview shows the attachment state left by the edit.
            redraw()
        }
    }

    // A video editing op → apply to the latest video attachment, replacing it on success
    internal fun editVideo(start: Long = 0, end: Long = 0, mute: Boolean = false, height: Int = 0) {
        // As with photos, the newest video attachment is the target.
        val clip = Attachments.list(act).lastOrNull { it.isVideo }
        if (clip == null) { toast(act.tr(R.string.p_need_video)); return }
        toast(act.tr(R.string.p_video_working))
        // The stored uri string is parsed back into a Uri. start, end and height are passed as
        // given, including their 0 defaults.
        job({ VideoEdit.run(act, Uri.parse(clip.uri), start, end, mute, height) }) { r ->
            val out = r?.uri
            if (out != null) {
                // The source clip is removed before its output is added, so the edited file takes
                // the original's place in the list.
                Attachments.remove(act, clip.uri)
                Attachments.add(act, Attachments.fromUris(act, listOf(out)))
            }
            // In Korean mode the toast shows the result's message, or the failure text if it is
            // missing. Otherwise it is chosen by whether an output uri came back.
            toast(if (Lang.isKo(act)) r?.message ?: act.tr(R.string.p_video_fail)
                  else act.tr(if (out != null) R.string.p_video_saved else R.string.p_video_fail))
            // Redraws even on failure, so the preview always matches the current list.
            redraw()
        }
    }

    // List the phone's files of one kind (after the needed permissions are granted).
    fun files(kind: String, title: String, q: String = "") {
        // The permission check runs inside the background job. If ensure returns false the result
        // is null, and nothing is toasted or sent. At most 30 files are listed, and q defaults to
        // an empty string.
        job({ if (!PhoneHub.ensure(act, PhoneFiles.permsFor(kind))) null else PhoneFiles.list(act, kind, q, limit = 30) }) { r ->
            if (r != null) {
                // An empty list produces a toast naming the kind's title. A non-empty list becomes
                // a prompt sent to the host together with the kind.
                if (r.isEmpty()) toast(act.tr(R.string.p_no_files, title))
                else h.send(PhoneFiles.prompt(title, r, kind))
            }
        }
    }
}
