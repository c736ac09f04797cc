package com.dalvodex.kimchi.tools.data

/**
 * Constant label, a singleton since it holds no state.
 */
private object CardRace : () -> String { override fun invoke() = "경기" }
