package com.dalvodex.kimchi.tools.data

/**
 * The property named it is a plain value, and no lambda is in scope.
 */
private class SideLabel(private val it: String) : () -> String { override fun invoke() = "$it 방면" }
