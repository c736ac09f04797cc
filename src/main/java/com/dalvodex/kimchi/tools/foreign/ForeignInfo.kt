/*
 * Provides fixed guidance texts for foreign residents, keyed by topic in insertion order, and date
 * calculations around a stay-permit expiry date. The date functions are pure and take today as a
 * parameter, so callers supply the clock. Reminders and the extension check share the same start
 * point, four months before expiry.
 */
package com.dalvodex.kimchi.tools.foreign

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** 외국인 주제(체류·비자, 등록, 건강보험, 도움 전화, 생활 정보) 정적 안내문과
 *  체류기한 만료일 기준 리마인더·남은 일수·연장 가능 여부 계산.
 */
object ForeignInfo {

    // 주제 키 → 안내문 본문
    val TOPICS: Map<String, String> = linkedMapOf(
        "stay" to """체류·비자(하이코리아 HiKorea https://www.hikorea.go.kr):
            - 체류기간 연장: 만료 4개월 전부터 만료일까지 하이코리아 전자민원 또는 관할 출입국·외국인관서 방문(방문은 하이코리아 '방문 예약' 필수). 만료일을 넘기면 범칙금.
            - 체류지(주소) 변경 신고: 이사한 날부터 15일 이내, 하이코리아·정부24·새 주소 주민센터.
            - 체류자격 변경·재입국·근무처 변경도 하이코리아. 수수료·서류는 체류자격마다 달라 하이코리아 '민원 안내'로 확인.
            - 상담: 외국인종합안내센터 1345(국번 없이, 해외에서는 +82-1345, 다국어).""",
        "arc" to """외국인등록(외국인등록증, Residence Card/ARC):
            - 90일 넘게 살면 입국일부터 90일 이내에 관할 출입국·외국인관서에 등록(하이코리아에서 방문 예약).
            - 보통 여권·사진·신청서·수수료·체류지 증명(임대차 계약서 등)·체류자격별 서류. 정확한 목록은 하이코리아 '민원 안내'.
            - 등록증 재발급·정보 변경도 같은 곳.""",
        "health" to """건강보험(국민건강보험공단 NHIS https://www.nhis.or.kr, 외국어 상담 1577-1000):
            - 직장 다니면 직장가입자. 아니면 6개월 이상 체류하면 지역가입자로 자동 가입(유학·결혼이민은 입국·등록 때부터 가능), 매달 보험료 고지.
            - 보험료 안내·납부·자격 확인서는 NHIS 누리집·'The건강보험' 앱. 체납하면 병원비 혜택·체류 연장에 불이익이 있을 수 있음.
            - 병원 진료는 외국인등록증·여권 제시.""",
        "help" to """도움 전화(모두 국번 없이):
            - 1345 외국인종합안내센터: 체류·비자·생활 상담, 다국어.
            - 1577-1366 다누리콜센터: 다문화가족·결혼이민자, 여러 언어, 24시간.
            - 1330 관광통역안내: 관광·통역.
            - 112 경찰, 119 소방·구급: 외국어 통역 연결 가능(전화해서 언어를 말하면 됨).
            - 1577-0071 외국인력상담센터(고용허가제 EPS 노동자 상담).
            - 1577-1000 국민건강보험공단(외국어 상담 연결).""",
        "life" to """생활 정보:
            - 다국어 생활 안내: 하이코리아 '생활 정보', 다누리 포털 https://www.liveinkorea.kr (여러 언어).
            - 은행 계좌·휴대폰 개통은 보통 외국인등록증 필요.
            - 한국 사이트·앱(쿠팡·정부24·병원 예약 등)이 어려우면 김치가 화면을 대신 읽고 그 언어로 설명한다(browser_open → browser_read).
            - 한국어 문자·공지·고지서는 김치가 번역 요약, 가게·병원에 보낼 한국어 문자는 김치가 써서 카드로(보내기는 사람이)."""
    )

    /** 체류기한 만료일 기준 리마인더 날짜(오늘 포함, 오늘 이후만). */
    fun reminders(expiry: LocalDate, today: LocalDate): List<Pair<LocalDate, String>> =
        listOf(
            expiry.minusMonths(4) to "open",     // 연장 신청 가능 시작
            expiry.minusDays(30) to "d30",
            expiry.minusDays(7) to "d7"
        ).filter { it.first.isAfter(today) || it.first == today }

    /**
     * Counts whole calendar days from today to expiry: an expiry five days ahead gives 5, the
     * expiry day itself gives 0, and the day after gives -1, so a negative value means it has
     * passed.
     */
    fun daysLeft(expiry: LocalDate, today: LocalDate): Long =
        ChronoUnit.DAYS.between(today, expiry)

    /**
     * True across the inclusive window from four months before expiry through the expiry day,
     * matching the "open" reminder. minusMonths clamps to the month's end, so an expiry of June 30
     * opens on the last day of February.
     */
    fun canExtend(expiry: LocalDate, today: LocalDate): Boolean =
        today >= expiry.minusMonths(4) && today <= expiry
}
