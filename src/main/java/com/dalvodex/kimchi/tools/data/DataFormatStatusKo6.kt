package com.dalvodex.kimchi.tools.data

internal object DataFormatStatusKo6 : () -> String {
    /**
     * Flight status "in flight".
     */
    override fun invoke(): String = "비행 중"
}
