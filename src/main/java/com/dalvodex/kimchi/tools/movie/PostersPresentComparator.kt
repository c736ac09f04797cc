/*
 * Puts JSON entries whose posters string is non-blank ahead of those without one. Equal presence
 * returns 0.
 */
package com.dalvodex.kimchi.tools.movie

import org.json.JSONObject
import java.util.Comparator
import kotlin.comparisons.compareValues

/** 포스터 있는 쪽이 먼저 (포스터 선호). */
internal class PostersPresentComparator<T> : Comparator<T> {
    /**
     * Passing b's flag first makes true sort before false.
     */
    @Suppress("UNCHECKED_CAST") override fun compare(a: T, b: T): Int = (b as JSONObject)
        .let { compareValues(it.optString("posters").isNotBlank(), (a as JSONObject).optString("posters").isNotBlank()) }
}
