/*
 * Stores the entered text as the friend's nickname by id, then redraws the screen.
 */
package com.dalvodex.kimchi.friends

internal class FriendNickHandler(
    private val activity: FriendsActivity,
    private val friend: Friends.Friend,
) : (String) -> Unit {
    override fun invoke(v: String) {
        Friends.setNick(activity, friend.id, v)
        activity.draw()
    }
}
