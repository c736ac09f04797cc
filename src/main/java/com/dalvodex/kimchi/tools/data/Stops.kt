package com.dalvodex.kimchi.tools.data

import org.json.JSONObject

/**
 * Reads stops from r at each call, not at construction.
 */
private class Stops(private val r: JSONObject) : () -> String {
    /**
     * A missing stops key shows as 경유 0.
     */
    override fun invoke() = "경유 ${r.optInt("stops")}"
}
