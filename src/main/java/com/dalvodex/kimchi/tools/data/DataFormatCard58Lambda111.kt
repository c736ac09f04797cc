package com.dalvodex.kimchi.tools.data

internal class DataFormatCard58Lambda111(
    private val text : String
) : () -> String {
    /**
     * The suffix starts with a space, so "P1" becomes "P1 주차 남은 자리".
     */
    override fun invoke(): String = text+" 주차 남은 자리"
}
