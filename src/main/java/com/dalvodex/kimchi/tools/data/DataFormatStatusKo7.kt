package com.dalvodex.kimchi.tools.data

internal object DataFormatStatusKo7 : () -> String {
    /**
     * Flight status "preparing to land".
     */
    override fun invoke(): String = "착륙 준비"
}
