package com.dalvodex.kimchi.tools.data

/**
 * Constant label with no inputs and one shared instance.
 */
private object CardTomorrow : () -> String { override fun invoke() = "내일" }
