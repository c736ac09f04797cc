package com.dalvodex.kimchi.friends

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr
import org.json.JSONObject

/** Adds a line of text to a list of the room with the given rid. */
internal class RoomAddToList(
    private val activity: FriendsActivity,
    private val list: String,
    private val text: String,
    private val rid: String,
) : () -> String {
    override fun invoke(): String {
        // Looks up the room by rid among Family.rooms. first throws NoSuchElementException if no
        // room has that rid, and then no change is sent.
        val r = Family.rooms(activity).first { it.optString("rid") == rid }
        Family.change(
            activity,
            r,
            JSONObject().put("op", "add").put("list", list).put("text", text),
        )
        return activity.tr(R.string.f_added)
    }
}
