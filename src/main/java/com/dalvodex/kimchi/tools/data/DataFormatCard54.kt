package com.dalvodex.kimchi.tools.data

internal object DataFormatCard54 : () -> String {
    /**
     * Fixed heading meaning "Ministry of Foreign Affairs travel advisory"; it takes no input.
     */
    override fun invoke(): String = "외교부 여행경보"
}
