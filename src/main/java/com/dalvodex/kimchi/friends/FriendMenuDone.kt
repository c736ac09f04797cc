/*
 * Shows the result of a friend menu action, then redraws the screen.
 */
package com.dalvodex.kimchi.friends

internal class FriendMenuDone(
    private val activity: FriendsActivity,
) : (String) -> Unit {
    override fun invoke(r: String) {
        activity.toast(r)
        activity.draw()
    }
}
