/*
 * Receives the typed room name and hands NewRoomCreate, with the chosen friends, and NewRoomDone
 * to activity.bg.
 */
package com.dalvodex.kimchi.friends

internal class NewRoomName(
    private val activity: FriendsActivity,
    private val chosen: List<Friends.Friend>,
) : (String) -> Unit {
    override fun invoke(name: String) {
        activity.bg(NewRoomCreate(activity, name, chosen), NewRoomDone(activity))
    }
}
