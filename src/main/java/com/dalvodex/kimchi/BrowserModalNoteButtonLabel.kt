package com.dalvodex.kimchi

import org.json.JSONArray

// 버튼 이름 — 배열의 i 번째 문자열.
    internal class BrowserModalNoteButtonLabel(private val b: JSONArray) : (Int) -> CharSequence {
    /**
     * optString returns "" for a missing index, so an out-of-range i never throws.
     */
    override fun invoke(i: Int): CharSequence = b.optString(i)
}
