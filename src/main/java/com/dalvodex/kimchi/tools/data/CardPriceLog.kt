package com.dalvodex.kimchi.tools.data

/**
 * Constant heading with no parameters, the same string each time.
 */
private object CardPriceLog : () -> String { override fun invoke() = "가격 기록" }
