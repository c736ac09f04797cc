package com.dalvodex.kimchi.tools.data

/**
 * Constant text with no state, so one object serves every caller.
 */
private object CardCaution : () -> String { override fun invoke() = "주의" }
