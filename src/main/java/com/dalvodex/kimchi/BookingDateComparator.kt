package com.dalvodex.kimchi

import org.json.JSONObject

/** 예약 정렬 비교자 — 날짜+시간 옛것이 위로(오름차순). */
internal class BookingDateComparator<T> : Comparator<JSONObject> {
    /**
     * This is plain string order, correct only for zero-padded fixed-width values, e.g. "09:30"
     * before "14:00".
     */
    override fun compare(a: JSONObject, b: JSONObject) =
        compareValues(a.optString("date") + a.optString("time"), b.optString("date") + b.optString("time"))
}
