package com.dalvodex.kimchi.tools.ledger

import org.json.JSONObject
import kotlin.math.roundToInt

/** 장부 검색·합계. */
object Ledger {
    /** 공백으로 나눈 토큰이 모두(AND) 어느 필드에든 들어 있어야 매칭. 빈 질의는 전부 통과. */
    fun matches(e: JSONObject, q: String): Boolean {
        if (q.isBlank()) return true
        // Matching is plain substring, so "2026-03" finds every record dated in that month.
        return q.split(Regex("\\s+")).all { kw ->
            listOf("person", "kind", "note", "date").any { f -> e.optString(f).contains(kw) }
        }
    }

    /** 낸 돈·받은 돈 합계와 건수 한 줄 — "받음"이 아닌 기록은 모두 낸 돈으로 센다. */
    fun summary(list: List<JSONObject>): String {
        val paid = list.filter { it.optString("dir") != "받음" }.sumOf { it.optInt("amount") }
        val received = list.filter { it.optString("dir") == "받음" }.sumOf { it.optInt("amount") }
        return "낸 돈 합계 %,d원 · 받은 돈 합계 %,d원 · %s건".format(paid, received, list.size)
    }

    /** 금액 입력을 원 단위 정수로 — "30만", "300,000", "30" → 300000/300000/30. */
    fun amount(s: String): Int {
        val t = s.replace(",", "").replace(" ", "")
        Regex("""(\d+(?:\.\d+)?)만""").find(t)?.let {
            // "2.5만" gives 25000; with "3만5천" only 3만 counts.
            return (it.groupValues[1].toDouble() * 10_000).roundToInt()
        }
        // A digit run too large for Int gives 0.
        return Regex("""\d+""").find(t)?.value?.toIntOrNull() ?: 0
    }
}
