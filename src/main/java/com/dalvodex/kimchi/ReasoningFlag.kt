package com.dalvodex.kimchi

/** 추론 on/off 플래그. */
object ReasoningFlag { @Volatile var on = true }
