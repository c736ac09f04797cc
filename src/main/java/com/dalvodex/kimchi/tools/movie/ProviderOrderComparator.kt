/*
 * Orders JSON entries by the position of their type in the order list, so earlier-listed providers
 * come first.
 */
package com.dalvodex.kimchi.tools.movie

import org.json.JSONObject
import java.util.Comparator
import kotlin.comparisons.compareValues

/** type 이 order 목록에 있는 순서대로 정렬, 목록에 없으면 순위 9. */
internal class ProviderOrderComparator<T>(private val order: List<String>) : Comparator<T> {
    @Suppress("UNCHECKED_CAST") override fun compare(a: T, b: T): Int {
        val ta = (a as JSONObject).optString("type"); val tb = (b as JSONObject).optString("type")
        // An unlisted type ranks 9. With order [a, b], type c ranks 9 and sorts after b (1). A
        // list longer than nine would tie with index 9.
        val ia = order.indexOf(ta).let { if (it < 0) 9 else it }
        val ib = order.indexOf(tb).let { if (it < 0) 9 else it }
        return compareValues(ia, ib)
    }
}
