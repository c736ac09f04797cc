package com.dalvodex.kimchi.tools.data

/**
 * Integer division truncates: 119 seconds shows 1분, and 59 seconds shows 0분.
 */
private class AgoMinutes(private val sec: Long) : () -> String { override fun invoke() = "${sec / 60}분 전" }
