package com.dalvodex.kimchi

/** 시각 → 읽어주기용 시간 표현 */
private object DecideTimeWord : (String) -> CharSequence {
    /**
     * All time-format handling is delegated to Shop.timeWord.
     */
    override fun invoke(it: String) = Shop.timeWord(it)
}
