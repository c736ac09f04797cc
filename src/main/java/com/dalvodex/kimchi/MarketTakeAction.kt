/*
 * Passes the activity and the JSON's "id" value to Market.take.
 */
package com.dalvodex.kimchi

import com.dalvodex.kimchi.friends.Market
import org.json.JSONObject

class MarketTakeAction(private val activity: DoListActivity, private val o: JSONObject) : () -> Unit {
    override fun invoke(): Unit {
        Market.take(activity, o.optString("id"))
    }
}
