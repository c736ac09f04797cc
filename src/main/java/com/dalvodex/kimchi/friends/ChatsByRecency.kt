package com.dalvodex.kimchi.friends

import org.json.JSONObject

/** Orders chats by their "at" time, newest first. */
class ChatsByRecency<T> : Comparator<T> {
    /**
     * The arguments are swapped for newest first. A missing "at" counts as 0, so it sorts last.
     */
    override fun compare(item: T, selfItem: T): Int = compareValues(
        (selfItem as Pair<*, JSONObject>).second.optLong("at"),
        (item as Pair<*, JSONObject>).second.optLong("at"),
    )
}
