package com.dalvodex.kimchi.tools.data

/**
 * Truncates to whole hours: 7199 seconds gives 1시간, not 2.
 */
private class AgoHours(private val sec: Long) : () -> String { override fun invoke() = "${sec / 3600}시간 전" }
