package com.dalvodex.kimchi.tools.data

/**
 * Constant text with no inputs, the same string on every call.
 */
private object CardMinimumWage : () -> String { override fun invoke() = "항공권 최저가" }
