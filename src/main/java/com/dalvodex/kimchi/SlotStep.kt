package com.dalvodex.kimchi

/** 슬롯 사다리 한 칸 전진 — 다음 슬롯 = 현재 + step. */
internal class SlotStep(private val step: Int) : (Int) -> Int {
    /**
     * A step of 30 turns 600 into 630, and a zero step never advances.
     */
    override fun invoke(v: Int) = v + step
}
