/*
 * Shows the result string, then redraws the screen.
 */
package com.dalvodex.kimchi.friends

internal class RoomAddDone(
    private val activity: FriendsActivity,
) : (String) -> Unit {
    override fun invoke(r: String) {
        activity.toast(r)
        activity.draw()
    }
}
