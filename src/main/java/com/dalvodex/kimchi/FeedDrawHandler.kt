/*
 * Ignores the Boolean it receives and always redraws the activity.
 */
package com.dalvodex.kimchi

class FeedDrawHandler(private val activity: DoListActivity) : (Boolean) -> Unit {
    override fun invoke(show: Boolean): Unit {
        activity.draw()
    }
}
