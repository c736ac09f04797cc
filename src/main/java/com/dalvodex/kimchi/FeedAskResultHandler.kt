package com.dalvodex.kimchi

class FeedAskResultHandler(private val activity: DoListActivity, private val ask: (List<String>) -> String, private val key: String, private val name: String) : (Boolean) -> Unit {
    override fun invoke(show: Boolean): Unit {
        // A query is sent only when show is true, with an empty key.
        if (show) activity.go(ask(activity.feedList(key)), "", name)
        else activity.draw()
    }
}
