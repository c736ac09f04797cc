/*
 * Cancels the reminder keyed by the entry's "t" value, where a missing "t" reads as 0.
 */
package com.dalvodex.kimchi

import org.json.JSONObject

class ScheduleCancelReminder(private val activity: MainActivity, private val o: JSONObject) : Function0<Unit> {
    override fun invoke() {
        Actions.cancelReminder(activity, o.optLong("t"))
    }
}
