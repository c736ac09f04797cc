package com.dalvodex.kimchi.tools.data

import org.json.JSONObject

/**
 * Whole minutes from min, and an absent key reads as 0분.
 */
private class StopMinutes(private val b: JSONObject) : () -> String { override fun invoke() = "${b.optInt("min")}분" }
