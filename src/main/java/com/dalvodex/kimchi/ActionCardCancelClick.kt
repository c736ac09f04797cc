package com.dalvodex.kimchi

/**
 * Marks the action of a card as cancelled, stores it and redraws the chat.
 */
internal class ActionCardCancelClick(private val json: org.json.JSONObject, private val activity: MainActivity) : (android.view.View) -> kotlin.Unit {
    override fun invoke(it: android.view.View) {
        // No action runs here; only the status changes, then messages are saved and redrawn.
        json.put("status", "cancel"); activity.save(); activity.render()
    }
}
