package com.dalvodex.kimchi.tools.data

internal object DataFormatStatusKo11 : () -> String {
    /**
     * Flight status "diverted".
     */
    override fun invoke(): String = "회항"
}
