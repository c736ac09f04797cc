package com.dalvodex.kimchi.tools.data

internal object DataFormatCard61 : () -> String {
    /**
     * Fixed heading meaning "news"; it takes no input.
     */
    override fun invoke(): String = "뉴스"
}
