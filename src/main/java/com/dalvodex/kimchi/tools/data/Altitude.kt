package com.dalvodex.kimchi.tools.data

import org.json.JSONObject

/**
 * Keeps r and formats both fields each time invoke runs.
 */
private class Altitude(private val r: JSONObject) : () -> String {
    /**
     * An absent alt_m reaches DataFormat.n as NaN, and speed_kmh prints as an integer, 0 if
     * absent.
     */
    override fun invoke() = "비행 중 · 고도 ${DataFormat.n(r.optDouble("alt_m"))}m · ${r.optInt("speed_kmh")}km/h"
}
