package com.dalvodex.kimchi.tools.data

internal object DataFormatStatusKo9 : () -> String {
    /**
     * Flight status "delayed"; it has no minute count, unlike DataFormatSideText41.
     */
    override fun invoke(): String = "지연"
}
