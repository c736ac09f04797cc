package com.dalvodex.kimchi

// 긴 문자열이 먼저 오도록 길이 내림차순 정렬
private object GuessLongerFirst : Comparator<String> {
    /**
     * Equal lengths compare as 0, so their order is left to the sort.
     */
    override fun compare(o1: String, o2: String) = o2.length.compareTo(o1.length)
}
