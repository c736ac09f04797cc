package com.dalvodex.kimchi.tools.data

internal class DataFormatSideText41(
    private val item : Int
) : () -> String {
    /**
     * The sign is kept, so 15 gives "15분 지연" and -5 gives "-5분 지연".
     */
    override fun invoke(): String = item.toString()+"분 지연"
}
