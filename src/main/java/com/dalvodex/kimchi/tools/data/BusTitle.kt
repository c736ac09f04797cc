package com.dalvodex.kimchi.tools.data

/**
 * b is inserted verbatim before the fixed 버스 도착 suffix.
 */
private class BusTitle(private val b: String) : () -> String { override fun invoke() = "$b 버스 도착" }
