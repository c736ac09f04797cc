/*
 * Work step that removes the friend by id and returns the localized unfriended message as its
 * result string.
 */
package com.dalvodex.kimchi.friends

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr

internal class FriendRemoveAction(
    private val activity: FriendsActivity,
    private val friend: Friends.Friend,
) : () -> String {
    override fun invoke(): String {
        Friends.remove(activity, friend.id)
        return activity.tr(R.string.f_unfriended)
    }
}
