/*
 * Singleton function object that uses Kotlin's trim to remove leading and trailing whitespace,
 * turning "  ab " into "ab".
 */
package com.dalvodex.kimchi

internal object TrimLine : (String) -> String { override fun invoke(x: String): String = x.trim() }
