package com.dalvodex.kimchi.tools.data

internal object DataFormatCard59 : () -> String {
    /**
     * Fixed heading meaning "flight information"; it takes no input.
     */
    override fun invoke(): String = "운항 정보"
}
