package com.dalvodex.kimchi.tools.data

internal object DataFormatStatusKo10 : () -> String {
    /**
     * Flight status "cancelled".
     */
    override fun invoke(): String = "결항"
}
