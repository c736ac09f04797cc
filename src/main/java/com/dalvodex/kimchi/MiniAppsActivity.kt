/*
 * Shows the user's mini apps as a scrolling grid of tiles, rebuilt from MiniApps.all on every
 * resume and after a delete. onCreate builds the scroll container once and keeps its vertical box
 * in `box`, which draw() empties and refills. Tapping a tile opens it, and a long press offers
 * share, edit or delete. New and edited apps are not made here: the entered text is wrapped in a
 * request string and handed to the main screen by askRaw, which then closes this activity.
 */
package com.dalvodex.kimchi

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.dalvodex.kimchi.friends.MiniApps

/** Lists the user's mini apps and lets them ask for new ones. */
class MiniAppsActivity : AppCompatActivity() {

    /**
     * Set in onCreate; draw() relies on it, which holds because onResume always follows onCreate.
     */
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        box = Ui.vbox(this).also { it.setPadding(Ui.dp(this, 18), Ui.dp(this, 14), Ui.dp(this, 18), Ui.dp(this, 32)) }

        val scroll = ScrollView(this)
        scroll.setBackgroundColor(Ui.c(this, R.color.bg))
        scroll.fitsSystemWindows = true
        scroll.addView(box)
        setContentView(scroll)
    }

    override fun onResume() {
        super.onResume()
        // Redrawing on each resume picks up apps added or changed while this screen was in the
        // background.
        draw()
    }

    private fun draw() {
        // Clearing first keeps repeated draws from stacking duplicate bars and rows.
        box.removeAllViews()

        // Top bar.
        val bar = Ui.hbox(this)
        bar.addView(
            Ui.iconBtn(this, R.drawable.ic5_arrow_left, tr(R.string.s_back), 0) { finish() },
            Ui.lp(Ui.dp(this, 44), Ui.dp(this, 44))
        )
        bar.addView(Ui.text(this, tr(R.string.ma_title), 22f, Ui.c(this, R.color.ink), true), Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).also { it.marginStart = Ui.dp(this, 4) })
        bar.addView(
            Ui.iconBtn(this, R.drawable.ic5_plus_bold, tr(R.string.ma_new), Ui.c(this, R.color.brand), Color.WHITE) { askNew() },
            Ui.lp(Ui.dp(this, 44), Ui.dp(this, 44))
        )
        box.addView(bar, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.bottomMargin = Ui.dp(this, 14) })

        val apps = MiniApps.all(this)

        // With no apps, four example requests are shown; tapping one goes through ask() exactly
        // like typed text. The early return skips the grid.
        if (apps.isEmpty()) {
            // Nothing made yet — say what this is, through something to try.
            for (s in listOf(R.string.ma_ex_1, R.string.ma_ex_2, R.string.ma_ex_3, R.string.ma_ex_4)) {
                val v = Ui.text(this, tr(s), 16f, Ui.c(this, R.color.ink), true)
                v.background = Ui.round(Ui.c(this, R.color.card), Ui.dp(this, 18))
                v.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16))
                v.setOnClickListener { ask(tr(s)) }
                box.addView(v, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.bottomMargin = Ui.dp(this, 10) })
            }
            return
        }

        // Two tiles per row.
        for (row in apps.chunked(2)) {
            // chunked(2) yields rows of at most two, e.g. five apps give rows of 2, 2 and 1.
            val line = Ui.hbox(this)
            line.minimumHeight = Ui.dp(this, 116)
            for ((i, a) in row.withIndex()) {
                val id = a.optString("id")
                // An app with any members counts as together: its card gets a 1dp brand outline
                // and a together tag in the extras line.
                val together = MiniApps.members(a).isNotEmpty()

                val card = Ui.vbox(this)
                card.background = Ui.round(
                    Ui.c(this, R.color.card), Ui.dp(this, 20),
                    if (together) Ui.c(this, R.color.lineBrand) else 0,
                    if (together) Ui.dp(this, 1) else 0
                )
                card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14))
                card.contentDescription = a.optString("name")   // whole card, spoken as one button
                card.setOnClickListener { MiniAppActivity.open(this, id) }
                // Returning true consumes the long press so the tap listener does not fire as
                // well.
                card.setOnLongClickListener { more(id, a.optString("name")); true }

                val emoji = a.optString("emoji").ifBlank { "🧩" }
                card.addView(
                    Ui.text(this, emoji, 26f).also {
                        it.gravity = Gravity.CENTER
                        it.background = Ui.round(Ui.c(this, R.color.soft), Ui.dp(this, 14))
                    },
                    Ui.lp(Ui.dp(this, 48), Ui.dp(this, 48))
                )
                card.addView(
                    Ui.text(this, a.optString("name"), 16f, Ui.c(this, R.color.ink), true).also {
                        it.maxLines = 1; it.ellipsize = TextUtils.TruncateAt.END
                    },
                    Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = Ui.dp(this, 10) }
                )

                // Joins the optional together tag and the from value, dropping from when it equals
                // "나"; e.g. a together app from Min reads "together-tag · Min".
                val extras = listOfNotNull(
                    if (together) tr(R.string.ma_together) else null,
                    a.optString("from").takeIf { it != "나" }
                ).joinToString(" · ")
                if (extras.isNotEmpty()) {
                    card.addView(Ui.text(this, extras, 12f, Ui.c(this, R.color.sub)).also {
                        it.maxLines = 1; it.ellipsize = TextUtils.TruncateAt.END
                    })
                }
                line.addView(card, Ui.lp(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).also {
                    // The first tile takes an end margin and the second a start margin, leaving a
                    // 10dp gap between them.
                    if (i == 0) it.marginEnd = Ui.dp(this, 5) else it.marginStart = Ui.dp(this, 5)
                })
            }
            // With an odd count, the last tile is paired with an empty weight-1 spacer so it stays
            // half width instead of filling the row.
            if (row.size == 1) {
                // Keep a single tile from stretching full width.
                line.addView(View(this), Ui.lp(0, 1, 1f).also { it.marginStart = Ui.dp(this, 5) })
            }
            box.addView(line, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.bottomMargin = Ui.dp(this, 10) })
        }
    }

    /** Long-press menu: share · edit · delete. */
    private fun more(id: String, name: String) {
        // The item index w follows the array order: 0 share, 1 edit, 2 delete, and delete asks for
        // confirmation first.
        AlertDialog.Builder(this)
            .setTitle(name)
            .setItems(arrayOf(tr(R.string.ma_share), tr(R.string.ma_edit), tr(R.string.ma_delete))) { _, w ->
                when (w) {
                    0 -> MiniAppActivity.shareDialog(this, id)
                    1 -> askEdit(name)
                    2 -> AlertDialog.Builder(this)
                        .setMessage(tr(R.string.ma_delete_q, name))
                        .setPositiveButton(tr(R.string.ma_delete)) { _, _ -> MiniApps.delete(this, id); draw() }
                        .setNegativeButton(getString(R.string.b_cancel), null)
                        .show()
                }
            }.show()
    }

    // ── How one is made ────────────────────────────────────────────

    /** A small text field; [done] gets the trimmed text if it isn't empty. */
    private fun input(hint: String, done: (String) -> Unit) {
        val f = EditText(this)
        f.hint = hint
        f.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
        f.maxLines = 4
        AlertDialog.Builder(this)
            .setView(Ui.vbox(this).also { it.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), 0); it.addView(f) })
            .setPositiveButton(tr(R.string.ma_make)) { _, _ -> f.text.toString().trim().ifEmpty { null }?.let(done) }
            .setNegativeButton(getString(R.string.b_cancel), null)
            .show()
        // Focus is requested after show(), so it lands on the field inside the dialog that is now
        // on screen.
        f.requestFocus()
    }

    private fun askNew() = input(tr(R.string.ma_new_hint)) { ask(it) }

    /**
     * The edit request names the app by its name, not its id, because the main screen only
     * receives text.
     */
    private fun askEdit(name: String) = input(tr(R.string.ma_edit_hint)) { askRaw(tr(R.string.ma_ask_edit, name, it)) }

    private fun ask(what: String) = askRaw(tr(R.string.ma_ask_make, what))

    /** Hands a request to the main screen via the `do_ask` extra and closes this one. */
    private fun askRaw(t: String) {
        // With CLEAR_TOP and SINGLE_TOP, an existing main screen in the task is brought back and
        // receives the extra instead of a new copy stacking up.
        startActivity(
            Trusted.main(this)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("do_ask", t)
        )
        // Finishing here leaves the main screen on top to handle the request.
        finish()
    }
}
