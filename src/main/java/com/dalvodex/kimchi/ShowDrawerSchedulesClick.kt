/*
 * Drawer action that opens the schedules view through the activity.
 */
package com.dalvodex.kimchi

class ShowDrawerSchedulesClick(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.showSchedules()
    }

}
