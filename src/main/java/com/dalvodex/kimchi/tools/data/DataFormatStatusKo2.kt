package com.dalvodex.kimchi.tools.data

internal object DataFormatStatusKo2 : () -> String {
    /**
     * Flight status "check-in open".
     */
    override fun invoke(): String = "체크인 중"
}
