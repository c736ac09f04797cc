/*
 * Sorts schedule entries by "t" ascending, counting a missing "t" as 0.
 */
package com.dalvodex.kimchi

import org.json.JSONObject

class ScheduleEarliestFirst<T : Any?> : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(a.optLong("t"), b.optLong("t"))
}
