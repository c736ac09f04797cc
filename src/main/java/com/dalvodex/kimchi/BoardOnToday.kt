/*
 * Selects board entries whose date field string-equals the given today value.
 */
package com.dalvodex.kimchi

import org.json.JSONObject

// 오늘 날짜의 보드 항목
private class BoardOnToday(private val today: String) : (JSONObject) -> Boolean {
    override fun invoke(it: JSONObject) = it.optString("date") == today
}
