package com.dalvodex.kimchi.tools.trash

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/** 쓰레기 배출 요일 계산 — Android 없는 순수 함수 */
object TrashPlan {
    // 1(월)..7(일)
    private val NAMES = "월화수목금토일"

    /** "월수금" → {1,3,5}. "매일"·"평일"도 읽는다 */
    fun days(s: String): Set<Int> {
        if (s.contains("매일")) return (1..7).toSet()
        // "평일 토" → {1..5} plus {6}.
        if (s.contains("평일")) return (1..5).toSet() + days(s.replace("평일", ""))
        // "요일" is removed first, so the '일' in "월요일" is not read as Sunday. Characters that are
        // not weekday names are ignored.
        return s.replace("요일", "").mapNotNull { NAMES.indexOf(it).takeIf { i -> i >= 0 }?.plus(1) }.toSet()
    }

    fun dayName(d: Int) = NAMES[d - 1] + "요일"

    /** 밤마다 알림 거는 시각의 요일 → 그 밤에 내놓을 품목(수거 전날 밤) */
    fun eveningsBefore(plan: Map<String, Set<Int>>): Map<Int, List<String>> = sortedMapOf<Int, MutableList<String>>().also { out ->
        plan.forEach { (item, days) -> days.forEach { d -> out.getOrPut(if (d == 1) 7 else d - 1) { mutableListOf() }.add(item) } }
    }

    /** today 에 본 그 요일의 날짜(이미 지났으면 다음 주) */
    fun nextDate(dow: Int, today: LocalDate): LocalDate =
        today.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(dow)))!!
}
