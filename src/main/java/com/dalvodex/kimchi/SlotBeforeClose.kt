package com.dalvodex.kimchi

/** 마감 이전 슬롯인지 — 슬롯 사다리를 마감에서 끊는 술어. */
internal class SlotBeforeClose(private val close: Int) : (Int) -> Boolean {
    /**
     * The comparison is strict, so a slot starting exactly at close is dropped; with close 1320,
     * 1320 is excluded.
     */
    override fun invoke(m: Int) = m < close
}
