/*
 * Click handler that passes the interrupted entries captured at construction, and the redraw
 * callback, to the activity's showInterrupted.
 */
package com.dalvodex.kimchi

import android.view.View
import org.json.JSONObject

class ShowInterruptedClick(private val activity: MainActivity, private val interrupted: List<JSONObject>, private val redraw: () -> Unit) : Function1<View, Unit> {
    override fun invoke(it: View) {
        activity.showInterrupted(interrupted, redraw)
    }
}
