package com.dalvodex.kimchi.tools.data

/**
 * The degree sign is appended here, so feels should carry no unit.
 */
private class CardFeels(private val feels: String) : () -> String { override fun invoke() = "체감 $feels°" }
