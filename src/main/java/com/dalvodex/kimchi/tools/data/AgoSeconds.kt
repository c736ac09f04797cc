package com.dalvodex.kimchi.tools.data

/**
 * sec is printed unchanged, including zero or negative values.
 */
private class AgoSeconds(private val sec: Long) : () -> String { override fun invoke() = "${sec}초 전" }
