/*
 * Shows the room creation result, then redraws the screen.
 */
package com.dalvodex.kimchi.friends

internal class NewRoomDone(
    private val activity: FriendsActivity,
) : (String) -> Unit {
    override fun invoke(r: String) {
        activity.toast(r)
        activity.draw()
    }
}
