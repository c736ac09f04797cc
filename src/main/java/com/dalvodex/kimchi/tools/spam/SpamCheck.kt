/*
 * Estimates whether a phone number is spam from public web page text. format turns raw input into
 * a hyphenated display number. analyze searches whitespace-collapsed page text for that form or
 * its bare digits, takes ±200-character windows around each hit, then reads a report count,
 * keyword kinds from KINDS and an official-centre phrase, and picks a verdict. Result.line renders
 * one summary line, and searchUrl builds a Naver mobile search query for the number plus "스팸".
 */
package com.dalvodex.kimchi.tools.spam

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * 전화번호 스팸 조회 — 공개 웹 페이지 텍스트 기반 추정.
 */
object SpamCheck {

    // 스팸 유형 사전 (키: 표시명, 값: 검색어 목록)
    val KINDS = linkedMapOf(
        "보이스피싱" to listOf("보이스피싱", "피싱", "사기", "스미싱", "사칭"),
        "대출 광고" to listOf("대출", "저금리", "햇살론", "대환"),
        "보험 권유" to listOf("보험"),
        "텔레마케팅" to listOf("텔레마케팅", "판촉", "영업", "가입 권유", "통신사 변경", "인터넷 가입", "휴대폰 개통"),
        "주식·리딩방" to listOf("리딩방", "주식", "코인", "투자"),
        "도박·불법" to listOf("도박", "카지노", "토토", "불법"),
        "광고" to listOf("광고", "홍보", "분양"),
        "여론조사" to listOf("여론조사", "설문"),
        "택배·배송" to listOf("택배", "배송"),
    )

    data class Result(
        val number: String,
        val reports: Int,
        val kinds: List<String>,
        val official: String,
        val verdict: String,
    ) {
        fun line(): String {
            // Example: number 010-1234-5678, verdict 참고, kinds [광고], reports 2 gives
            // "010-1234-5678 · 참고 · 광고 신고 2건".
            val ks = if (kinds.isNotEmpty()) " · " + kinds.joinToString("·") else ""
            return number + " · " + verdict + ks +
                (if (reports > 0) " 신고 ${reports}건" else "") +
                (if (official.isNotEmpty()) " · $official" else "")
        }
    }

    // 지역번호 / 대표번호 / +82 국제형식 -> 표시용 하이픈 번호
    fun format(raw: String): String {
        var s = raw.filter { it.isDigit() }
        // An international form such as 821012345678 becomes 01012345678 before the length checks.
        if (s.startsWith("82") && s.length >= 11) s = "0" + s.substring(2)
        // 대표번호(1588·1599·1577) 8자리
        if (s.length == 8 && Regex("^1[5-9]\\d{2}").containsMatchIn(s)) {
            // For example, 15881234 becomes 1588-1234.
            return s.take(4) + "-" + s.drop(4)
        }
        // 지역번호(02)
        if (s.startsWith("02") && s.length in 9..10) {
            // 0212345678 gives 02-1234-5678, and a 9-digit 021235678 gives 02-123-5678.
            return "02-" + s.substring(2, s.length - 4) + "-" + s.takeLast(4)
        }
        return when {
            s.length == 11 -> "${s.take(3)}-${s.substring(3, 7)}-${s.takeLast(4)}" // 010-XXXX-XXXX
            s.length == 10 -> "${s.take(3)}-${s.substring(3, 6)}-${s.takeLast(4)}" // 0XX-XXX-XXXX
            s.length == 12 && s.startsWith("0507") -> "${s.take(4)}-${s.substring(4, 8)}-${s.takeLast(4)}"
            else -> s
        }
    }

    // 본문 텍스트에서 번호 주변 ±200자만 분석
    fun analyze(number: String, page: String): Result {
        val f = format(number)
        val digits = f.filter { it.isDigit() }
        val p = page.replace(Regex("\\s+"), " ")

        // Either the hyphenated or the plain digit form counts as a hit, and nearby windows may
        // overlap.
        val hits = Regex(Regex.escape(f) + "|" + digits).findAll(p).map {
            p.substring(maxOf(0, it.range.first - 200), minOf(p.length, it.range.last + 200))
        }.toList()

        if (hits.isEmpty()) {
            return Result(f, 0, emptyList(), "", "정보 없음")
        }

        val nearby = hits.joinToString(" ")

        // 신고 수: "N건/회/명 신고" + "신고 N건/회/명" 패턴만 인식, 문맥 중 최댓값 사용
        val reportRe = Regex(
            "(?:신고|스팸|차단)\\s*(?:수|건수|횟수)?\\s*[:：]?\\s*(\\d{1,6})\\s*(?:건|회|명)" +
                "|(\\d{1,6})\\s*(?:건|회|명)(?:의)?\\s*(?:신고|스팸|차단)"
        )
        // Group 1 holds the count when 신고/스팸/차단 comes first, group 2 when the count comes first.
        // With "신고 12건" and "3회 신고" the result is 12; with no match it is 0.
        val reports = reportRe.findAll(nearby)
            .mapNotNull { (it.groupValues[1].ifEmpty { it.groupValues[2] }).toIntOrNull() }
            .maxOrNull() ?: 0

        // 유형 분류 — 번호 주변 문맥에 사전 검색어가 있는 유형
        val kinds = linkedMapOf<String, List<String>>()
        // This is a plain substring test, so 대환 inside a longer word still counts.
        for ((kind, words) in KINDS) if (words.any { it in nearby }) kinds[kind] = words

        // 공식 기관 발신번호 패턴 — 공식 번호로 보이면 유형을 비운다
        val officialRe = Regex("([가-힣A-Za-z]{2,15})\\s*(공식|대표번호|고객센터|콜센터)")
        val officialHit = officialRe.find(nearby)
        val official = if (officialHit != null) {
            officialHit.groupValues[1] + " " + officialHit.groupValues[2]
        } else ""
        // A number is treated as official only if an organisation phrase matched, the context
        // mentions a centre or official wording, and fewer than 5 reports were found.
        val brandNumber = official.isNotEmpty() &&
            Regex("공식 확인|공식 고객센터|대표번호|고객센터").containsMatchIn(nearby) && reports < 5

        if (brandNumber) kinds.remove("보이스피싱")

        // The first matching case wins. For example, 2 reports with kind 광고 and the word 스팸 nearby
        // gives 주의, while only 택배·배송 gives 참고.
        val verdict = when {
            brandNumber -> "공식 번호로 보임"
            kinds.contains("보이스피싱") -> "위험(사기 의심)"
            reports >= 3 -> "주의(스팸 신고 있음)"
            reports < 3 && kinds.keys.any { it != "택배·배송" && it != "여론조사" } &&
                Regex("스팸|신고|차단").containsMatchIn(nearby) -> "주의(스팸 신고 있음)"
            kinds.isNotEmpty() -> "참고"
            else -> "정보 없음"
        }

        // Kinds keep the insertion order of KINDS, and at most the first three are returned.
        return Result(f, reports, if (brandNumber) emptyList() else kinds.keys.take(3), official, verdict)
    }

    // 조회용 검색 링크
    @Throws(UnsupportedEncodingException::class)
    fun searchUrl(number: String): String {
        // URLEncoder turns the space into '+' and percent-encodes the Korean text as UTF-8.
        val q = URLEncoder.encode(format(number) + " 스팸", "UTF-8")
        return "https://m.search.naver.com/search.naver?query=$q"
    }
}
