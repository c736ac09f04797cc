package com.dalvodex.kimchi.tools.data

/**
 * Puts 출발 and a space before the given name, unchanged.
 */
private class CardDeparture(private val dn: String) : () -> String { override fun invoke() = "출발 $dn" }
