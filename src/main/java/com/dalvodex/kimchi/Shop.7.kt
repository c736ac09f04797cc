/*
 * Turns a customer's text messages into a booking request without any remote call. guess scans the
 * messages newest first for a date, time, party size and menu item, and decides the action from
 * the latest message. dateIn and md resolve date phrases against the given today string, and
 * timeIn resolves clock phrases against the shop's opening hours. The result is packed into an Ask
 * along with the first missing field and a follow-up question.
 */
package com.dalvodex.kimchi

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

object Shop {
    /** 로컬 추출기 — 날짜/시간/인원/메뉴/고객이름을 문구에서 직접 뽑는다. */
    fun guess(p: JSONObject, said: List<String>, today: String, hasBooking: Boolean): Ask {
        val last = said.lastOrNull().orEmpty()
        // The fallbacks 600 and 1200 are the default strings counted in minutes since midnight,
        // the unit timeIn compares against.
        val open = mins(p.optString("open", "10:00")) ?: 600
        val close = mins(p.optString("close", "20:00")) ?: 1200

        // 문맥용: 최근 순 전체에서 날짜/시간을 찾는다 (이전 턴에 말한 것도 인정)
        val date = said.asReversed().firstNotNullOfOrNull { dateIn(today, it).takeIf { d -> d.isNotEmpty() } }.orEmpty()
        // Each message is searched separately, so the date and the time may come from different
        // messages. A message yielding "" passes the search on to the next older one.
        val time = said.asReversed().firstNotNullOfOrNull { timeIn(open, close, it).takeIf { t -> t.isNotEmpty() } }.orEmpty()
        val people = said.asReversed().firstNotNullOfOrNull {
            // The lookahead keeps "N분 전" from counting as a party size. Number words are tried
            // only when no message has digits.
            Regex("""(\d{1,2})\s*(명|분(?!\s*전)|인)""").find(it)?.groupValues?.get(1)?.toIntOrNull()
        } ?: said.asReversed().firstNotNullOfOrNull { s ->
            listOf("한" to 1, "두" to 2, "세" to 3, "네" to 4, "다섯" to 5, "여섯" to 6)
                .firstOrNull { (w, _) -> Regex(w + """\s*(명|사람)""").containsMatchIn(s) }?.second
        } ?: 0
        // Longer names are tried first, so a menu name containing a shorter one wins over it.
        val menu = menu(p.optString("menu")).map { it.name }
            .sortedByDescending { it.length }
            .let { names -> said.asReversed().firstNotNullOfOrNull { s -> names.firstOrNull { m -> s.contains(m) } } }.orEmpty()

        // Only the latest message decides the action. Cancel beats change, and change needs an
        // existing booking. A date or time from any earlier message is still enough for "book".
        val action = when {
            Regex("취소").containsMatchIn(last) -> "cancel"
            hasBooking && Regex("변경|바꿔|바꾸|미뤄|미루|당겨|옮겨").containsMatchIn(last) -> "change"
            date.isNotEmpty() || time.isNotEmpty() || Regex("예약|자리|가능|되나요|될까요").containsMatchIn(last) -> "book"
            else -> "ask"
        }
        // 고객이름 — "...입니다"/"...이에요"처럼 성명 뒤에 오는 서술만 잡는다
        val name = Regex("""([가-힣]{2,4})\s*(입니다|이에요|예요|이라고 합니다|라고 합니다)""").find(last)?.groupValues?.get(1).orEmpty()
        // 문의 — 즉답할 수 없다. 답은 안내문, 이름만 건진다.
        if (action == "ask") {
            return Ask("ask", "", "", 0, "", name, "", "문자 감사합니다. 확인 후 다시 연락드리겠습니다.")
        }
        // Cancel never asks for more. Otherwise only the first gap, in the order date, time,
        // people, is reported.
        val missing = if (action != "cancel") when {
            date.isEmpty() && time.isEmpty() -> "날짜와 시간"
            date.isEmpty() -> "날짜"
            time.isEmpty() -> "시간"
            needsPeople(p) && people == 0 -> "인원"
            else -> ""
        } else ""
        // 빠진 항목을 되묻는 답장 문구
        val reply = when (missing) {
            "" -> ""
            "날짜" -> "원하시는 날짜를 알려 주시겠어요?"
            "시간" -> "원하시는 시간을 알려 주시겠어요?"
            "인원" -> "몇 분이 오시는지 알려 주시겠어요?"
            else -> "원하시는 날짜와 시간을 알려 주시겠어요?"
        }
        return Ask(action, date, time, people, menu, name, missing, reply)
    }

    private val DAY = SimpleDateFormat("yyyy-MM-dd", Locale.KOREA)
    private val WEEK = listOf("일", "월", "화", "수", "목", "금", "토")

    /** 문구 안의 날짜 표현 → yyyy-MM-dd (오늘/내일/모레/글피/이번주·다음주 요일/2월 28일/2/28/28일). 못 알아들으면 "" */
    private fun dateIn(today: String, s: String): String {
        // An unparsable today gives "", so the message counts as having no date.
        val base = runCatching { Calendar.getInstance().apply { time = DAY.parse(today)!! } }.getOrNull() ?: return ""
        fun plus(d: Int): String = DAY.format((base.clone() as Calendar).apply { add(Calendar.DATE, d) }.time)
        // 명시 날짜가 요일 키워드보다 우선한다.
        Regex("""(\d{1,2})\s*월\s*(\d{1,2})\s*일""").find(s)?.let { return md(base, it.groupValues[1].toInt(), it.groupValues[2].toInt()) }
        // The lookarounds keep digits next to the slash from being part of longer numbers.
        Regex("""(?<!\d)(\d{1,2})/(\d{1,2})(?!\d)""").find(s)?.let { return md(base, it.groupValues[1].toInt(), it.groupValues[2].toInt()) }
        // 상대 날짜 — 오늘/내일/모레/글피 (0~3일 뒤)
        if ("글피" in s) return plus(3)
        if ("모레" in s) return plus(2)
        if ("내일" in s) return plus(1)
        if ("오늘" in s) return plus(0)
        Regex("""([월화수목금토일])요일""").find(s)?.let { m ->
            val want = WEEK.indexOf(m.groupValues[1])
            val cur = base.get(Calendar.DAY_OF_WEEK) - 1
            // Example: today is Wednesday (cur 3) and the message says Friday (want 5), so fwd is
            // 2. With 다음주 it becomes 9. A Monday gives fwd 5 and stays 5, and the same weekday
            // gives 0, which becomes 7.
            val fwd = (want - cur + 7) % 7
            val d = if ("다음 주" in s || "다음주" in s) fwd + (if (fwd == 0 || want > cur) 7 else 0) else fwd
            return plus(d)
        }
        // 순수 "26일" — 당월 기준
        Regex("""(?<!\d)(\d{1,2})\s*일(?!\s*전)""").find(s)?.let {
            // Example: today 2024-03-20 and "5일" gives March 5. md sees that this has passed and
            // returns 2025-03-05.
            return md(base, base.get(Calendar.MONTH) + 1, it.groupValues[1].toInt())
        }
        return ""
    }

    /** 월/일 숫자 → 기준일 이후(당일 포함) 가장 가까운 그 날짜 */
    private fun md(base: Calendar, m: Int, d: Int): String {
        if (m !in 1..12 || d !in 1..31) return ""
        // 2월 30일 같은 유효하지 않은 날짜는 "" — Calendar가 조용히 3월 2일로 미루는 걸 막는다.
        val c = base.clone() as Calendar
        c.set(Calendar.MONTH, m - 1); c.set(Calendar.DATE, d)
        // Calendar is lenient, so February 30 lands in March. The month check turns that into "".
        if (c.get(Calendar.MONTH) != m - 1) return ""
        // Only dates before base move one year ahead, so today itself is kept.
        if (c.before(base)) c.add(Calendar.YEAR, 1)
        return DAY.format(c.time)
    }

    /** 문구 안의 시간 표현 → 시각 문자열. 오전/오후 표시가 없으면 영업시간으로 오후 여부를 판단한다. 못 알아들으면 "" */
    private fun timeIn(open: Int, close: Int, s: String): String {
        Regex("""(?<!\d)(\d{1,2}):(\d{2})(?!\d)""").find(s)?.let {
            val h = it.groupValues[1].toInt(); val mi = it.groupValues[2].toInt()
            // An explicit H:MM is taken as written, with no afternoon shift.
            if (h < 24 && mi < 60) { val m = h * 60 + mi; return hm(m) }
        }
        Regex("""(오전|오후|아침|낮|점심|저녁|밤)?\s*(\d{1,2})\s*시\s*(반|(\d{1,2})\s*분)?""").find(s)?.let {
            var h = it.groupValues[2].toInt()
            // 24 is accepted and wraps to 0 through h %= 24 below.
            if (h > 24) return ""
            // An absent minute group is empty, so toIntOrNull gives null and the minutes become 0.
            val mi = if (it.groupValues[3] == "반") 30 else it.groupValues[4].toIntOrNull() ?: 0
            val pm = it.groupValues[1]
            h = when (pm) {
                "점심", "낮" -> if (h < 6) h + 12 else h
                "저녁", "밤", "오후" -> if (h < 12) h + 12 else h
                "아침", "오전" -> if (h == 12) 0 else h
                else -> if (h < 12 && (h * 60 + mi) < open) (if ((h + 12) * 60 + mi < close.coerceAtLeast(open + 1)) h + 12 else h) else h
            }
            h %= 24
            return hm(h * 60 + mi)
        }
        return ""
    }
}
