/*
 * Singleton predicate that is true for any string with at least one character, so whitespace-only
 * strings also pass.
 */
package com.dalvodex.kimchi

internal object HasContent : (String) -> Boolean { override fun invoke(x: String): Boolean = x.isNotEmpty() }
