/*
 * Drawer action that hands off to the activity's browser toggle.
 */
package com.dalvodex.kimchi

class ShowDrawerBrowserClick(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.toggleBrowser()
    }

}
