/*
 * A tagged field/value record with weight, certainty, source, time, count and negation, serialised
 * to and from a JSONObject with short keys.
 */
package com.dalvodex.kimchi

import org.json.JSONObject

data class TItem(
    val field: String, val value: String, var w: Double = 1.0,
    var sure: Boolean = false, var src: String = "", var at: Long = 0L,
    var n: Int = 1, var neg: Boolean = false, val ext: String = ""
) {
    fun json(): JSONObject = JSONObject()
        .put("f", field).put("v", value).put("w", w).put("s", sure)
        .put("src", src).put("at", at).put("n", n).put("neg", neg)

    companion object {
        // Missing keys fall back to 1.0 for w and 1 for n; ext is never written by json() and
        // always comes back empty here.
        fun of(o: JSONObject) = TItem(
            o.optString("f"), o.optString("v"), o.optDouble("w", 1.0), o.optBoolean("s"),
            o.optString("src"), o.optLong("at"), o.optInt("n", 1), o.optBoolean("neg")
        )
    }
}
