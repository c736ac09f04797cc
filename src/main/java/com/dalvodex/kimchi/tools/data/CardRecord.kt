package com.dalvodex.kimchi.tools.data

import org.json.JSONObject

/**
 * Keeps the JSON reference and reads it on every invoke call.
 */
private class CardRecord(private val r: JSONObject) : () -> String {
    /**
     * A missing or non-numeric pts, w, d or l key prints as 0.
     */
    override fun invoke() = "${r.optInt("pts")}점 · ${r.optInt("w")}승 ${r.optInt("d")}무 ${r.optInt("l")}패"
}
