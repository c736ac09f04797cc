package com.dalvodex.kimchi.tools.data

import org.json.JSONObject

/**
 * Fields are read at invoke time, so later changes to r show up.
 */
private class CardLevel(private val r: JSONObject) : () -> String {
    /**
     * A missing level prints 0, and the string keys fall back to optString defaults.
     */
    override fun invoke() = "${r.optString("country")} ${r.optInt("level")}단계 ${r.optString("level_name")}"
}
