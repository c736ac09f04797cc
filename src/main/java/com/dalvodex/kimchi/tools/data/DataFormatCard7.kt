package com.dalvodex.kimchi.tools.data

internal object DataFormatCard7 : () -> String {
    /**
     * Fixed label meaning "ultrafine"; it reads as a pair with "미세먼지".
     */
    override fun invoke(): String = "초미세"
}
