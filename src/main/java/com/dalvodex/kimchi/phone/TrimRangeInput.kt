/*
 * Parses a typed start and end and passes both to panel.editVideo, each scaled by 1000.
 */
package com.dalvodex.kimchi.phone

import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr

internal class TrimRangeInput(private val panel: PhonePanel, private val activity: AppCompatActivity) : (String) -> Unit {
    override fun invoke(raw: String) {
        // Splits on "-", "~" or a space and drops anything that is not a number, so "1.5 - 4"
        // gives [1.5, 4.0].
        val p = raw.split("-", "~", " ").mapNotNull { it.trim().toDoubleOrNull() }
        // The input needs exactly two numbers with the end above the start: "1.5-4" becomes 1500
        // and 4000, and any other input toasts p_trim_bad.
        if (p.size == 2 && p[1] > p[0]) panel.editVideo((p[0] * 1000).toLong(), (p[1] * 1000).toLong()) else panel.toast(tr(activity, R.string.p_trim_bad))
    }
}
