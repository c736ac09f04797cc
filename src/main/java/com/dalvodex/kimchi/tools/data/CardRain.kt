package com.dalvodex.kimchi.tools.data

/**
 * The percent sign is added here, so rain should arrive without one.
 */
private class CardRain(private val rain: Int) : () -> String { override fun invoke() = "비 $rain%" }
