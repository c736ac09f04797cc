/*
 * Stops the SMS chat for the captured number, then redraws so the view shows the change.
 */
package com.dalvodex.kimchi

import android.view.View

class SmsStopClick(private val activity: MainActivity, private val num: String, private val redraw: () -> Unit) : Function1<View, Unit> {
    override fun invoke(it: View) {
        SmsChat.stop(activity, num)
        redraw()
    }
}
