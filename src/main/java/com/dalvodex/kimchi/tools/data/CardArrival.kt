package com.dalvodex.kimchi.tools.data

/**
 * Same shape as the departure label, with 도착 in front.
 */
private class CardArrival(private val an: String) : () -> String { override fun invoke() = "도착 $an" }
