/*
 * Adds a schedule entry from form values when clicked, then shows the message Schedules.add
 * returns and redraws. The entry uses the trimmed text, the time from two shared IntRef holders
 * and the key of the selected repeat option.
 */
package com.dalvodex.kimchi

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import kotlin.jvm.internal.Ref

/**
 * h and mi are IntRef holders read at click time, so changes made after this handler was built are
 * picked up.
 */
class ScheduleAddClick(private val what: EditText, private val activity: MainActivity, private val h: Ref.IntRef, private val mi: Ref.IntRef, private val reps: List<Pair<String, String>>, private val rep: Spinner, private val redraw: () -> Unit) : Function1<View, Unit> {
    override fun invoke(it: View) {
        val text = what.text.toString().trim()
        // Blank or whitespace-only text stops here with a toast, and nothing is added.
        if (text.isEmpty()) {
            Toast.makeText(activity, activity.getString(R.string.m_sched_need), Toast.LENGTH_SHORT).show()
            return
        }
        // Zero-pads both parts, so 7 and 5 become 07:05.
        val time = String.format("%02d:%02d", h.element, mi.element)
        // The spinner position indexes reps directly, so reps must line up with the spinner's
        // items.
        val msg = Schedules.add(activity, text, time, reps[rep.selectedItemPosition].first)
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        redraw()
    }
}
