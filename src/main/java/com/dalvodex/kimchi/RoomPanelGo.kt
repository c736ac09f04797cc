/*
 * Puts the trimmed input into the cm_ask_lowest template and asks it; blank input sends nothing.
 */
package com.dalvodex.kimchi

import android.widget.EditText

class RoomPanelGo(private val input: EditText, private val activity: ChongmuActivity) : () -> Unit {
    override fun invoke() {
        val q = input.text.toString().trim().ifEmpty { null } ?: return
        activity.ask(activity.getString(R.string.cm_ask_lowest, q))
    }
}
