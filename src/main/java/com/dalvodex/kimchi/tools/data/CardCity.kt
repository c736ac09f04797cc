package com.dalvodex.kimchi.tools.data

/**
 * city is inserted as given, followed by a space and 지금.
 */
private class CardCity(private val city: String) : () -> String { override fun invoke() = "$city 지금" }
