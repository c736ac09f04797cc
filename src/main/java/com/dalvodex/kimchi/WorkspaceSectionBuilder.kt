/*
 * Fills a container with a workspace results section. It first adds a row of action chips chosen
 * from the service's link state, then renders the result text as up to 40 cards. The constructor
 * captures every input, so each invocation renders the same snapshot. Each chip carries an action
 * object that runs as a no-argument function on tap, and invokeChip alone decides chip styling and
 * size.
 */
package com.dalvodex.kimchi

import android.graphics.Color
import android.text.TextUtils
import android.widget.LinearLayout

class WorkspaceSectionBuilder(
    private val activity: MainActivity,
    private val service: GoogleWorkspace?,
    private val query: String,
    private val result: String?,
    private val days: Int,
    private val site: MainActivity.Site,
) : (LinearLayout, () -> Unit) -> Unit {
    override fun invoke(box: LinearLayout, function: () -> Unit) {
        val chipRow = Ui.hbox(activity)
        val currentService = service
        // An unlinked service gets only a primary connect chip, a linked one gets an ask chip
        // instead, and a null service gets no chip here.
        if (currentService != null && !currentService.linked(activity)) {
            invokeChip(
                chipRow,
                activity,
                activity.getString(R.string.m_cd_connect),
                primary = true,
                WorkspaceConnectAction(activity, service, query, days),
            )
        } else if (currentService != null) {
            // A blank query labels the chip with the platform search text and leaves it
            // unhighlighted. Otherwise the chip shows the quoted query as primary.
            invokeChip(
                chipRow,
                activity,
                if (query.isBlank()) activity.getString(android.R.string.search_go) else "‘$query’",
                query.isBlank().not(),
                WorkspaceAskAction(activity, site, query, days),
            )
        }
        if (service == GoogleWorkspace.CALENDAR && service.linked(activity)) {
            // Adds one chip per range, and only the chip equal to the current days value is
            // primary. For example, days = 30 highlights just the middle chip. Tapping a chip
            // reruns with that range and the same query.
            listOf(7, 30, 90).forEach { day ->
                invokeChip(
                    chipRow,
                    activity,
                    activity.getString(R.string.workspace_days, day),
                    day == days,
                    WorkspaceRerunAction(activity, site, query, day),
                )
            }
            invokeChip(
                chipRow,
                activity,
                activity.getString(R.string.workspace_new_event),
                primary = false,
                OpenCalendarEditorAction(activity),
            )
        }
        if (chipRow.childCount > 0) {
            box.addView(activity.flow(chipRow), Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(activity, 6) })
        }
        // Split into blank-line separated blocks when present, otherwise one entry per line.
        val blocks = (result ?: "").trim()
            .let { text -> if (text.contains("\n\n")) text.split(Regex("\n{2,}")) else text.lines() }
            .map(String::trim)
            .filter(String::isNotEmpty)
        // Because blocks are trimmed and empty ones dropped, a null, blank or whitespace-only
        // result all reach this message. For example, "A\nB\n\nC" gives the two blocks "A\nB" and
        // "C", while "A\nB" gives two separate entries.
        if (blocks.isEmpty()) {
            box.addView(
                Ui.text(activity, activity.getString(R.string.workspace_empty), 15f, Ui.c(activity, R.color.sub)),
                Ui.lp(-1, -2).apply {
                    topMargin = Ui.dp(activity, 18)
                    bottomMargin = Ui.dp(activity, 10)
                },
            )
        }
        // Blocks beyond the first 40 are not shown. WorkspaceText.line turns each block into the
        // title and sub that fill its card.
        blocks.take(40).forEach { block ->
            val line = WorkspaceText.line(block)
            val row = Ui.vbox(activity).apply {
                background = Ui.round(Ui.c(activity, R.color.card), Ui.dp(activity, 14))
                setPadding(Ui.dp(activity, 14), Ui.dp(activity, 12), Ui.dp(activity, 14), Ui.dp(activity, 12))
            }
            row.addView(
                Ui.text(activity, line.title, 15f, Ui.c(activity, R.color.ink), true).apply {
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                },
            )
            // Adds the secondary text only when it is non-empty, so a title-only card has no extra
            // 4dp gap.
            if (line.sub.isNotEmpty()) {
                row.addView(
                    Ui.text(activity, line.sub, 13f, Ui.c(activity, R.color.sub)).apply {
                        maxLines = 4
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    Ui.lp(-1, -2).apply { topMargin = Ui.dp(activity, 4) },
                )
            }
            box.addView(row, Ui.lp(-1, -2).apply { topMargin = Ui.dp(activity, 8) })
        }
    }

    /**
     * Primary chips use the brand fill with white text, and others the soft fill with ink text.
     * Every chip is 40dp tall with a 6dp end gap, and tapping it calls function.
     */
    private fun invokeChip(
        layout: LinearLayout,
        activity: MainActivity,
        label: String,
        primary: Boolean = false,
        function: () -> Unit,
    ) {
        layout.addView(
            Ui.pill(
                activity,
                label,
                Ui.c(activity, if (primary) R.color.brand else R.color.soft),
                if (primary) Color.WHITE else Ui.c(activity, R.color.ink),
            ) { function() },
            Ui.lp(-2, Ui.dp(activity, 40)).apply { marginEnd = Ui.dp(activity, 6) },
        )
    }
}
