package com.dalvodex.kimchi

/** 통화 한 턴 → "가게 AI:/손님: 발화" 줄 (true=가게 AI, false=손님) */
private object CallTextLine : (Pair<Boolean, String>) -> CharSequence {
    /**
     * The utterance is appended unchanged, so embedded newlines split the line.
     */
    override fun invoke(it: Pair<Boolean, String>) =
        "${if (it.first) "가게 AI: " else "손님: "}${it.second}"
}
