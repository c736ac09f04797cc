package com.dalvodex.kimchi

/** (날짜, 시각들) 한 건 → "  · 날짜 표현: 시각들" 줄 */
internal object CallInstructionFull : (Pair<String, List<String>>) -> CharSequence {
    /**
     * Times keep list order, joined by a comma and space.
     */
    override fun invoke(it: Pair<String, List<String>>) =
        "  · ${Shop.dayWord(it.first)}: ${it.second.joinToString(", ")}"
}
