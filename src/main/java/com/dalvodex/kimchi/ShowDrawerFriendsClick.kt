/*
 * Drawer action that opens the friends view through the activity.
 */
package com.dalvodex.kimchi

class ShowDrawerFriendsClick(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.showFriends()
    }

}
