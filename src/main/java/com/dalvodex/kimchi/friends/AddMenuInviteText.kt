package com.dalvodex.kimchi.friends

/** Mints a fresh invite and returns its code and link joined by a newline. */
internal class AddMenuInviteText(
    private val activity: FriendsActivity,
) : () -> String {
    override fun invoke(): String {
        val (code, link) = Friends.invite(activity)
        // AddMenuInviteDialog splits this at the first newline to recover both parts.
        return "$code\n$link"
    }
}
