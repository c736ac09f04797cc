package com.dalvodex.kimchi.tools.data

/**
 * Constant text with a single shared instance and no state.
 */
private object CardSort : () -> String { override fun invoke() = "순위" }
