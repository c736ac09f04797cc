/*
 * Turns a request read by a model (an Ask) into a Decision for one shop, using the shop settings p
 * and the existing bookings. It handles cancellations, checks a requested date and time, offers
 * nearby free times when a request is refused, and otherwise confirms a new booking or a change.
 * dayWord and timeWord turn stored values into Korean phrases for the replies. fullSlots scans the
 * coming days for slots that cannot be booked.
 */
package com.dalvodex.kimchi

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object Shop {

    private val DAY = SimpleDateFormat("yyyy-MM-dd", Locale.KOREA)
    /**
     * Index 0 is Sunday, matching Calendar.DAY_OF_WEEK minus one; a Monday gives 2, index 1, "월".
     */
    private val WEEK = listOf("일", "월", "화", "수", "목", "금", "토")

    /** "yyyy-MM-dd" 를 "M월 d일(요일)" 로 바꾼다. 읽지 못하면 받은 값을 그대로 돌려준다. */
    internal fun dayWord(date: String): String = runCatching {
        val c = Calendar.getInstance()
        c.time = DAY.parse(date)!!
        "${c.get(Calendar.MONTH) + 1}월 ${c.get(Calendar.DAY_OF_MONTH)}일(${WEEK[c.get(Calendar.DAY_OF_WEEK) - 1]})"
    }.getOrDefault(date)

    /** "HH:mm" 을 "오전/오후 h시 m분" 으로 바꾼다. 읽지 못하면 받은 값을 그대로 돌려준다. */
    internal fun timeWord(t: String): String = mins(t)?.let { m ->
        val half = if (m < 720) "오전" else "오후"
        // For 13:05, m=785 is at least 720, so 오후, and 785/60%12=1 gives "오후 1시 5분"; for 00:00, h
        // becomes 12, giving "오전 12시".
        val h = (m / 60 % 12).let { if (it != 0) it else 12 }
        val min = m % 60
        "$half ${h}시" + (if (min > 0) " ${min}분" else "")
    } ?: t

    /** 모델이 읽은 요청(a)을 가게 설정과 기존 예약에 맞춰 확정한다. */
    fun decide(p: JSONObject, all: List<JSONObject>, number: String, a: Ask,
               today: String, nowMin: Int): Decision {
        // The caller's existing booking is looked up once and shared by the cancel and change
        // paths.
        val open = openOf(all, number, today)

        when (a.intent) {
            "ask" -> return Decision(a.reply, "none")
            "other" -> return Decision("", "none")
            "cancel" -> {
                if (open == null) return Decision("예약 내역을 찾지 못했습니다. 예약하신 날짜와 성함을 알려 주시겠어요?", "none")
                val w = dayWord(open.optString("date")) + " " + timeWord(open.optString("time"))
                return Decision(
                    "$w 예약을 취소해 드렸습니다. 다음에 또 찾아 주세요.",
                    intent = "cancel", bookingId = open.optString("id")
                )
            }
        }
        // 사람 수가 필요 없는 가게인데 인원을 되묻는다면 — 날짜·시간만 잡혔으면 묻지 않고 잡는다.
        var missing = a.missing
        if (!needsPeople(p) && Regex("인원|몇\\s*분|몇\\s*명").containsMatchIn(missing)
            && a.date.isNotBlank() && a.time.isNotBlank()) missing = ""

        if (missing.isBlank() && a.date.isNotBlank() && a.time.isNotBlank()) {
            // For a change, the existing booking's id is passed as skip to why and free; every
            // other intent passes an empty string.
            val skip = if (a.intent == "change") open?.optString("id") ?: "" else ""
            val bad = why(p, all, a.date, a.time, a.menu, a.people, today, nowMin, skip)
            if (bad != null) {
                val near = free(p, all, a.date, a.menu, a.people, today, nowMin, a.time, 3, skip)
                // The reason from why is matched by its prefix, and any reason not listed is
                // worded as fully booked.
                val what = when {
                    bad.startsWith("휴무") -> dayWord(a.date) + "은 쉬는 날입니다."
                    bad.startsWith("영업시간") -> "그 시간은 영업시간이 아닙니다."
                    bad == "지난 시각" -> "이미 지난 시간입니다."
                    else -> "죄송합니다. ${dayWord(a.date)} ${timeWord(a.time)}은 예약이 찼습니다."
                }
                val alt = if (near.isEmpty()) " 다른 날짜를 알려 주시겠어요?"
                          else " 같은 날 ${near.joinToString(", ", transform = ::timeWord)}는 가능합니다. 어떠세요?"
                return Decision("$what$alt", "none", why = bad)
            }
            // The model's reply is replaced when it is blank or when the headcount question was
            // dropped above, since that reply would still ask for it.
            var reply = if (a.reply.isBlank() || missing != a.missing)
                "${dayWord(a.date)} ${timeWord(a.time)}${if (a.menu.isBlank()) "" else " ${a.menu}"} 예약되었습니다. 감사합니다."
            else a.reply
            // 주소가 비어 있으면 "\u0000" 과 비교해 항상 위치 안내를 붙인다.
            var note = place(p).takeIf {
                it.isNotEmpty() && !reply.contains(p.optString("addr").trim().ifEmpty { "\u0000" })
            }
            // A change returns without the location note that a new booking gets.
            if (a.intent == "change" && open != null)
                return Decision(reply, "change", a.date, a.time, open.optString("id"))
            return Decision(reply + (note?.let { "\n$it" } ?: ""), "book", a.date, a.time)
        }
        val reply = a.reply.ifBlank { "원하시는 날짜와 시간을 알려 주시겠어요?" }
        // why records the missing text as the model reported it, not the cleared value.
        return Decision(reply, "none", why = "모자람: ${a.missing}")
    }

    /** 가게가 켜져 있고 전화받기("call")가 꺼져 있지 않을 때만 true. */
    fun callOn(ctx: Context): Boolean = on(ctx) && profile(ctx).optBoolean("call", true)

    /** 오늘부터 days 일 동안 날짜마다 찬 시간대를 모은다. 찬 시간대가 없는 날은 빠진다. */
    fun fullSlots(p: JSONObject, all: List<JSONObject>, today: String, nowMin: Int,
                  days: Int = 7): List<Pair<String, List<String>>> {
        // If the open or close time is absent or unreadable, 10:00 and 20:00 are used, and slot is
        // held to 10–240 minutes.
        val openMin = mins(p.optString("open", "10:00")) ?: 600
        val closeMin = mins(p.optString("close", "20:00")) ?: 1200
        val slot = p.optInt("slot", 60).coerceIn(10, 240)
        // An unreadable today falls back to the current time, and each later day adds 86,400,000
        // ms.
        val start = runCatching { DAY.parse(today)!!.time }.getOrDefault(System.currentTimeMillis())
        return (0 until days).map { DAY.format(Date(it * 86400000L + start)) }.mapNotNull { d ->
            val full = generateSequence(openMin) { it + slot }
                .takeWhile { it < closeMin }
                .map { "%02d:%02d".format(it / 60, it % 60) }
                .filter { why(p, all, d, it, "", 1, today, nowMin, "") != null }
                .toList()
            if (full.isEmpty()) null else d to full
        }
    }
}
