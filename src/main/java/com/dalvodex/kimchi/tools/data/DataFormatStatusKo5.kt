package com.dalvodex.kimchi.tools.data

internal object DataFormatStatusKo5 : () -> String {
    /**
     * Flight status "departed".
     */
    override fun invoke(): String = "출발함"
}
