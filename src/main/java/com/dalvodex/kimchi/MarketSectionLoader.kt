/*
 * Fetches the list with Market.list and stores it in the shared ref for the caller to read.
 */
package com.dalvodex.kimchi

import com.dalvodex.kimchi.friends.Market
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MarketSectionLoader(private val got: Ref.ObjectRef<List<JSONObject>>, private val activity: DoListActivity) : () -> Unit {
    override fun invoke(): Unit {
        got.element = Market.list(activity)
    }
}
