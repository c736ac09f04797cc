package com.dalvodex.kimchi

/** 보드 한 줄 → "첫째\n둘째" (둘째가 비면 "예약 없음" 문구) */
private object BoardLine : (Pair<String, String>) -> CharSequence {
    /**
     * A second part that is only whitespace also gets the placeholder.
     */
    override fun invoke(it: Pair<String, String>) =
        "${it.first}\n${it.second.ifBlank { "· 예약 없음" }}"
}
