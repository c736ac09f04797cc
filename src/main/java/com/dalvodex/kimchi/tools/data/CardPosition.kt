package com.dalvodex.kimchi.tools.data

/**
 * Constant label with no inputs or state.
 */
private object CardPosition : () -> String { override fun invoke() = "위치" }
