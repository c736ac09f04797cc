package com.dalvodex.kimchi

/**
 * Yields the whole matched text, never a capture group's value.
 */
internal object MatchValue : (MatchResult) -> String { override fun invoke(x: MatchResult): String = x.value }
