package com.dalvodex.kimchi

// 분 단위 시각을 step 만큼 증가
private class FreeStep(private val step: Int) : (Int) -> Int {
    /**
     * A zero or negative step never advances the minute value.
     */
    override fun invoke(it: Int) = it + step
}
