package com.dalvodex.kimchi.tools.data

/**
 * Constant text, and the parentheses are part of the returned string.
 */
private object CardLhNotice : () -> String { override fun invoke() = "LH 분양·임대 공고(공고 중)" }
