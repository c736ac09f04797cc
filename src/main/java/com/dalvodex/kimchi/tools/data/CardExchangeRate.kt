package com.dalvodex.kimchi.tools.data

/**
 * Fixed heading, a singleton object since there is nothing to hold.
 */
private object CardExchangeRate : () -> String { override fun invoke() = "환율" }
