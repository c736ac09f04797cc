package com.dalvodex.kimchi.tools.data

internal object DataFormatStatusKo4 : () -> String {
    /**
     * Flight status "boarding closed".
     */
    override fun invoke(): String = "탑승 마감"
}
