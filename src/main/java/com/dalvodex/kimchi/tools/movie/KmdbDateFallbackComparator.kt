/*
 * Breaks ties left by the previous comparator, putting JSON movie entries with the later KMDB date
 * first and using prodYear when the date is empty.
 */
package com.dalvodex.kimchi.tools.movie

import org.json.JSONObject
import java.util.Comparator
import kotlin.comparisons.compareValues

/** KMDB 날짜(없으면 prodYear) 최신순. 이전 단계 compare 가 0(동률)일 때만 개입. */
internal class KmdbDateFallbackComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    @Suppress("UNCHECKED_CAST") override fun compare(a: T, b: T): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        // b's value becomes the left operand, so the order is descending. Strings compare
        // lexicographically, and an entry with neither date nor prodYear sorts last.
        val da2 = MovieParse.kmdbDate(b as JSONObject).ifEmpty { b.optString("prodYear") }
        val db2 = MovieParse.kmdbDate(a as JSONObject).ifEmpty { a.optString("prodYear") }
        return compareValues(da2, db2)
    }
}
