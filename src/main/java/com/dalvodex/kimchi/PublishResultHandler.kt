/*
 * Toasts the error message or the done string, sets activity.market to null, then runs after.
 */
package com.dalvodex.kimchi

class PublishResultHandler(private val activity: DoListActivity, private val after: () -> Unit) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?): Unit {
        activity.toast(e?.message ?: activity.getString(R.string.c_market_done))
        activity.market = null
        after()
    }
}
