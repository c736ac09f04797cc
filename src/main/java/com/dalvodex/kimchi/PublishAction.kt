/*
 * Publishes the entry called name through Market, passing the activity along.
 */
package com.dalvodex.kimchi

import com.dalvodex.kimchi.friends.Market

class PublishAction(private val activity: DoListActivity, private val name: String) : () -> Unit {
    override fun invoke(): Unit {
        Market.publish(activity, name)
    }
}
