/*
 * Builds the content of a bottom sheet: clears the box, adds a rounded grab handle, then a row
 * with the title and a close button that dismisses the dialog, and hands the box and redraw to
 * fill for the rest.
 */
package com.dalvodex.kimchi

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog

// sheet()의 내용을 그린다. 손잡이와 제목 줄, 닫기 버튼을 놓고 나머지는 fill에 맡긴다.
internal class SheetContent(private val box: LinearLayout, private val activity: MainActivity, private val title: String, private val fill: (LinearLayout, () -> Unit) -> Unit, private val redraw: () -> Unit, private val dialog: BottomSheetDialog) : () -> Unit {
    override fun invoke() {
        // Clearing first lets a repeat call rebuild the sheet without stacking a second handle and
        // title row.
        box.removeAllViews()
        box.addView(
            View(activity).apply { background = Ui.round(Ui.c(activity, R.color.line), Ui.dp(activity, 3)) },
            Ui.lp(Ui.dp(activity, 40), Ui.dp(activity, 5)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = Ui.dp(activity, 14) }
        )
        box.addView(Ui.hbox(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Width 0 with weight 1 makes the title take whatever width the 40dp close button
            // leaves.
            addView(Ui.text(activity, activity.plain(title), 20f, Ui.c(activity, R.color.ink), true), Ui.lp(0, -2, 1f))
            addView(Ui.iconBtn(activity, R.drawable.ic5_x, activity.getString(R.string.m_close_sheet), Ui.c(activity, R.color.soft), Ui.c(activity, R.color.ink), 11) { dialog.dismiss() }, Ui.lp(Ui.dp(activity, 40), Ui.dp(activity, 40)))
        }, Ui.lp(-1, -2).apply { bottomMargin = Ui.dp(activity, 10) })
        // fill runs last, so its views are added after the handle and the header row.
        fill(box, redraw)
    }
}
