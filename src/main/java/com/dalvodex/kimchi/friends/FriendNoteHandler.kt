/*
 * Saves the entered note for the friend by id through FriendHub and confirms with a toast; no
 * redraw follows.
 */
package com.dalvodex.kimchi.friends

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr

internal class FriendNoteHandler(
    private val activity: FriendsActivity,
    private val friend: Friends.Friend,
) : (String) -> Unit {
    override fun invoke(v: String) {
        FriendHub.setNote(activity, friend.id, v)
        activity.toast(activity.tr(R.string.f_saved))
    }
}
