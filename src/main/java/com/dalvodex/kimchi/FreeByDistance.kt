package com.dalvodex.kimchi

// 빈 시간을 요청 시각과 가까운 순으로 정렬
private class FreeByDistance(private val want: Int) : Comparator<String> {
    /**
     * Unparsable times count as minute 0, and slots equally far before or after want tie.
     */
    override fun compare(o1: String, o2: String) =
        (kotlin.math.abs((Shop.mins(o1) ?: 0) - want)).compareTo(kotlin.math.abs((Shop.mins(o2) ?: 0) - want))
}
