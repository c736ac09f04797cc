/*
 * Drawer action that opens the tasks view through the activity.
 */
package com.dalvodex.kimchi

class ShowDrawerTasksClick(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.showTasks()
    }

}
