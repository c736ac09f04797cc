package com.dalvodex.kimchi.friends

import org.json.JSONArray

/** Orders offer indices by their "score", highest first. */
class OffersByScore<T>(
    private val a: JSONArray,
) : Comparator<T> {
    /**
     * Items must be Int indices into a. The arguments are swapped for highest first, and a missing
     * score counts as 0.
     */
    override fun compare(item: T, selfItem: T): Int = compareValues(
        a.getJSONObject((selfItem as Int)).optInt("score"),
        a.getJSONObject((item as Int)).optInt("score"),
    )
}
