/*
 * A no-argument callback that opens the calendar editor on its activity.
 */
package com.dalvodex.kimchi

class OpenCalendarEditorAction(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        activity.openCalendarEditor()
    }
}
