/*
 * Turns a report JSON object into a rounded card view for the host activity. Formats with an entry
 * in ReportFiles.mime get two pills that call ReportFiles.open, and the method returns early.
 * Otherwise it shows an optional summary, draws the markdown into a column one line per view, and
 * hides rows past the twelfth behind a toggle. An action bar and an optional source count follow.
 */
package com.dalvodex.kimchi.cards

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.ReportFiles
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.tr
import org.json.JSONObject

/** type=report: a format with a known mime type gets open/share buttons for the
 *  saved file, else inline markdown with expand, Notion-save + share. */
class ReportCard(private val host: CardHost) : CardRenderer {
    override val type = "report"

    override fun render(data: JSONObject): View {
        val ctx = host.act
        val box = Ui.vbox(ctx).apply {
            background = Ui.round(Ui.c(ctx, R.color.card), Ui.dp(ctx, 20)); elevation = 0f
            setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 14), Ui.dp(ctx, 16), Ui.dp(ctx, 14))
        }
        val title = data.optString("title")
        box.addView(Ui.text(ctx, title, 17f, Ui.c(ctx, R.color.ink), true))
        val fmt = data.optString("format")
        // Because of this early return, file formats never get the summary, markdown, action bar
        // or source count.
        if (ReportFiles.mime.containsKey(fmt)) {
            val id = data.optString("")
            box.addView(Ui.hbox(ctx).apply {
                addView(Ui.pill(ctx, ctx.getString(R.string.file_open_format, fmt.uppercase()), Ui.c(ctx, R.color.brand), Color.WHITE) { ReportFiles.open(host.act, id, title, fmt) }, Ui.lp(0, -2, 1f))
                addView(Ui.pill(ctx, ctx.getString(R.string.file_share_format, fmt.uppercase()), Ui.c(ctx, R.color.soft), Ui.c(ctx, R.color.ink)) { ReportFiles.open(host.act, id, title, fmt, true) }, Ui.lp(0, -2, 1f).apply { marginStart = Ui.dp(ctx, 8) })
            }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 10) })
            return box
        }
        // Blank or missing summaries become null, so no empty shaded box is added.
        val summary = data.optString("summary").takeIf { it.isNotBlank() }
        if (summary != null) {
            box.addView(Ui.text(ctx, summary, 14f, Ui.c(ctx, R.color.sub), false).apply {
                background = Ui.round(Ui.c(ctx, R.color.soft), Ui.dp(ctx, 12)); setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 8), Ui.dp(ctx, 10), Ui.dp(ctx, 8))
            }, Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 8) })
        }
        // With no markdown key, optString gives an empty body; its single blank line is skipped,
        // leaving the column empty and not collapsible.
        val body = data.optString("markdown")
        val col = Ui.vbox(ctx)
        // Each non-blank line adds exactly one child view, so the child count used for collapsing
        // equals the number of non-blank lines.
        body.lines().forEach { raw ->
            val line = raw.trimEnd(); if (line.isBlank()) return@forEach
            // Branch order matters: the "- [" check runs before the plain bullet check, so
            // checkbox lines never reach the bullet branch. The heading test uses the untrimmed
            // line, so an indented "#" line falls through to plain text.
            when {
                line.startsWith("#") -> col.addView(Ui.text(ctx, line.trimStart(*charArrayOf()), 15.5f, Ui.c(ctx, R.color.ink), true),
                    Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 10) })
                line.startsWith("|") -> if (!Regex("").matches(line)) col.addView(
                    Ui.text(ctx, line.trim(*charArrayOf()).split("|").joinToString("") { it.trim() }, 13f, Ui.c(ctx, R.color.ink), false).apply { typeface = Typeface.MONOSPACE; background = Ui.round(Ui.c(ctx, R.color.soft), Ui.dp(ctx, 6)); setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 4), Ui.dp(ctx, 8), Ui.dp(ctx, 4)) },
                    Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 2) })
                // Keeps the text after the first closing bracket, so "- [x] Ship it" shows "Ship
                // it" after its prefix.
                line.trimStart().startsWith("- [") -> col.addView(Ui.text(ctx, (if (line.contains("")) "" else "") + line.substringAfter("]").trim(), 14f, Ui.c(ctx, R.color.ink), false),
                    Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 3) })
                // Drops the two-character marker after leading spaces and strips bold markers, so
                // "  - **Cost** up" becomes "Cost up".
                line.trimStart().startsWith("- ") || line.trimStart().startsWith("* ") -> col.addView(Ui.text(ctx, line.trimStart().drop(2).replace("**", ""), 14f, Ui.c(ctx, R.color.ink), false),
                    Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 3) })
                else -> col.addView(Ui.text(ctx, line.replace("**", ""), 14f, Ui.c(ctx, R.color.ink), false),
                    Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 4) })
            }
        }
        // Rows past the twelfth stay hidden until expanded.
        val collapsible = col.childCount > 12
        // With 15 rows, children 12, 13 and 14 start hidden.
        if (collapsible) for (i in 12 until col.childCount) col.getChildAt(i).visibility = View.GONE
        box.addView(col, Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 4) })
        // A missing sources array counts as zero, so no source line is shown.
        val srcs = data.optJSONArray("sources"); val nsrc = srcs?.length() ?: 0
        val bar = Ui.hbox(ctx).apply { setPadding(0, Ui.dp(ctx, 12), 0, 0) }
        if (collapsible) {
            // The toggle state lives only in this click closure, so every call to render starts
            // collapsed.
            var expanded = false
            // lateinit lets the click handler reach its own pill and relabel it.
            lateinit var more: TextView; more = Ui.pill(ctx, tr(ctx, R.string.c_expand), Ui.c(ctx, R.color.bg), Ui.c(ctx, R.color.ink)) {
                expanded = !expanded
                // This uses the same cutoff of 12 as the initial hiding; change both together.
                for (i in 12 until col.childCount) col.getChildAt(i).visibility = if (expanded) View.VISIBLE else View.GONE
                more.text = tr(ctx, if (expanded) R.string.c_collapse else R.string.c_expand)
            }
            bar.addView(more, Ui.lp(-2, -2).apply { marginEnd = Ui.dp(ctx, 6) })
        }
        bar.addView(Ui.pill(ctx, tr(ctx, R.string.c_save_notion), Ui.c(ctx, R.color.brand), Color.WHITE) {
            Browser.publishAllowed += 4
            // Hands host.send a request built from the c_ask_report_notion template with the
            // report title.
            host.send(tr(ctx, R.string.c_ask_report_notion, title, data.optString("")))
        }, Ui.lp(-2, -2).apply { marginEnd = Ui.dp(ctx, 6) })
        bar.addView(Ui.pill(ctx, tr(ctx, R.string.c_share), Ui.c(ctx, R.color.bg), Ui.c(ctx, R.color.ink)) {
            // Shares the raw markdown with the title as a leading heading, not the stripped text
            // on screen, through the system chooser.
            ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, "# $title\n\n$body"), tr(ctx, R.string.c_share_report)))
        }, Ui.lp(-2, -2))
        box.addView(bar, Ui.lp(-1, -2))
        if (nsrc > 0) box.addView(Ui.text(ctx, tr(ctx, R.string.c_src_n, nsrc), 12f, Ui.c(ctx, R.color.sub), false), Ui.lp(-1, -2).apply { topMargin = Ui.dp(ctx, 6) })
        return box
    }
}
