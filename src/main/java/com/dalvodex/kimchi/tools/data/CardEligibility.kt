package com.dalvodex.kimchi.tools.data

/**
 * Fixed notice text, returned unchanged on every call.
 */
private object CardEligibility : () -> String { override fun invoke() = "자격은 정부24 상세에서 확인, 신청은 직접" }
