package com.dalvodex.kimchi.tools.data

/**
 * Takes no elapsed value, so this text never carries a number.
 */
private object AgoJustNow : () -> String { override fun invoke() = "방금 조회" }
