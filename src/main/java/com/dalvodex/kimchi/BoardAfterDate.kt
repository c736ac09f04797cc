package com.dalvodex.kimchi

import org.json.JSONObject

// 내일보다 뒤 날짜의 보드 항목
private class BoardAfterDate(private val tomorrow: String) : (JSONObject) -> Boolean {
    /**
     * Dates are compared as strings, so order holds only for same-width, zero-padded dates.
     */
    override fun invoke(it: JSONObject) = it.optString("date") > tomorrow
}
