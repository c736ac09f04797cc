/*
 * Shows the message as a toast, then redraws the activity.
 */
package com.dalvodex.kimchi.friends

internal class RoomClearResult(private val activity: FriendsActivity) : (String) -> Unit {
    override fun invoke(t: String) {
        activity.toast(t).apply { activity.draw() }
    }
}
