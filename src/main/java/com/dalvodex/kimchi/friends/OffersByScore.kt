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
    override fun compare(o1: T, o2: T): Int = compareValues(
        a.getJSONObject((o2 as Int)).optInt("score"),
        a.getJSONObject((o1 as Int)).optInt("score"),
    )
}
