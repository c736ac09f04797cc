package com.dalvodex.kimchi.tools.data

internal object DataFormatCard57 : () -> String {
    /**
     * Fixed source line; it states that waiting times are estimates, so keep that wording.
     */
    override fun invoke(): String = "출처 인천국제공항공사 · 대기 시간은 추정"
}
