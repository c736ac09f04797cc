/*
 * Handles a friend code: empty input is dropped, otherwise AddMenuAcceptText and AddMenuAcceptDone
 * go to activity.bg.
 */
package com.dalvodex.kimchi.friends

internal class AddMenuAccept(
    private val activity: FriendsActivity,
) : (String) -> Unit {
    override fun invoke(code: String) {
        if (code.isEmpty()) return
        activity.bg(AddMenuAcceptText(activity, code), AddMenuAcceptDone(activity))
    }
}
