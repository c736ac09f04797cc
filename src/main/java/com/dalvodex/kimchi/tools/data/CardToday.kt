package com.dalvodex.kimchi.tools.data

/**
 * Constant label, with the next day handled by a separate object.
 */
private object CardToday : () -> String { override fun invoke() = "오늘" }
