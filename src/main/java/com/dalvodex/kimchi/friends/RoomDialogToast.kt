/*
 * Toasts the result only if it is non-empty, so an empty string stays silent.
 */
package com.dalvodex.kimchi.friends

internal class RoomDialogToast(
    private val activity: FriendsActivity,
) : (String) -> Unit {
    override fun invoke(r: String) {
        if (r.isNotEmpty()) activity.toast(r)
    }
}
