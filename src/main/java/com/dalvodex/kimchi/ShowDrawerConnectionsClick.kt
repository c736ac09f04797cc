/*
 * Drawer action that opens the connections view through the activity.
 */
package com.dalvodex.kimchi

class ShowDrawerConnectionsClick(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.showConnections()
    }

}
