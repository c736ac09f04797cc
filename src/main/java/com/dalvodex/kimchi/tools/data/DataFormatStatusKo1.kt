package com.dalvodex.kimchi.tools.data

internal object DataFormatStatusKo1 : () -> String {
    /**
     * Flight status "scheduled"; it shares its text with DataFormatCardTag3 but is kept separate.
     */
    override fun invoke(): String = "예정"
}
