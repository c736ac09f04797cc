package com.dalvodex.kimchi.tools.ledger

import java.time.LocalDate

/**
 * 문자 본문에서 부고·돌·결혼 알림을 뽑는다 — 순수 JVM.
 *
 * 모든 필드는 비어 있을 수 있다 — 문자마다 포맷이 제각각이다.
 */
object EventParse {

    /** @param received 이 달력의 기준일 — "3.12" 같은 연도 없는 날짜가 이보다 일주일 넘게 과거면 내년으로 본다. */
    fun parse(body: String, received: LocalDate): Invite? {
        val k = kind(body) ?: return null
        val date = date(body, received)
        // 부고는 "발인" 뒤 30자 안에서 발인일을 따로 찾는다.
        val until = if (k == "부고") {
            // Only the same line, within 30 characters after 발인, is searched; with no date there,
            // until stays empty.
            Regex("발인[^\\n]{0,30}").find(body)?.let { date(it.value, received) }?.toString() ?: ""
        } else ""
        return Invite(
            kind = k,
            who = who(body, k),
            date = date?.toString() ?: "",
            time = time(if (k == "부고") body.substringBefore("발인") else body),
            place = place(body),
            until = until,
            account = account(body),
        )
    }

    data class Invite(
        val kind: String,    // 부고 · 돌잔치 · 결혼
        val who: String,     // "故 김OO" · "김OO 부친상" · "김OO♡이OO"
        val date: String,    // yyyy-MM-dd (추출 못 하면 빈 문자열)
        val time: String,    // HH:mm
        val place: String,
        val until: String,  // 장례만 — 발인일
        val account: String,
    )

    private val WEDDING = Regex("청첩|결혼식|결혼합니다|웨딩|화촉|혼례|신랑|신부")
    private val FUNERAL = Regex("부고|별세|소천|영면|장례|발인|빈소|부친상|모친상|빙부상|빙모상|조부상|조모상|시부상|시모상|운명하[셨였]")
    private val DOL = Regex("돌잔치|첫돌|돌\\s*파티")

    /**
     * Order sets priority: a body that matches several lists takes the first kind, so funeral
     * words beat a stray 신랑 or 돌잔치.
     */
    fun kind(body: String): String? = when {
        FUNERAL.containsMatchIn(body) -> "부고"
        DOL.containsMatchIn(body) -> "돌잔치"
        WEDDING.containsMatchIn(body) -> "결혼"
        else -> null
    }

    /** 문자 속 날짜 하나 — 2026.03.12 / 2026년 3월 12일 / 3.12 / 3월 12일. */
    private val DATE_FULL = Regex("""(20\d{2})\s*[년.\-/]\s*(\d{1,2})\s*[월.\-/]\s*(\d{1,2})""")
    private val DATE_MD = Regex("""(\d{1,2})\s*월\s*(\d{1,2})\s*일|(?<![\d.])(\d{1,2})[./](\d{1,2})(?![\d.])""")

    fun date(text: String, received: LocalDate): LocalDate? {
        // A full date that is not a real day returns null without falling back to the month-day
        // form.
        DATE_FULL.find(text)?.let {
            return runCatching {
                LocalDate.of(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt())
            }.getOrNull()
        }
        val m = DATE_MD.find(text) ?: return null
        // Groups 1–2 come from "3월 12일" and 3–4 from "3.12"; exactly one pair is set on any match.
        val mm = (m.groups[1] ?: m.groups[3])!!.value.toInt()
        val dd = (m.groups[2] ?: m.groups[4])!!.value.toInt()
        // Days that do not exist this year, such as 2.30 or 2.29 outside a leap year, give null.
        val guess = runCatching { LocalDate.of(received.year, mm, dd) }.getOrNull() ?: return null
        // "3.12" 는 올해로 — 문자를 받은 시점보다 일주일 넘게 과거면 내년 행사다.
        return if (guess.isBefore(received.minusDays(7))) guess.plusYears(1) else guess
    }

    /** "오후 1시 30분" · "12시" · "13:30" → HH:mm. */
    fun time(text: String): String {
        Regex("""(오전|오후|낮|저녁|밤)?\s*(\d{1,2})\s*시\s*(?:(\d{1,2})\s*분|(반))?""").find(text)?.let {
            var h = it.groupValues[2].toInt()
            val min = if (it.groupValues[4].isNotEmpty()) 30 else it.groupValues[3].toIntOrNull() ?: 0
            val tag = it.groupValues[1]
            // 오후 1시 becomes 13:00; 오후 12시 stays 12, and 오전 12시 is never turned into 00.
            if (tag in listOf("오후", "저녁", "밤") && h < 12) h += 12
            if (tag == "낮" && h < 6) h += 12
            // Hours past 23, like 25시, fall through to the colon form.
            if (h in 0..23) return "%02d:%02d".format(h, min)
        }
        Regex("""(?<!\d)([01]?\d|2[0-3]):([0-5]\d)""").find(text)?.let {
            return "%02d:%s".format(it.groupValues[1].toInt(), it.groupValues[2])
        }
        return ""
    }

    /** 장소 — "…〜홀" · "…〜호텔" · "…웨딩홀" 류에서 장소명만. */
    fun place(text: String): String {
        // "장소: …" / "예식장: …" 처럼 키워드가 붙은 경우 — 그 뒤 한 줄.
        Regex("""(?:장소|예식장|빈소|식장|장례식장)\s*[:：]?\s*([^\n]{2,40})""").find(text)?.let {
            return it.groupValues[1].trim().trimEnd(',', '.', ')')
        }
        val hall = Regex("""([가-힣A-Za-z0-9\s]{0,20}(?:웨딩홀|웨딩|컨벤션|예식장|호텔|장례식장|장례문화원|병원 장례식장|성당|교회|가든)[가-힣A-Za-z0-9\s]{0,15}(?:\d+\s*층|\d+호실|홀)?)""")
        return hall.find(text)?.let { it.groupValues[1].trim() } ?: ""
    }

    /** 누구를 위한 행사인가 — 결혼은 "신랑♡신부", 부고는 "故 김OO" 또는 "김OO 부친상" 형태로 모은다. */
    fun who(text: String, kind: String): String {
        val raw = (
            if (kind == "부고") {
                // "故 김OO" · "(고) 김OO" · "고인 김OO" — 없으면 "김OO 님의 부친" 꼴.
                Regex("""(?:故|고\)|\(고\)|고인)\s*([가-힣]{2,4})""").find(text)?.let { "故 ${it.groupValues[1]}" }
                    ?: Regex("""([가-힣]{2,4})\s*(?:님의?|씨의?)?\s*(부친|모친|빙부|빙모|조부|조모|시부|시모|장인|장모|배우자)""").find(text)?.let {
                        "${it.groupValues[1]} ${it.groupValues[2]}상"
                    }
            } else {
                Regex("""([가-힣]{2,4})\s*[♡♥❤&]\s*([가-힣]{2,4})""").find(text)?.let { "${it.groupValues[1]}♡${it.groupValues[2]}" }
                    ?: Regex("""신랑\s*[:：]?\s*([가-힣]{2,4})""").find(text)?.let {
                        val bride = Regex("""신부\s*[:：]?\s*([가-힣]{2,4})""").find(text)?.groupValues?.get(1)
                        it.groupValues[1] + (if (bride != null) "♡$bride" else "")
                    }
                    ?: Regex("""([가-힣]{2,4})\s*(?:의|이)?\s*(?:결혼|돌잔치|첫돌)""").find(text)?.groupValues?.get(1)
                    ?.takeUnless { it in listOf("저희", "우리", "아들", "딸") }
            }
        ) ?: ""
        // "이OO님" "이OO씨" → "이OO" — 이름 뒤 호칭은 사람 이름의 일부가 아니다.
        return Regex("""[가-힣]{3,5}""").replace(raw) {
            val w = it.value
            when {
                w.endsWith("님") -> w.dropLast(1)
                w.endsWith("씨") -> w.dropLast(1)
                else -> w
            }
        }
    }

    /** 경조금 계좌 — "농협 000-0000-0000-00(김OO)" 같은 꼴. */
    fun account(text: String): String {
        val bank = "국민|KB|신한|우리|하나|농협|NH|카카오뱅크|카카오|기업|IBK|토스|새마을|우체국|SC제일|씨티|수협|부산|대구|경남|광주|전북|케이뱅크"
        // A number needs at least 9 characters, starting and ending with a digit, within 6
        // non-digits after the bank name.
        val m = Regex("""($bank)(?:은행)?[^\d\n]{0,6}(\d[\d-]{7,}\d)(\s*\(?[가-힣]{2,4}\)?)?""").find(text)
        return m?.let { (it.groupValues[1] + " " + it.groupValues[2] + it.groupValues[3]).trim() } ?: ""
    }
}
