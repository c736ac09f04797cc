/*
 * Saves the entered text with FriendHub.setSecrets, then redraws the activity.
 */
package com.dalvodex.kimchi.friends

internal class SecretsSave(private val activity: FriendsActivity) : (String) -> Unit {
    override fun invoke(t: String) {
        FriendHub.setSecrets(activity, t)
        activity.draw()
    }
}
