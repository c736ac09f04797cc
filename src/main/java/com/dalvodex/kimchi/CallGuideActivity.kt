/*
 * Builds a screen for editing a call guide, held in `g`. `onCreate` loads `g`. `draw` then
 * rebuilds every view from `g`, from `CallGuideSync.effective` and from the last week of calls.
 * Each edit replaces `g` with a modified copy and goes through `saveAndPush`, which saves, redraws
 * and pushes in the background. The rule editor comes from `edit`, and single-value fields use
 * `simple`. A `new_key` extra opens the editor for a new rule at startup.
 */
package com.dalvodex.kimchi

import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * 전화 가이드 화면: 규칙, 톤, VIP 번호를 편집하고 저장 후 동기화한다.
 */
class CallGuideActivity : AppCompatActivity() {

    /**
     * The only state that edits change. It is the user's own guide, and `draw` reads it on every
     * rebuild.
     */
    private lateinit var g: CallGuide.Guide

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be loaded before `draw`, which reads `g` and would otherwise hit an uninitialized
        // lateinit.
        g = CallGuide.load(this)
        draw()
        // new_key가 넘어왔으면 "이 전화는 어떻게?" 시트를 바로 띄운다.
        intent.getStringExtra("new_key")?.let { k ->
            intent.removeExtra("new_key")
            // The extra is removed before the sheet opens, so an activity recreated with the same
            // intent does not open it again. The answer starts empty and the name defaults to
            // empty when `new_name` is absent.
            edit(CallGuide.Rule(k, intent.getStringExtra("new_name").orEmpty(), ""), isNew = true)
        }
    }

    /**
     * Multi-line text input styled as a rounded card, shared by the `simple` dialogs and the rule
     * editor.
     */
    private fun field(hint: String, value: String) = EditText(this).apply {
        this.hint = hint; setText(value); typeface = Ui.regular(this@CallGuideActivity); textSize = 16f
        setTextColor(Ui.c(this@CallGuideActivity, R.color.ink)); setHintTextColor(Ui.c(this@CallGuideActivity, R.color.sub))
        background = Ui.round(Ui.c(this@CallGuideActivity, R.color.card), Ui.dp(this@CallGuideActivity, 14), Ui.c(this@CallGuideActivity, R.color.line), Ui.dp(this@CallGuideActivity, 1))
        setPadding(Ui.dp(this@CallGuideActivity, 14), Ui.dp(this@CallGuideActivity, 12), Ui.dp(this@CallGuideActivity, 14), Ui.dp(this@CallGuideActivity, 12)); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
    }

    /**
     * Saves and redraws at once with a short toast, then pushes. The push callback is posted
     * through `runOnUiThread` because it redraws views and shows the result `r` as a long toast.
     */
    private fun saveAndPush(msg: String) {
        CallGuide.save(this, g); draw(); Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        CallGuideSync.pushAsync(this) { r -> runOnUiThread { draw(); Toast.makeText(this, r, Toast.LENGTH_LONG).show() } }
    }

    /**
     * Rebuilds the whole tree and swaps it in with `setContentView` at the end, so any change to
     * `g` is shown simply by calling `draw` again.
     */
    fun draw() {
        val pad = Ui.vbox(this).apply { setPadding(Ui.dp(this@CallGuideActivity, 20), Ui.dp(this@CallGuideActivity, 16), Ui.dp(this@CallGuideActivity, 20), Ui.dp(this@CallGuideActivity, 40)); setBackgroundColor(Ui.c(this@CallGuideActivity, R.color.bg)) }
        val head = Ui.hbox(this)
        head.addView(Ui.text(this, "←", 26f, Ui.c(this, R.color.ink), true).apply { gravity = Gravity.CENTER; setOnClickListener { finish() } }, Ui.lp(Ui.dp(this, 48), Ui.dp(this, 48)))
        head.addView(Ui.text(this, tr(this, R.string.s_cg_title), 22f, Ui.c(this, R.color.ink), true), Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        pad.addView(head)
        pad.addView(Ui.text(this, tr(this, R.string.s_cg_private), 12f, Ui.c(this, R.color.sub)), gap(4))

        // If `effective` throws, the screen falls back to `g` itself with no notes instead of
        // failing to render.
        val (eff, notes) = runCatching { CallGuideSync.effective(this) }
            .getOrDefault(g to emptyList())

        // 규칙
        pad.addView(Ui.text(this, tr(this, R.string.s_cg_rules), 14f, Ui.c(this, R.color.sub), true), gap(20))
        // Lists the effective rules, which may include rules that are not the user's own (see the
        // auto suffix in `row`).
        for (r in eff.rules) pad.addView(row(r), gap(8))
        // The new key is "c" plus the current millis in base 36; for example, 1000 ms gives "crs".
        pad.addView(Ui.pill(this, tr(this, R.string.s_cg_add), Ui.c(this, R.color.card), Ui.c(this, R.color.ink)) { edit(CallGuide.Rule("c" + System.currentTimeMillis().toString(36), "", ""), isNew = true) }, gap(10))

        // 하루 돌본 것
        if (notes.isNotEmpty()) {
            pad.addView(Ui.text(this, tr(this, R.string.s_cg_today), 14f, Ui.c(this, R.color.sub), true), gap(24))
            for (n in notes) pad.addView(Ui.text(this, "• $n", 13f, Ui.c(this, R.color.ink)), gap(4))
        }

        // 톤
        pad.addView(Ui.text(this, tr(this, R.string.s_cg_tone_head), 14f, Ui.c(this, R.color.sub), true), gap(24))
        // Each setter replaces `g` with a copy; `simple` calls it and then `saveAndPush`.
        pad.addView(simple(tr(this, R.string.s_cg_honorific), g.honorific) { g = g.copy(honorific = it) }, gap(8))
        pad.addView(simple(tr(this, R.string.s_cg_tone), g.tone) { g = g.copy(tone = it) }, gap(8))
        pad.addView(simple(tr(this, R.string.s_cg_fallback), g.fallback) { g = g.copy(fallback = it) }, gap(8))
        // Counts VIP numbers present in the effective guide beyond the user's own. For example, 5
        // effective and 3 own gives 2, shown as a prefix. Zero or less shows no prefix.
        val learned = eff.vip.size - g.vip.size
        pad.addView(simple(
            tr(this, R.string.s_cg_vip),
            (if (learned > 0) tr(this, R.string.s_cg_auto_n, learned) else "") +
                g.vip.joinToString(", ").ifEmpty { tr(this, if (learned > 0) R.string.s_cg_none_mine else R.string.s_cg_none) },
            number = true,
        ) {
            // Splits on commas, spaces and newlines and normalizes each piece. It keeps only
            // results of 8 or more characters and drops duplicates, keeping the first. Empty input
            // therefore gives an empty list.
            g = g.copy(vip = it.split(",", " ", "\n").map(CallGuide::normNumber).filter { n -> n.length >= 8 }.distinct())
        }, gap(8))

        pad.addView(Ui.text(this, tr(this, R.string.s_cg_never), 14f, Ui.c(this, R.color.sub), true), gap(24))
        pad.addView(Ui.text(this, CallGuide.NEVER_SAY.joinToString(" · "), 13f, Ui.c(this, R.color.ink)), gap(6))

        // 한 주 한눈에
        val ev = CallLearn.calls(this).filter { System.currentTimeMillis() - it.at < 7 * 86_400_000L }
        if (ev.isNotEmpty()) {
            pad.addView(Ui.text(this, tr(this, R.string.s_cg_week), 14f, Ui.c(this, R.color.sub), true), gap(24))
            // Counts calls per display name from `KIND_NAME`, falling back to the raw kind when it
            // has no name.
            val byKind = ev.groupingBy { CallGuide.KIND_NAME[it.kind] ?: it.kind }.eachCount()
            val missed = ev.count { it.unanswered != null }
            // With kinds a×3 and b×1 and 2 missed, the line reads "a 3  b 1  ❓ 2". The ❓ part
            // appears only when some call has a non-null `unanswered`.
            val line = byKind.entries.joinToString("  ") { "${it.key} ${it.value}" } +
                (if (missed > 0) "  ❓ $missed" else "")
            pad.addView(Ui.text(this, line, 14f, Ui.c(this, R.color.ink)), gap(6))
        }

        // 동기화 + 브리핑
        pad.addView(Ui.text(this, tr(this, R.string.s_cg_sync), 14f, Ui.c(this, R.color.sub), true), gap(24))
        pad.addView(Ui.text(this, CallGuideSync.status(this), 13f, Ui.c(this, R.color.ink)), gap(6))
        val row = Ui.hbox(this)
        row.addView(Ui.pill(this, tr(this, R.string.s_cg_push), Ui.c(this, R.color.brand), Color.WHITE) {
            Toast.makeText(this, tr(this, R.string.s_cg_pushing), Toast.LENGTH_SHORT).show()
            // A manual push with no local save first. It passes `true`, unlike `saveAndPush`, and
            // redraws when the result arrives.
            CallGuideSync.pushAsync(this, true) { r -> runOnUiThread { draw(); Toast.makeText(this, r, Toast.LENGTH_LONG).show() } }
        }, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = Ui.dp(this@CallGuideActivity, 8) })
        row.addView(Ui.pill(this, tr(this, R.string.s_cg_view), Ui.c(this, R.color.card), Ui.c(this, R.color.ink)) {
            // Shows the current instruction as selectable text in a scrolling dialog, so long text
            // can be read and copied.
            val tv = Ui.text(this, CallGuideSync.currentInstruction(this), 13f, Ui.c(this, R.color.ink))
            tv.setTextIsSelectable(true)
            tv.setPadding(Ui.dp(this, 20), Ui.dp(this, 12), Ui.dp(this, 20), Ui.dp(this, 12))
            androidx.appcompat.app.AlertDialog.Builder(this).setTitle(tr(this, R.string.s_cg_view_title))
                .setView(android.widget.ScrollView(this).apply { addView(tv) })
                .setPositiveButton(tr(this, R.string.s_close), null).show()
        }, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        pad.addView(row, gap(10))

        pad.addView(Ui.pill(this, tr(this, R.string.s_cg_reset), Ui.c(this, R.color.bg), Ui.c(this, R.color.sub)) {
            androidx.appcompat.app.AlertDialog.Builder(this).setMessage(tr(this, R.string.s_cg_reset_q))
                .setPositiveButton(tr(this, R.string.s_cg_reset_btn)) { _, _ ->
                    val name = getSharedPreferences("kimchi_prefs", MODE_PRIVATE).getString("user_name", "") ?: ""
                    // The default guide is built with the stored user name, or empty if missing.
                    // Only the user's own VIP list carries over.
                    g = CallGuide.default(name).copy(vip = g.vip)   // VIP 번호는 보존
                    saveAndPush(tr(this, R.string.s_cg_reset_done))
                }.setNegativeButton(tr(this, R.string.s_cancel), null).show()
        }, gap(16))

        setContentView(ScrollView(this).apply { setBackgroundColor(Ui.c(this@CallGuideActivity, R.color.bg)); addView(pad) })
    }

    /**
     * Full-width, wrap-height layout params with a top margin, 12 dp by default.
     */
    private fun gap(dp: Int = 12) = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(this@CallGuideActivity, dp) }

    /**
     * One card per rule, dimmed to half opacity when off. The on/off label toggles the rule, and a
     * tap elsewhere opens the editor.
     */
    private fun row(r: CallGuide.Rule): LinearLayout {
        val row = Ui.hbox(this).apply {
            background = Ui.round(Ui.c(this@CallGuideActivity, R.color.card), Ui.dp(this@CallGuideActivity, 16), Ui.c(this@CallGuideActivity, R.color.line), Ui.dp(this@CallGuideActivity, 1))
            setPadding(Ui.dp(this@CallGuideActivity, 14), Ui.dp(this@CallGuideActivity, 12), Ui.dp(this@CallGuideActivity, 10), Ui.dp(this@CallGuideActivity, 12))
            alpha = if (r.on) 1f else 0.5f
        }
        val body = Ui.vbox(this)
        // Rules not marked `mine` get the auto suffix after their name.
        body.addView(Ui.text(this, r.name + (if (r.mine) "" else tr(this, R.string.s_cg_auto)), 16f, Ui.c(this, R.color.ink), true))
        body.addView(Ui.text(this, r.answer.ifBlank { tr(this, R.string.s_cg_no_answer) }, 13f, Ui.c(this, R.color.sub)).also { it.maxLines = 2 }, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(this@CallGuideActivity, 2) })
        row.addView(body, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(Ui.text(this, tr(this, if (r.on) R.string.s_on else R.string.s_off), 13f, Ui.c(this, if (r.on) R.color.ok else R.color.sub), true).apply {
            gravity = Gravity.CENTER; setPadding(Ui.dp(this@CallGuideActivity, 10), Ui.dp(this@CallGuideActivity, 8), Ui.dp(this@CallGuideActivity, 4), Ui.dp(this@CallGuideActivity, 8))
            setOnClickListener {
                // Flips `on` only for entries in `g.rules` whose key matches.
                g = g.copy(rules = g.rules.map { if (it.key == r.key) it.copy(on = !it.on) else it })
                // `r` is the value captured before the toggle, so a rule that was on reports
                // "turned off".
                saveAndPush(tr(this@CallGuideActivity, if (r.on) R.string.s_cg_turned_off else R.string.s_cg_turned_on, r.name))
            }
        }, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        row.setOnClickListener { edit(r, isNew = false) }
        return row
    }

    /**
     * A label/value row whose tap opens a one-field edit dialog. `set` receives the trimmed text.
     */
    private fun simple(label: String, value: String, number: Boolean = false, set: (String) -> Unit): LinearLayout {
        val row = Ui.hbox(this).apply {
            background = Ui.round(Ui.c(this@CallGuideActivity, R.color.card), Ui.dp(this@CallGuideActivity, 16), Ui.c(this@CallGuideActivity, R.color.line), Ui.dp(this@CallGuideActivity, 1))
            setPadding(Ui.dp(this@CallGuideActivity, 14), Ui.dp(this@CallGuideActivity, 12), Ui.dp(this@CallGuideActivity, 14), Ui.dp(this@CallGuideActivity, 12))
        }
        row.addView(Ui.text(this, label, 15f, Ui.c(this, R.color.ink), true), Ui.lp(Ui.dp(this, 110), ViewGroup.LayoutParams.WRAP_CONTENT))
        row.addView(Ui.text(this, value, 14f, Ui.c(this, R.color.sub)).also { it.maxLines = 2 }, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.setOnClickListener {
            // For the VIP field, the dialog edits the raw `g.vip` list, not the displayed value
            // with its learned prefix or placeholder text.
            val f = field(label, if (number) g.vip.joinToString(", ") else value)
            if (number) f.inputType = InputType.TYPE_CLASS_PHONE
            androidx.appcompat.app.AlertDialog.Builder(this).setTitle(label).setView(pad(f))
                .setPositiveButton(tr(this, R.string.s_save)) { _, _ ->
                    val v = f.text.toString().trim()
                    if (!number) {
                        // Any hit from `sensitive` blocks saving and lists the hits joined by "·".
                        // The default positive button still closes the dialog, so the typed text
                        // is lost.
                        val hits = CallGuide.sensitive(v)
                        if (hits.isNotEmpty()) {
                            Toast.makeText(this, tr(this@CallGuideActivity, R.string.s_cg_sensitive, hits.joinToString("·")), Toast.LENGTH_LONG).show()
                            return@setPositiveButton
                        }
                    }
                    // Empty input is ignored for text fields, so they cannot be cleared here. For
                    // the VIP field, empty input is saved and clears the list.
                    if (v.isNotEmpty() || number) { set(v); saveAndPush(tr(this@CallGuideActivity, R.string.s_saved)) }
                }.setNegativeButton(tr(this, R.string.s_cancel), null).show()
        }
        return row
    }

    /**
     * Wraps a view with side and top padding for use inside a dialog.
     */
    private fun pad(v: View) = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(this@CallGuideActivity, 20), Ui.dp(this@CallGuideActivity, 8), Ui.dp(this@CallGuideActivity, 20), 0); addView(v) }

    // ── 규칙 편집 ('이 전화는 어떻게?') ──
    private fun edit(r: CallGuide.Rule, isNew: Boolean) {
        val name = field(tr(this, R.string.s_cg_name_hint), r.name)
        val ans = field(tr(this, R.string.s_cg_ans_hint), r.answer)
        val body = Ui.vbox(this).apply {
            setPadding(Ui.dp(this@CallGuideActivity, 20), Ui.dp(this@CallGuideActivity, 8), Ui.dp(this@CallGuideActivity, 20), 0)
            addView(name); addView(ans, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(this@CallGuideActivity, 10) })
        }
        // Rules whose key is in `BASE` are built in. Delete is offered only for existing rules
        // that are not built in.
        val baseKey = CallGuide.BASE.any { it.key == r.key }
        val b = androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(if (isNew) tr(this, R.string.s_cg_add_title) else r.name).setView(body)
            .setPositiveButton(tr(this, R.string.s_save), null)
            .setNegativeButton(tr(this, R.string.s_cancel), null)
        // 기본 규칙은 삭제할 수 없다
        if (!isNew && !baseKey) b.setNeutralButton(tr(this, R.string.s_delete)) { _, _ -> g = g.copy(rules = g.rules.filter { it.key != r.key }); saveAndPush(tr(this, R.string.s_deleted)) }
        val dlg = b.show()
        // The listener is attached after `show`, because `getButton` returns the button only once
        // the dialog is shown. It replaces the default auto-dismiss, so validation errors keep the
        // dialog open.
        dlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (name.text.isBlank()) { name.error = tr(this, R.string.s_cg_need_name); return@setOnClickListener }
            // `setRule` returns either an updated guide or an error. The rule's current `on` state
            // is passed through unchanged.
            val (ng, err) = CallGuide.setRule(g, r.key, name.text.toString(), ans.text.toString(), r.on)
            if (err != null) { ans.error = err; return@setOnClickListener }
            // `g` is replaced only after validation passes, then the dialog closes and the change
            // is saved and pushed.
            g = ng; dlg.dismiss(); saveAndPush(tr(this, R.string.s_saved))
        }
    }
}
