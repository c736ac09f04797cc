package com.dalvodex.kimchi.tools.data

/**
 * Constant text with no state, so it is shared as one object.
 */
private object CardCancelAgency : () -> String { override fun invoke() = "축제·행사" }
