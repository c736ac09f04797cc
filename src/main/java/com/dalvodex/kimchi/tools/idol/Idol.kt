package com.dalvodex.kimchi.tools.idol

/**
 * Only ko and en must be given; the other fields default to empty or false.
 */
data class Idol(
    val ko: String,                 // 한글 공식명 — 뉴스 검색어
    val en: String,                 // 영문명 — 음악 검색어
    val alias: List<String> = emptyList(),
    val members: List<Member> = emptyList(),
    val debut: String = "",
    val solo: Boolean = false
) {
    /** 뉴스 검색어: 한글명. */
    val newsQuery: String get() = ko

    /** 음악 검색어: 영문명. */
    val musicQuery: String get() = en
}
