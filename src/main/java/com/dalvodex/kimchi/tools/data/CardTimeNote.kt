package com.dalvodex.kimchi.tools.data

/**
 * Fixed note that carries no time value itself.
 */
private object CardTimeNote : () -> String { override fun invoke() = "시간은 한국 시각" }
