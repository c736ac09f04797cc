/*
 * Builds a fixed prompt from the given topic list, whose template mentions a show_links card.
 */
package com.dalvodex.kimchi

object MyFeedsSummaryPrompt : (List<String>) -> String {
    override fun invoke(l: List<String>): String {
        val str = "\ub0b4 \uad00\uc2ec \ub274\uc2a4\ub9cc"
        val str2 = "\ub123\uc9c0 \ub9c8."
        // The list is joined with ", ", so ["a", "b"] is inserted as "a, b", and an empty list
        // inserts nothing.
        return "$str \uc9c0\uae08 \uc694\uc57d\ud574 \uc918.\n- \uc8fc\uc81c: ${l.joinToString(", ")}\n- \uc8fc\uc81c\ub9c8\ub2e4 \uc9c0\uae08 \uac00\uc7a5 \uc911\uc694\ud55c \uae30\uc0ac 2\uac1c\uc529\ub9cc \ucc3e\uc544\uc11c, \uc81c\ubaa9\uacfc \ud55c \uc904 \uc694\uc57d\uc73c\ub85c show_links \uce74\ub4dc \ud558\ub098\uc5d0 \ub2f4\uc544 \uc918. \uad00\uc2ec \uc8fc\uc81c\uac00 \uc544\ub2cc \uae30\uc0ac\ub294 $str2 \ub9d0\uc740 \ud55c \uc904\ub9cc."
    }
}
