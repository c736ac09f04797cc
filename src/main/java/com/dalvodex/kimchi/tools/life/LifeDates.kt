package com.dalvodex.kimchi.tools.life

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** 자연어/날짜 파싱. today를 주입받아 상대일(내일/어제 등)을 판정. */
object LifeDates {
    val YMD: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    /**
     * 절대날짜: 2026-06-22 / 2026.6.22 / 6.22 / 6-22 / 2026년 6월 22일
     * 상대일: 내일 / 모레 / 어제 / 오늘
     * 실패 시 null.
     */
    fun parse(s: String, today: LocalDate = LocalDate.now()): LocalDate? {
        val t = s.trim()
        if (t.isEmpty()) return null
        when (t) {
            "내일" -> return today.plusDays(1)
            "모레" -> return today.plusDays(2)
            "어제" -> return today.minusDays(1)
            "오늘" -> return today
        }
        // YYYY-MM-DD / YYYY.M.D / 2026년 6월 22일
        Regex("""(\d{4})[-./년\s]*(\d{1,2})[-./월\s]*(\d{1,2})""").find(t)?.let { m ->
            return try {
                // Full dates are tried before the short M.D form. An impossible date such as
                // 2026-13-40 throws and returns null without trying the short form.
                LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
            } catch (_: Throwable) { null }
        }
        // M.D / M-D / M/D / M월 D일  → 가장 가까운 미래(과거 60일 이내면 그대로, 아니면 내년)
        Regex("""(\d{1,2})[-./월\s]+(\d{1,2})""").find(t)?.let { m ->
            return try {
                val c = LocalDate.of(today.year, m.groupValues[1].toInt(), m.groupValues[2].toInt())
                // A month/day with no year picks the nearest future date. If today is 2026-06-22,
                // "3.1" gives 2027-03-01 because it is more than 60 days past, while "5.1" stays
                // 2026-05-01.
                if (c.isBefore(today.minusDays(60))) c.plusYears(1) else c
            } catch (_: Throwable) { null }
        }
        return null
    }
}
