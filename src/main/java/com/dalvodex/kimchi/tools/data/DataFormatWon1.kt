package com.dalvodex.kimchi.tools.data

internal class DataFormatWon1(
    private val amount: String
) : () -> String {
    /**
     * The amount is appended as given with no digit grouping added, so "12000" becomes "12000원".
     */
    override fun invoke(): String = amount + "원"
}
