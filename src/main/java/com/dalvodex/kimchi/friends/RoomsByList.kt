package com.dalvodex.kimchi.friends

import org.json.JSONObject

/** Orders items by the position of their list among the keys of Family.LISTS. */
class RoomsByList<T> : Comparator<T> {
    /**
     * A list not among the keys of Family.LISTS gets index -1, so it sorts first.
     */
    override fun compare(o1: T, o2: T): Int = compareValues(
        Family.LISTS.keys.indexOf((o1 as JSONObject).optString("list")),
        Family.LISTS.keys.indexOf((o2 as JSONObject).optString("list")),
    )
}
