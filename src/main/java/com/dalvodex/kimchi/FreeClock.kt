package com.dalvodex.kimchi

/** 분 단위 시각 → 표시용 시각 문자열 */
private object FreeClock : (Int) -> String {
    /**
     * Formatting lives in Shop.hm; this only passes minutes through.
     */
    override fun invoke(it: Int) = Shop.hm(it)
}
