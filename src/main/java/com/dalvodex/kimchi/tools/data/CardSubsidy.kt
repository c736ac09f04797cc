package com.dalvodex.kimchi.tools.data

/**
 * Constant heading, a singleton object with no state.
 */
private object CardSubsidy : () -> String { override fun invoke() = "받을 수 있는 정부 혜택" }
