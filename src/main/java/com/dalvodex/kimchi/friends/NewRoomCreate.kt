/*
 * Creates a room with the given name and chosen friends through Family.create, returning a
 * localized confirmation that contains the name.
 */
package com.dalvodex.kimchi.friends

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr

internal class NewRoomCreate(
    private val activity: FriendsActivity,
    private val name: String,
    private val chosen: List<Friends.Friend>,
) : () -> String {
    override fun invoke(): String {
        Family.create(activity, name, chosen)
        return activity.tr(R.string.f_room_made, name)
    }
}
