/*
 * After an accept, shows the message, calls FriendHub.schedule, then redraws on the friends tab.
 */
package com.dalvodex.kimchi.friends

internal class AddMenuAcceptDone(
    private val activity: FriendsActivity,
) : (String) -> Unit {
    override fun invoke(r: String) {
        activity.toast(r)
        FriendHub.schedule(activity)
        activity.tab = "friends"
        activity.draw()
    }
}
