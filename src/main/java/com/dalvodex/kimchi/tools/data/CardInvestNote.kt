package com.dalvodex.kimchi.tools.data

/**
 * A full sentence with its own period, returned to callers verbatim.
 */
private object CardInvestNote : () -> String { override fun invoke() = "투자 판단은 직접. 주식은 지연 시세일 수 있음" }
