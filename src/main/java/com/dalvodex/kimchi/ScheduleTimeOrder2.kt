package com.dalvodex.kimchi

import org.json.JSONObject

class ScheduleTimeOrder2<T : Any?> : Comparator<JSONObject> {
    /**
     * Orders exactly like ScheduleEarliestFirst: by "t" ascending, with a missing "t" read as 0.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(a.optLong("t"), b.optLong("t"))
}
