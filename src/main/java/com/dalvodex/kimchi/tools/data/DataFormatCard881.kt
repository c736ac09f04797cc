package com.dalvodex.kimchi.tools.data

internal class DataFormatCard881(
    private val item : String
) : () -> String {
    /**
     * The prefix ends with a space, so "9,900원" becomes "90일 최저 9,900원".
     */
    override fun invoke(): String = "90일 최저 "+item
}
