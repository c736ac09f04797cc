/*
 * Flips the auto setting for one number, then redraws. The new value is the negation of the
 * captured auto value, not one re-read from storage.
 */
package com.dalvodex.kimchi

import android.view.View

class SmsAutoToggleClick(private val activity: MainActivity, private val num: String, private val auto: Boolean, private val redraw: () -> Unit) : Function1<View, Unit> {
    override fun invoke(it: View) {
        SmsChat.setAuto(activity, num, !auto)
        redraw()
    }
}
