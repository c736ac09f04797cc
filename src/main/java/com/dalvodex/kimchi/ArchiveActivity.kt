/*
 * Shows the reports kept by ReportStore as a scrolling list of cards, newest first, each card with
 * two buttons. onCreate builds only the padded container inside a ScrollView. draw runs on every
 * onResume: it clears the container and rebuilds the back bar and the cards, so reports saved
 * elsewhere appear when the user returns. For each report, card checks ReportFiles.mime. A known
 * format opens or shares the stored file through ReportFiles.open; any other report shows its
 * saved Markdown text in a dialog or sends it as plain text.
 */
package com.dalvodex.kimchi

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.util.Date
import org.json.JSONObject

/**
 * 보관함 — 폰에 보관한 보고서(ReportStore) 목록, 최근 것이 위.
 * 파일 형식(pdf·docx·xlsx·pptx)은 그 파일을 열기·공유, 나머지(마크다운)는 글을 보기·글로 공유 — 보고서 카드와 같다.
 */
class ArchiveActivity : AppCompatActivity() {

    /**
     * Card container filled by draw. It is set in onCreate, which runs before the first onResume
     * and so before draw.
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
        draw()
    }

    /**
     * Rebuilds the whole screen from scratch, so calling it again never duplicates views.
     */
    private fun draw() {
        box.removeAllViews()
        val bar = Ui.hbox(this)
        bar.addView(Ui.iconBtn(this, R.drawable.ic5_arrow_left, tr(R.string.s_back), 0) { finish() }, Ui.lp(Ui.dp(this, 44), Ui.dp(this, 44)))
        bar.addView(Ui.text(this, tr(R.string.m_tab_archive), 22f, Ui.c(this, R.color.ink), true),
            Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).also { it.marginStart = Ui.dp(this, 4) })
        box.addView(bar, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.bottomMargin = Ui.dp(this, 14) })

        val a = ReportStore.list(this)
        // 목록은 오래된 것부터 쌓이므로 뒤집어 최근 것을 위에.
        val reports = (0 until a.length()).map { a.getJSONObject(it) }.reversed()
        // With no reports, an empty-state line is shown under the bar and no cards are added.
        if (reports.isEmpty()) {
            box.addView(Ui.text(this, tr(R.string.ar_empty), 16f, Ui.c(this, R.color.sub)),
                Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = Ui.dp(this, 20) })
            return
        }
        reports.forEach { box.addView(card(it), Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { lp -> lp.bottomMargin = Ui.dp(this, 10) }) }
    }

    private fun card(o: JSONObject): LinearLayout {
        val id = o.optString("id")
        // A blank title falls back to the report id, so the heading is empty only when both are
        // missing.
        val title = o.optString("title").ifBlank { id }
        val fmt = o.optString("format")
        val c = Ui.vbox(this).apply {
            background = Ui.round(Ui.c(this@ArchiveActivity, R.color.card), Ui.dp(this@ArchiveActivity, 20))
            setPadding(Ui.dp(this@ArchiveActivity, 16), Ui.dp(this@ArchiveActivity, 14), Ui.dp(this@ArchiveActivity, 16), Ui.dp(this@ArchiveActivity, 14))
        }
        c.addView(Ui.text(this, title, 17f, Ui.c(this, R.color.ink), true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
        // The meta line drops missing parts. An at of 0 or an absent at gives no date, and an
        // empty format gives no tag. For example, at = 0 with format "pdf" yields just "PDF", and
        // with both missing the line is not added at all.
        val at = o.optLong("at")
        val meta = listOfNotNull(
            if (at > 0) DateFormat.getMediumDateFormat(this).format(Date(at)) else null,
            fmt.uppercase().ifEmpty { null },
        ).joinToString(" · ")
        if (meta.isNotEmpty()) c.addView(Ui.text(this, meta, 13f, Ui.c(this, R.color.sub)))
        val row = Ui.hbox(this)
        // Known formats act on the stored file. The open and share buttons differ only in the
        // trailing true passed to ReportFiles.open. Width 0 with weight 1 splits the row evenly,
        // and -2 is WRAP_CONTENT.
        if (ReportFiles.mime.containsKey(fmt)) {
            row.addView(Ui.pill(this, getString(R.string.file_open_format, fmt.uppercase()), Ui.c(this, R.color.brand), Color.WHITE) { ReportFiles.open(this, id, title, fmt) }, Ui.lp(0, -2, 1f))
            row.addView(Ui.pill(this, getString(R.string.file_share_format, fmt.uppercase()), Ui.c(this, R.color.soft), Ui.c(this, R.color.ink)) { ReportFiles.open(this, id, title, fmt, true) },
                Ui.lp(0, -2, 1f).apply { marginStart = Ui.dp(this@ArchiveActivity, 8) })
        } else {
            // The Markdown text is read once, when the card is built, not on tap. A missing or
            // unreadable file leaves body empty, so the dialog and the share still work but carry
            // no text.
            val body = runCatching { File(ReportStore.dir(this), "$id.md").readText() }.getOrDefault("")
            row.addView(Ui.pill(this, tr(R.string.c_open), Ui.c(this, R.color.brand), Color.WHITE) {
                AlertDialog.Builder(this).setTitle(title).setMessage(body).setPositiveButton(getString(R.string.m_ok), null).show()
            }, Ui.lp(0, -2, 1f))
            row.addView(Ui.pill(this, tr(R.string.c_share), Ui.c(this, R.color.soft), Ui.c(this, R.color.ink)) {
                // Plain-text share through the system chooser, with the title as the subject and
                // the Markdown body as the text.
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, title)
                    .putExtra(Intent.EXTRA_TEXT, body), tr(R.string.c_share_report)))
            }, Ui.lp(0, -2, 1f).apply { marginStart = Ui.dp(this@ArchiveActivity, 8) })
        }
        c.addView(row, Ui.lp(-1, -2).apply { topMargin = Ui.dp(this@ArchiveActivity, 10) })
        return c
    }
}
