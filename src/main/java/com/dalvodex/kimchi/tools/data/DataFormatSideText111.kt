package com.dalvodex.kimchi.tools.data

internal object DataFormatSideText111 : () -> String {
    /**
     * Fallback text meaning "no information"; it takes no input.
     */
    override fun invoke(): String = "정보 없음"
}
