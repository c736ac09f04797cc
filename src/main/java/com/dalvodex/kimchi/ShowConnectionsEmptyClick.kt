/*
 * Turns the trimmed search text into a connection request sent through the activity. Blank or
 * whitespace-only input is ignored, and the sheet stays open.
 */
package com.dalvodex.kimchi

import android.view.View
import android.widget.EditText

class ShowConnectionsEmptyClick(
    private val search: EditText,
    private val activity: MainActivity
) : (View) -> Unit {

    override fun invoke(it: View) {
        val t = search.text.toString().trim(); if (t.isNotEmpty()) { activity.sheetDialog?.dismiss(); activity.send("‘$t’ 서비스를 연결하고 싶어.") }
    }

}
