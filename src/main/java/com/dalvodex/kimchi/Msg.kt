/*
 * Immutable chat message record holding role, text, attached JSON actions and timing values.
 */
package com.dalvodex.kimchi

import org.json.JSONArray

/**
 * ts defaults to the moment of construction in milliseconds, while requestTime stays 0 unless set.
 */
data class Msg(
    val role: String,
    val text: String,
    val actions: JSONArray = JSONArray(),
    val ts: Long = System.currentTimeMillis(),
    val steps: String = "",
    val replay: String = "",
    val requestTime: Long = 0)             // 요청 시각(ms, 0=미설정)
