package com.dalvodex.kimchi.tools.data

internal class DataFormatSideText101(
    private val item : String
) : () -> String {
    /**
     * The item is used as given, so "12" becomes "수하물 12".
     */
    override fun invoke(): String = "수하물 "+item
}
