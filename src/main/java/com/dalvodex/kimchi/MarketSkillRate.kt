package com.dalvodex.kimchi

import com.dalvodex.kimchi.friends.Market

/**
 * Only forwards the good or bad rating for name to Market.rate. Nothing is redrawn here.
 */
internal class MarketSkillRate(private val activity: DoListActivity, private val name: String, private val good: Boolean) : () -> Unit { override fun invoke() { Market.rate(activity, name, good) } }
