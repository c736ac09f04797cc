package com.dalvodex.kimchi.tools.train

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * 기차표 예매 오픈 알림.
 *
 * 핵심 = 결제·예매는 절대 안 한다. 사용자가 직접 한다.
 * 할 수 있는 것 = 언제 열리는지 계산 → 열 때 알림 → 클릭하면 예매 화면이 열리는
 * 링크 카드를 만들어 둔다.
 *
 * 오픈 규칙:
 *  - 평소 기차표: 승차일 **한 달 전 07시**.
 *  - 명절(설·추석) 예매: 오픈일·시각이 따로 공지됨 → 공지된 시각을 직접 받는다.
 */
object TrainOpen {
    /**
     * Both link constants repeat the literals inside url(), so a change to one must be copied to
     * the other.
     */
    const val KORAIL = "https://www.korail.com/ticket/search/general"
    const val SRT = "https://etk.srail.kr/main.do"

    val FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /** 예매 화면 링크(웹). */
    fun url(line: String): String = if (line.lowercase() == "srt")
        "https://etk.srail.kr/main.do" else "https://www.korail.com/ticket/search/general"

    fun lineName(line: String): String = if (line.lowercase() == "srt") "SRT" else "코레일(KTX)"

    /** 정기편 예상 오픈 시각 = 승차일 한 달 전 07시 */
    fun regularOpen(travel: LocalDate): LocalDateTime = travel.minusMonths(1).atTime(7, 0)

    /**
     * 사전 알림 시각 = 열기 [before]분 전. 이미 열렸으면 null.
     * 사전 알림 시각은 지났지만 아직 안 열렸으면 1분 뒤로 잡는다.
     */
    fun alertAt(open: LocalDateTime, now: LocalDateTime, before: Long = 10): LocalDateTime? {
        val pre = open.minusMinutes(before)
        // When now equals open, neither isAfter holds, so the result is null.
        return when {
            pre.isAfter(now) -> pre
            // Example: open at 07:00, now 06:55, before 10 gives pre 06:50, which has passed, so
            // the alert is set for 06:56.
            open.isAfter(now) -> now.plusMinutes(1)   // 사전 알림 시각 놓침 → 곧 울리게
            else -> null                              // 이미 열림
        }
    }

    /** "yyyy-MM-dd HH:mm" 형식을 읽는다. 실패하면 null. */
    fun parseTime(s: String): LocalDateTime? = try {
        // FMT needs two-digit zero-padded fields. A blank string, as from a missing open_at, also
        // ends in null.
        LocalDateTime.parse(s.trim(), FMT)
    } catch (e: Throwable) {
        null
    }
}
