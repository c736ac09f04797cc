package com.dalvodex.kimchi.tools.data

internal object DataFormatCardTag3 : () -> String {
    /**
     * Has the same text as DataFormatStatusKo1, but the two are separate, so editing one leaves
     * the other unchanged.
     */
    override fun invoke(): String = "예정"
}
