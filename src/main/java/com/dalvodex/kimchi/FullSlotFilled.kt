/*
 * Flags slots on a day that Shop.why reports as booked out.
 */
package com.dalvodex.kimchi

import org.json.JSONObject

private class FullSlotFilled(
    private val p: JSONObject,
    private val all: List<JSONObject>,
    private val day: String,
    private val today: String,
    private val nowMin: Int
) : (String) -> Boolean {
    /**
     * Any other blocking reason, or no reason at all, gives false.
     */
    override fun invoke(it: String) =
        Shop.why(p, all, day, it, "", 1, today, nowMin) == "예약이 찼음"
}
