package com.dalvodex.kimchi.friends

import org.json.JSONObject

/** Orders chats by their "at" time, newest first. */
class ChatsByRecency<T> : Comparator<T> {
    /**
     * The arguments are swapped for newest first. A missing "at" counts as 0, so it sorts last.
     */
    override fun compare(o1: T, o2: T): Int = compareValues(
        (o2 as Pair<*, JSONObject>).second.optLong("at"),
        (o1 as Pair<*, JSONObject>).second.optLong("at"),
    )
}
