package com.dalvodex.kimchi.tools.data

internal object DataFormatStatusKo8 : () -> String {
    /**
     * Flight status "arrived".
     */
    override fun invoke(): String = "도착함"
}
