package com.dalvodex.kimchi.tools.data

internal object DataFormatCard56 : () -> String {
    /**
     * Fixed heading meaning "Incheon Airport departure hall congestion"; it takes no input.
     */
    override fun invoke(): String = "인천공항 출국장 혼잡"
}
