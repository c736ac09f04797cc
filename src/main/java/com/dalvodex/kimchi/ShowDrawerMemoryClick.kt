/*
 * Drawer action that opens the memory view through the activity.
 */
package com.dalvodex.kimchi

class ShowDrawerMemoryClick(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.showMemory()
    }

}
