package com.dalvodex.kimchi.tools.data

internal object DataFormatCard6 : () -> String {
    /**
     * Fixed label meaning "fine dust"; it reads as a pair with "초미세".
     */
    override fun invoke(): String = "미세먼지"
}
