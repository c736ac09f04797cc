/*
 * Accepts the stored code through Friends.accept and returns a localized message naming the new
 * friend's label.
 */
package com.dalvodex.kimchi.friends

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr

internal class AddMenuAcceptText(
    private val activity: FriendsActivity,
    private val code: String,
) : () -> String {
    override fun invoke(): String =
        activity.tr(R.string.f_n_friend_added, Friends.accept(activity, code).label)
}
