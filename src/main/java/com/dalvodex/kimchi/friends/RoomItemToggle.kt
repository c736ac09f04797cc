/*
 * Sends a "done" change for item w of the room through Family.change, setting that item's done
 * flag to on.
 */
package com.dalvodex.kimchi.friends

import org.json.JSONObject

internal class RoomItemToggle(
    private val activity: FriendsActivity,
    private val rm: JSONObject,
    private val items: List<JSONObject>,
    private val w: Int,
    private val on: Boolean,
) : () -> String {
    override fun invoke(): String {
        Family.change(
            activity,
            rm,
            JSONObject().put("op", "done").put("iid", items[w].optString("iid")).put("done", on),
        )
        // An empty result means a step such as RoomDialogToast shows no message.
        return ""
    }
}
