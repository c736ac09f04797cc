package com.dalvodex.kimchi.tools.data

/**
 * Truncates to whole days: 172799 seconds, just under two days, gives 1일.
 */
private class AgoDays(private val sec: Long) : () -> String { override fun invoke() = "${sec / 86400}일 전" }
