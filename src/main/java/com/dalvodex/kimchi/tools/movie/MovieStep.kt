/*
 * Labels page text as a booking step. Blocking is tested first, then payment, then seat, so text
 * matching several patterns gets the earliest label.
 */
package com.dalvodex.kimchi.tools.movie

/** 페이지 글로 예매 단계를 가린다 — 차단(보안문자 등)을 가장 먼저 본다. */
object MovieStep {
    private val PAY = Regex("결제하기|결제 수단|결제수단|최종 결제|총 결제|결제 금액|결제금액|간편결제|신용카드|카카오페이|네이버페이|토스페이")
    private val SEAT = Regex("좌석 선택|좌석선택|SCREEN|스크린")
    /**
     * Only this pattern ignores case, so "CAPTCHA" also matches.
     */
    private val BLOCK = Regex("자동입력 방지|보안문자|캡차|captcha|로봇이 아닙니다|비정상적인 접근|매크로", RegexOption.IGNORE_CASE)
    val NEVER = Regex("결제|동의|약관|포인트|쿠폰|관람권|할인|구매")

    fun step(text: String): String = when {
        BLOCK.containsMatchIn(text) -> "blocked"
        PAY.containsMatchIn(text) -> "payment"
        SEAT.containsMatchIn(text) -> "seat"
        else -> "other"
    }
}
