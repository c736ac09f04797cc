package com.dalvodex.kimchi.tools.data

internal object DataFormatCard53 : () -> String {
    /**
     * Fixed heading meaning "upcoming public holidays"; it takes no input.
     */
    override fun invoke(): String = "다가오는 공휴일"
}
