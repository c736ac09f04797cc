/*
 * Clears the family room whose rid matches and returns a localized confirmation; first() throws if
 * no room matches.
 */
package com.dalvodex.kimchi.friends

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr
import org.json.JSONObject

internal class RoomClear(private val activity: FriendsActivity, private val rid: String) : () -> String {
    override fun invoke(): String {
        Family.change(activity, Family.rooms(activity).first { it.optString("rid") == rid }, JSONObject().put("op", "clear"))
        return tr(activity, R.string.f_cleared)
    }
}
