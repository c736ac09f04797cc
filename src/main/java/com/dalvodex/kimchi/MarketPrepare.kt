/*
 * Defers MarketCheckout.prepare on an offer until the function is invoked.
 */
package com.dalvodex.kimchi

import org.json.JSONObject

class MarketPrepare(private val offer: JSONObject) : () -> String {
  override fun invoke(): String = MarketCheckout.prepare(offer)
}
