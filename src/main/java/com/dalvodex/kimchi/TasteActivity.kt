/*
 * Shows the stored taste items grouped by field on one scrolling screen, and rebuilds that screen
 * from scratch whenever something changes. onCreate creates the vertical container once. draw
 * clears it and refills it with a header, the nudge toggle, the counts and one section for each
 * key of TasteCore.FIELDS. Tapping a chip opens edit, which confirms, forgets or hands off to fix;
 * "＋" opens add. Every path that changes Taste or TasteNudge calls draw again, so the screen
 * matches what is stored.
 */
package com.dalvodex.kimchi

import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.chip.ChipGroup

/**
 * 취향 보기 — 적어 둔 것들을 분야별로 보여준다.
 * 항목은 탭해서 맞아/고치기/지우기, "＋"로 직접 알려주기(좋아/싫어).
 */
class TasteActivity : AppCompatActivity() {

    /**
     * The only container draw fills; it is assigned in onCreate before the first draw, so draw
     * must not run earlier.
     */
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        box = Ui.vbox(this).apply { setPadding(Ui.dp(this@TasteActivity, 18), Ui.dp(this@TasteActivity, 14), Ui.dp(this@TasteActivity, 18), Ui.dp(this@TasteActivity, 32)) }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Ui.c(this@TasteActivity, R.color.bg))
            fitsSystemWindows = true
            addView(box)
        })
        // Runs once box is inside the ScrollView; later redraws reuse the same box.
        draw()
    }

    /** 분야 표시 이름 (모르는 키면 코어 상수의 값, 그것도 없으면 키 그대로) */
    private fun fieldLabel(f: String): String = when (f) {
        "food" -> tr(this, R.string.s_tf_food); "mall" -> tr(this, R.string.s_tf_mall)
        "fit" -> tr(this, R.string.s_tf_fit); "top" -> tr(this, R.string.s_tf_top); "bottom" -> tr(this, R.string.s_tf_bottom); "shoe" -> tr(this, R.string.s_tf_shoe)
        "stock" -> tr(this, R.string.s_tf_stock); "travel" -> tr(this, R.string.s_tf_travel); "buy" -> tr(this, R.string.s_tf_buy)
        "brand" -> tr(this, R.string.s_tf_brand); "style" -> tr(this, R.string.s_tf_style); "price" -> tr(this, R.string.s_tf_price)
        "team" -> tr(this, R.string.s_tf_team); "music" -> tr(this, R.string.s_tf_music); "movie" -> tr(this, R.string.s_tf_movie)
        "life" -> tr(this, R.string.s_tf_life)
        else -> TasteCore.FIELDS[f] ?: f
    }

    /**
     * Clears box first, so repeated calls replace the content instead of stacking duplicate
     * sections.
     */
    private fun draw() {
        box.removeAllViews()
        // 헤더
        box.addView(Ui.hbox(this).apply {
            addView(Ui.text(this@TasteActivity, "‹", 28f, Ui.c(this@TasteActivity, R.color.ink), bold = true).apply {
                setPadding(Ui.dp(this@TasteActivity, 4), 0, Ui.dp(this@TasteActivity, 14), 0)
                contentDescription = tr(this@TasteActivity, R.string.s_back)
                setOnClickListener { finish() }
            })
            addView(Ui.text(this@TasteActivity, tr(this@TasteActivity, R.string.s_t_title), 22f, Ui.c(this@TasteActivity, R.color.ink), bold = true), Ui.lp(0, -2, 1f))
            addView(Ui.text(this@TasteActivity, tr(this@TasteActivity, R.string.s_t_private), 12f, Ui.c(this@TasteActivity, R.color.sub), false))
        }, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@TasteActivity, 12) })

        // 넛지 켜고 끄기 + 오늘 횟수
        val on = TasteNudge.on(this)
        // The format gets the on/off label, today's count from TasteNudge and the literal 2, in
        // that order.
        box.addView(Ui.text(this, tr(this, R.string.s_t_nudge, tr(this, if (on) R.string.s_on else R.string.s_off), TasteNudge.todayCount(this), 2), 15f,
            if (on) Color.WHITE else Ui.c(this, R.color.ink), bold = true).apply {
            background = Ui.round(if (on) Ui.c(this@TasteActivity, R.color.brand) else Ui.c(this@TasteActivity, R.color.card), Ui.dp(this@TasteActivity, 14),
                Ui.c(this@TasteActivity, R.color.line), Ui.dp(this@TasteActivity, 1))
            setPadding(Ui.dp(this@TasteActivity, 14), Ui.dp(this@TasteActivity, 10), Ui.dp(this@TasteActivity, 14), Ui.dp(this@TasteActivity, 10))
            contentDescription = tr(this@TasteActivity, R.string.s_t_nudge_cd)
            // Uses the `on` captured in this draw; the redraw right after makes a new chip with
            // the new value, so the toggle never goes stale.
            setOnClickListener { TasteNudge.setOn(this@TasteActivity, !on); draw() }
        }, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@TasteActivity, 6) })

        val items = Taste.all(this)
        val now = System.currentTimeMillis()
        // Shows the total, the sure count and the unsure count; the last two always add up to the
        // total, e.g. 5 items with 3 sure gives 5, 3, 2.
        box.addView(Ui.text(this, tr(this, R.string.s_t_count, items.size, items.count { it.sure }, items.count { !it.sure }), 13f, Ui.c(this, R.color.sub), false),
            Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(this@TasteActivity, 4) })

        // Sections follow the key order of TasteCore.FIELDS; an item whose field is not a key is
        // counted above but gets no chip.
        for (f in TasteCore.FIELDS.keys) {
            val label = fieldLabel(f)
            // Scores are taken at one shared `now`, highest first, so the cap below keeps the
            // top-scoring items.
            val list = items.filter { it.field == f }.sortedByDescending { TasteCore.score(it, now) }
            // 분야 헤더 + 추가 버튼
            box.addView(Ui.hbox(this).apply {
                addView(Ui.text(this@TasteActivity, label, 16f, Ui.c(this@TasteActivity, R.color.ink), bold = true), Ui.lp(0, -2, 1f))
                addView(Ui.text(this@TasteActivity, "＋", 20f, Ui.c(this@TasteActivity, R.color.brand), bold = true).apply {
                    gravity = Gravity.CENTER
                    contentDescription = tr(this@TasteActivity, R.string.s_t_add_cd, label)
                    setOnClickListener { add(f, label) }
                }, Ui.lp(Ui.dp(this@TasteActivity, 44), Ui.dp(this@TasteActivity, 40)))
            }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@TasteActivity, 12) })

            // The header and ＋ button are already added, so an empty field can still be filled in.
            if (list.isEmpty()) continue   // 빈 분야는 제목+＋만 — "없음"으로 칸 채우지 않는다
            val flow = com.google.android.material.chip.ChipGroup(this).apply {
                chipSpacingHorizontal = Ui.dp(this@TasteActivity, 6); chipSpacingVertical = Ui.dp(this@TasteActivity, 6)
            }
            // Only the first 20 of the sorted list are shown; the rest stay stored and still count
            // in the totals.
            for (t in list.take(20)) flow.addView(chip(t))   // 분야당 20개까지
            box.addView(flow, Ui.lp(-1, -2))
        }
    }

    /** 항목 한 개 — 탭하면 맞아/고치기/지우기 */
    private fun chip(t: TItem): TextView {
        // Unsure items get the guess suffix and negative items a "✕ " prefix, e.g. a sure negative
        // "cilantro" reads "✕ cilantro".
        val tag = if (!t.sure) tr(this, R.string.s_t_guess) else ""
        val mark = if (t.neg) "✕ " else ""
        return Ui.text(this, "$mark${t.value}$tag", 14f, Ui.c(this, if (t.sure) R.color.ink else R.color.sub), bold = t.sure).apply {
            // Sure negative items are filled with the line colour and sure positive ones with the
            // me colour; unsure items get the card colour with a brand outline.
            background = if (t.sure) Ui.round(Ui.c(this@TasteActivity, if (t.neg) R.color.line else R.color.me), Ui.dp(this@TasteActivity, 16))
            else Ui.round(Ui.c(this@TasteActivity, R.color.card), Ui.dp(this@TasteActivity, 16),
                Ui.c(this@TasteActivity, R.color.lineBrand), Ui.dp(this@TasteActivity, 1))
            setPadding(Ui.dp(this@TasteActivity, 12), Ui.dp(this@TasteActivity, 7), Ui.dp(this@TasteActivity, 12), Ui.dp(this@TasteActivity, 7))
            maxLines = 1
            setOnClickListener { edit(t) }
        }
    }

    /** 탭 동작 — 맞아/고치기/지우기 */
    private fun edit(t: TItem) {
        // "Right" is offered only for an unsure item with empty ext; listOfNotNull drops the null,
        // so the menu has 2 or 3 entries and the indexes shift.
        val names = listOfNotNull(
            if (!t.sure && t.ext.isEmpty()) tr(this, R.string.s_t_right) else null,
            tr(this, R.string.s_t_fix), tr(this, R.string.s_t_del)
        )
        AlertDialog.Builder(this)
            .setTitle(t.value)
            .setItems(names.toTypedArray()) { _, i ->
                val what = names[i]
                // The choice is matched by the label's first character, not by its index, so it
                // needs s_t_right to start with "✔" and s_t_fix with "✏"; any other label forgets
                // the item.
                when {
                    what.startsWith("✔") -> Taste.confirm(this, t.field, t.value)
                    // Skips the draw below; fix redraws on its own only if something was saved.
                    what.startsWith("✏") -> { fix(t); return@setItems }
                    else -> Taste.forget(this, t)
                }
                draw()
            }
            .setNegativeButton(tr(this, R.string.s_close), null).show()
    }

    /** 고쳐서 저장 — 지우고 새로 적는다 */
    private fun fix(t: TItem) {
        // Starts with the current value and the cursor at its end.
        val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_TEXT; setText(t.value); setSelection(text.length) }
        AlertDialog.Builder(this)
            .setTitle(fieldLabel(t.field))
            .setView(input)
            .setPositiveButton(tr(this, R.string.s_save)) { _, _ ->
                val v = input.text.toString().trim()
                // A change is stored as forget plus a new note, not as an in-place update.
                if (v.isEmpty() || v == t.value) return@setPositiveButton   // 안 바꿨으면 손대지 않는다
                Taste.forget(this, t)
                // The new value is stored as sure with source "직접", keeping the item's neg flag.
                Taste.note(this, t.field, v, true, "직접", t.neg)   // 싫어 표시는 그대로 넘긴다
                draw()
            }
            .setNegativeButton(tr(this, R.string.s_cancel), null).show()
    }

    /** 직접 알려주기 — 확신(sure)으로 적는다 */
    private fun add(f: String, label: String) {
        // The hint is the label after its first space; a label with no space is used whole.
        val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_TEXT; hint = label.substringAfter(' ') }
        // Like stores a sure positive item and dislike a sure negative one; blank input becomes
        // null, so nothing is stored and the screen is not redrawn.
        AlertDialog.Builder(this)
            .setTitle(label)
            .setView(input)
            .setPositiveButton(tr(this, R.string.s_t_like)) { _, _ -> input.text.toString().ifBlank { null }?.let { Taste.note(this, f, it, sure = true, src = "직접"); draw() } }
            .setNeutralButton(tr(this, R.string.s_t_dislike)) { _, _ -> input.text.toString().ifBlank { null }?.let { Taste.note(this, f, it, sure = true, src = "직접", neg = true); draw() } }
            .setNegativeButton(tr(this, R.string.s_cancel), null).show()
    }
}
