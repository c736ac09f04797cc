/*
 * Cancels the scheduled SMS whose id is the entry's "id" field.
 */
package com.dalvodex.kimchi

import org.json.JSONObject

class ScheduleCancelSms(private val activity: MainActivity, private val o: JSONObject) : Function0<Unit> {
    override fun invoke() {
        SmsLater.cancel(activity, o.optString("id"))
    }
}
