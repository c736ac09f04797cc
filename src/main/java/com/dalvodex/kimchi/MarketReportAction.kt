/*
 * Passes the activity and the JSON's "id" value to Market.report.
 */
package com.dalvodex.kimchi

import com.dalvodex.kimchi.friends.Market
import org.json.JSONObject

class MarketReportAction(private val activity: DoListActivity, private val o: JSONObject) : () -> Unit {
    override fun invoke(): Unit {
        Market.report(activity, o.optString("id"))
    }
}
