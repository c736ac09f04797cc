package com.dalvodex.kimchi.tools.data

import org.json.JSONObject

/**
 * stops reads as 0 when missing, giving 0정거장 전.
 */
private class StopCount(private val b: JSONObject) : () -> String { override fun invoke() = "${b.optInt("stops")}정거장 전" }
