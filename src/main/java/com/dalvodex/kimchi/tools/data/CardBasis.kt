package com.dalvodex.kimchi.tools.data

/**
 * Fixed note, and the middle dot and comma are part of the string.
 */
private object CardBasis : () -> String { override fun invoke() = "편도·1명 기준, 예약할 때 다시 확인" }
