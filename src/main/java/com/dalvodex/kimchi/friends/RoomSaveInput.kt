/*
 * Ignores blank input; otherwise hands RoomAddToList and RoomAddDone to activity.bg.
 */
package com.dalvodex.kimchi.friends

internal class RoomSaveInput(private val activity: FriendsActivity, private val list: String, private val rid: String) : (String) -> Unit {
    override fun invoke(t: String) {
        if (t.isNotBlank()) activity.bg(RoomAddToList(activity, list, t, rid), RoomAddDone(activity))
    }
}
