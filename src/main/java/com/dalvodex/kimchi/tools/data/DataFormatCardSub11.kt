package com.dalvodex.kimchi.tools.data

internal class DataFormatCardSub11(
    private val item : String
) : () -> String {
    /**
     * The suffix starts with a space, so "2시간 전" becomes "2시간 전 수집".
     */
    override fun invoke(): String = item+" 수집"
}
