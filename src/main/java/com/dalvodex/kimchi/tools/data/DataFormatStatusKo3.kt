package com.dalvodex.kimchi.tools.data

internal object DataFormatStatusKo3 : () -> String {
    /**
     * Flight status "boarding".
     */
    override fun invoke(): String = "탑승 중"
}
