package com.dalvodex.kimchi.tools.data

internal object DataFormatCard60 : () -> String {
    /**
     * Fixed source line; it states that shown times are local times.
     */
    override fun invoke(): String = "Data by AeroDataBox · 시각은 현지 시각"
}
