/*
 * Drawer action that hands off to the activity's talk toggle.
 */
package com.dalvodex.kimchi

class ShowDrawerTalkClick(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.toggleTalk()
    }

}
