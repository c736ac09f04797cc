package com.dalvodex.kimchi.tools.data

internal class DataFormatSideText81(
    private val item : String
) : () -> String {
    /**
     * The item is used as given, so "A5" becomes "게이트 A5".
     */
    override fun invoke(): String = "게이트 "+item
}
