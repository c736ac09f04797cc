/*
 * Completion step that only shows the result string as a toast.
 */
package com.dalvodex.kimchi.friends

internal class AddMenuToast(
    private val activity: FriendsActivity,
) : (String) -> Unit {
    override fun invoke(it: String) = activity.toast(it)
}
