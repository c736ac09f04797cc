package com.dalvodex.kimchi.tools.data

/**
 * c is placed before 날씨 without trimming or checks.
 */
private class WeatherTitle(private val c: String) : () -> String { override fun invoke() = "$c 날씨" }
