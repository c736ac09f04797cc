package com.dalvodex.kimchi.friends

import org.json.JSONObject

/** Orders items by the position of their list among the keys of Family.LISTS. */
class RoomsByList<T> : Comparator<T> {
    /**
     * A list not among the keys of Family.LISTS gets index -1, so it sorts first.
     */
    override fun compare(item: T, selfItem: T): Int = compareValues(
        Family.LISTS.keys.indexOf((item as JSONObject).optString("list")),
        Family.LISTS.keys.indexOf((selfItem as JSONObject).optString("list")),
    )
}
