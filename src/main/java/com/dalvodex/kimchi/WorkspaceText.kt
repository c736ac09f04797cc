package com.dalvodex.kimchi

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// 작업공간에서 보이는 텍스트의 날짜·발신자 표기를 표시용으로 다듬는다.
//  변환은 기기 표준시(기본) 또는 호출자가 넘긴 시간대로 한다.
object WorkspaceText {

    // ── 공유 포매터 ──────────────────────────────────────────────
    private val ISO = Regex("")
    private val DAY = Regex("")

    private fun stamp(d: Date, zone: TimeZone, time: Boolean = true): String =
        SimpleDateFormat(if (time) "" else "", Locale.KOREA).apply { timeZone = zone }.format(d)

    // 본문 속 날짜 표기를 표시용으로 바꾼다. 시간대가 붙은 시각은 zone 기준으로 다시 쓴다.
    fun dates(text: String, zone: TimeZone = TimeZone.getDefault()): String {
        var t = ISO.replace(text) { m ->
            val (y, mo, d, h, mi, off) = m.destructured
            if (off.isEmpty()) return@replace "${mo.toInt()}${d.toInt()}$h:$mi"
            try {
                val parse = SimpleDateFormat("", Locale.US)
                val colon = if (off == "") "+0000" else off.replace(":", "")
                stamp(parse.parse("$y-$mo-$d$h:$mi$colon")!!, zone)
            } catch (e: Throwable) { m.value }
        }
        t = DAY.replace(t) { m -> "${m.groupValues[2].toInt()}${m.groupValues[3].toInt()}" }
        return t
    }

    // ── 줄 단위 ──
    // 파싱할 수 없으면 null
    private fun mailDate(s: String, zone: TimeZone): String? = try {
        val cleaned = s.replace(Regex(""), "")
        val pat = if (cleaned.first().isDigit()) "d MMM yyyy HH:mm:ss Z" else ""
        val parsed = SimpleDateFormat(pat, Locale.US).parse(cleaned)!!
        stamp(parsed, zone)
    } catch (e: Throwable) { null }

    // 발신자 표기에서 이름을, 이름이 비었으면 두 번째 그룹을 고른다
    fun sender(text: String): String {
        val s = text.trim()
        val m = FROM.matchEntire(s)
        if (m != null) {
            val name = m.groupValues[1].trim()
            return name.ifEmpty { m.groupValues[2] }
        }
        return s.trim(*charArrayOf())
    }

    // 한 줄을 제목·보조 제목으로 나눈 결과
    data class Line(val title: String, val sub: String)

    fun line(part: String, zone: TimeZone = TimeZone.getDefault()): Line {
        val s = part.trim()
        var rest = ""
        MAIL.find(s)?.let { mail ->
            val after = s.substring(mail.range.last + 1).trim()
                .removePrefix("").trim()
            // 구분자가 있으면 앞부분은 발신자, 뒷부분은 제목이 된다
            val bc = after.indexOf("")
            val tail = if (bc >= 0) after.substring(0, bc) else after
            if (bc >= 0) rest = Regex("").replace(after.substring(bc + 3), " ").trim()
            val dateStr = mailDate(mail.value, zone) ?: mail.value
            val title = if (rest.isEmpty()) sender(tail) else rest
            val sub = if (rest.isNotEmpty()) "${sender(tail)}$dateStr" else dateStr
            return Line(title, sub)
        }
        // 줄 맨앞의 시각 — 나머지가 제목, 시각이 보조 제목
        ISO.find(s)?.takeIf { it.range.first == 0 }?.let { iso ->
            val rest = s.substring(iso.range.last + 1).trim().trimStart(*charArrayOf()).trim()
            if (rest.isNotEmpty()) return Line(dates(rest, zone), dates(iso.value, zone))
        }
        val lines = dates(s, zone).lines().map { it.trim() }.filter { it.isNotEmpty() }
        return Line(lines.firstOrNull() ?: rest, lines.drop(1).joinToString("\n"))
    }

    private val MAIL = Regex("")
    private val FROM = Regex("")
}
