/*
 * Adds the typed memo unless it is blank, then redraws the screen.
 */
package com.dalvodex.kimchi

import android.widget.EditText

class MemoBoardPut(private val mIn: EditText, private val activity: ChongmuActivity) : () -> Unit {
    override fun invoke() {
        val text = mIn.text.toString()
        if (text.isBlank()) return
        // When addMemo returns false, the duplicate toast is shown, and draw still runs.
        if (!Chongmu.addMemo(activity, text)) activity.toast(activity.getString(R.string.cm_memo_dup))
        activity.draw()
    }
}
