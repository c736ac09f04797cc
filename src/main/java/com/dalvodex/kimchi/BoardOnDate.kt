/*
 * Keeps a board entry only when its date string exactly equals tomorrow.
 */
package com.dalvodex.kimchi

import org.json.JSONObject

// 내일 날짜의 보드 항목
private class BoardOnDate(private val tomorrow: String) : (JSONObject) -> Boolean {
    override fun invoke(it: JSONObject) = it.optString("date") == tomorrow
}
