package com.dalvodex.kimchi

/**
 * Runs the action of a card by hand, stores the result and redraws the chat.
 */
internal class ActionCardRunClick(private val json: org.json.JSONObject, private val activity: MainActivity) : (android.view.View) -> kotlin.Unit {
    override fun invoke(it: android.view.View) {
        // auto is set to false before Actions.run receives the object, marking this run as manual.
        json.put("auto", false); val r = Actions.run(activity, json, activity.store)
        // The object is updated before saving, so the saved messages can include the new status.
        json.put("status", "done").put("result", r); activity.save(); activity.render()
    }
}
