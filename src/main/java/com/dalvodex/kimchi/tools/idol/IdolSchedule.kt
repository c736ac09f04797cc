package com.dalvodex.kimchi.tools.idol

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.ToolText
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * 아이돌 일정 추출·정리·알림 로직.
 * 시간은 "본문에 명시된 경우에만" 확정한다 — 추정/기본값 금지.
 */
object IdolSchedule {

    /** 하루 알림 상한. 긴급 알림만 마지막 칸까지 쓸 수 있다. */
    const val CAP = 4

    val ICON = mapOf(
        "comeback" to "📢", "release" to "💿", "concert" to "🎤", "ticket" to "🎟",
        "show" to "📺", "birthday" to "🎂", "anniversary" to "🎉", "news" to "📰",
    )

    /** 정렬 기준. 같은 날·같은 시각일 때의 종류 순서. */
    private val ORDER = listOf("ticket", "release", "comeback", "concert", "show",
        "birthday", "anniversary", "news")

    /** 주요 음악방송과 방송 요일. keys는 뉴스 매칭용이며 첫 항목이 정규 명칭이다. */
    val SHOWS = listOf(
        MusicShow("엠카운트다운", "Mnet", DayOfWeek.THURSDAY, listOf("엠카운트다운", "엠카", "m countdown")),
        MusicShow("뮤직뱅크", "KBS2", DayOfWeek.FRIDAY, listOf("뮤직뱅크", "뮤뱅", "music bank")),
        MusicShow("쇼! 음악중심", "MBC", DayOfWeek.SATURDAY, listOf("음악중심", "음중")),
        MusicShow("인기가요", "SBS", DayOfWeek.SUNDAY, listOf("인기가요", "인가")),
        MusicShow("쇼챔피언", "MBC M", DayOfWeek.WEDNESDAY, listOf("쇼챔피언", "쇼챔")),
    )

    /** 이 기사가 걸린 음방. 이름 전체가 아니라 축약("음중" 등)도 받는다. 짧은 축약(3자 미만)은
     *  일반 단어와 겹치기 때문에 뒤에 출연·무대 등이 붙을 때만 인정한다. */
    fun showIn(text: String): MusicShow? {
        // When several shows are named, the first in SHOWS order wins.
        return SHOWS.firstOrNull { show ->
            show.keys.any { key ->
                text.contains(key, ignoreCase = true) &&
                        (key.length >= 3 || Regex("$key\\s*(?:출연|무대|라인업|1위)").containsMatchIn(text))
            }
        }
    }

    private val DATE = Regex(
        """(?:(20\d{2})\s*[년.]\s*)?(1[0-2]|0?[1-9])\s*월\s*(3[01]|[12]\d|0?[1-9])\s*일|""" +
                """(20\d{2})\.\s*(1[0-2]|0?[1-9])\.\s*(3[01]|[12]\d|0?[1-9])"""
    )

    /** 본문에 적힌 날짜를 순서대로 추출. 연도가 없으면 기준 연도, 기준일보다 7일 넘게 이르면 다음 해. */
    fun dates(text: String, base: LocalDate): List<Pair<LocalDate, LocalTime?>> =
        DATE.findAll(text).mapNotNull { m ->
            val (y, mo, d) = if (m.groupValues[2].isNotEmpty())
                // The first form leaves group 1 empty when no year is written, so toIntOrNull
                // yields null, meaning "no year". The dotted form always has a year in group 4.
                Triple(m.groupValues[1].toIntOrNull(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
            else Triple(m.groupValues[4].toInt(), m.groupValues[5].toInt(), m.groupValues[6].toInt())
            // Impossible dates like "2월 30일" make LocalDate.of throw. Such matches are dropped
            // instead of failing the whole article.
            var date = runCatching { LocalDate.of(y ?: base.year, mo, d) }.getOrNull()
                ?: return@mapNotNull null
            // Only a date with no year rolls forward. If base is late December, "1월 3일" falls more
            // than 7 days before base and becomes January of the next year. A date 3 days back
            // stays in the current year.
            if (y == null && date.isBefore(base.minusDays(7))) date = date.plusYears(1)
            // The time is searched only in the 18 chars after the date. A leading weekday such as
            // "(토)" is stripped first, so the 6-char start limit in timeIn counts from after it.
            date to timeIn(text.substring(m.range.last + 1).take(18)
                .replace(Regex("""^\s*\([월화수목금토일]\)"""), ""))
        }.toList()

    private val TIME = Regex(
        """(오전|오후|낮|저녁|밤|새벽)?\s*(1[0-2]|0?[0-9]|1[3-9]|2[0-3])\s*시""" +
                """(?:\s*(\d{1,2})\s*분|\s*반)?|(\d{1,2}):(\d{2})|정오"""
    )

    /** 날짜 바로 뒤에 붙은 시간을 집는다. 앞 6자 안에서 시작하는 시간만 인정한다. */
    fun timeIn(s: String): LocalTime? {
        val m = TIME.find(s) ?: return null
        if (m.range.first > 6) return null
        if (m.value == "정오") return LocalTime.NOON
        val g = m.groupValues
        // The HH:mm form shifts hours below 12 when 오후/저녁/밤 comes just before it. Out-of-range
        // values such as "25:00" give null instead of throwing.
        if (g[4].isNotEmpty()) {
            val pm = Regex("""(?:오후|저녁|밤)\s*$""").containsMatchIn(s.substring(0, m.range.first))
            val hh = g[4].toInt().let { if (pm && it < 12) it + 12 else it }
            return runCatching { LocalTime.of(hh, g[5].toInt()) }.getOrNull()
        }
        var h = g[2].toInt()
        // A trailing "반" means half past, so 30 minutes. With neither minutes nor 반, the minute is
        // 0.
        val min = g[3].toIntOrNull() ?: if (m.value.endsWith("반")) 30 else 0
        if (g[1] in setOf("오후", "저녁", "밤") && h < 12) h += 12
        if (g[1] == "낮" && h in 1..5) h += 12
        // "3시" becomes 15:00, but "8시" stays 08:00. With 오후/저녁/밤, only hours below 12 shift, so
        // "오후 12시" stays 12:00 and "오후 0시" becomes 12:00.
        if (g[1].isEmpty() && h in 1..7) h += 12   // 접두어 없는 1~7시는 오후로 간주.
        return runCatching { LocalTime.of(h, min) }.getOrNull()
    }

    /** 기사 종류 판정. 티켓 → 콘서트 → 음방 출연 → 발매 순으로 보고, 아무것도 아니면 뉴스. */
    fun kindOf(text: String): String = when {
        // Order matters: ticket is tested before concert, so a concert ticketing article counts as
        // "ticket".
        Regex("""티켓\s*오픈|티켓팅|예매\s*(?:오픈|시작|를 시작|가 시작)|선예매|일반\s*예매|팬클럽\s*예매""")
            .containsMatchIn(text) -> "ticket"
        Regex("""콘서트|팬미팅|팬콘|월드\s*투어|투어(?!스)|단독\s*공연|앙코르""").containsMatchIn(text)
            -> "concert"
        // A show needs both a show name and an appearance word. A bare mention of the show falls
        // through to release/news.
        showIn(text) != null && Regex("""출연|무대|라인업|컴백\s*무대|1위|출격""")
            .containsMatchIn(text) -> "show"
        Regex("""컴백|발매|정규|미니\s*\d|싱글|앨범|신곡|선공개|음원\s*공개""").containsMatchIn(text)
            -> "release"
        else -> "news"
    }

    /**
     * Returns from itself when it is already the wanted day.
     */
    fun nextDay(from: LocalDate, day: DayOfWeek): LocalDate {
        var d = from
        while (d.dayOfWeek != day) d = d.plusDays(1)
        return d
    }

    /** 기사 하나 → 이벤트. 날짜를 못 찾으면 발행일의 뉴스로 남긴다. 확정 시간은 본문에 적힌 것만. */
    fun fromNews(
        title: String, desc: String, link: String, pub: LocalDate,
        artist: String, src: String = "네이버 뉴스",
    ): IdolEvent {
        val text = "$title $desc"
        val kind = kindOf(text)
        val found = dates(text, pub)
        fun event(kind: String, date: LocalDate, time: LocalTime?, name: String = title.trim().take(60)) =
            IdolEvent(kind, artist, name, date, time, link, "", src)
        when (kind) {
            "show" -> {
                // kindOf returns "show" only when showIn found a show, so this is non-null.
                val show = showIn(text)!!
                // 본문에 적힌 날짜 중 해당 요일. 적힌 게 없으면 발행일부터 첫 해당 요일.
                val d = found.firstOrNull { it.first.dayOfWeek == show.day }?.first
                    ?: nextDay(pub, show.day)
                return event("show", d, null, "${show.name}(${show.ch})")
            }
            "release" -> {
                // 발매일은 본문에 적힌 날짜(발행일 포함 이후) 중 첫 번째.
                val d = found.firstOrNull { !it.first.isBefore(pub) }
                    ?: return event("news", pub, null)
                // 발행일보다 미래이고 예고성 표현이 있으면 컴백으로 본다.
                return if (d.first.isAfter(pub) && Regex("""컴백|발매\s*(?:예정|확정)|확정|예고""")
                        .containsMatchIn(text))
                    // A comeback needs a date strictly after publication plus announcing wording.
                    // A same-day date stays a release.
                    event("comeback", d.first, d.second)
                else event("release", d.first, d.second)
            }
            "ticket", "concert" -> {}
            else -> return event("news", pub, null)
        }
        val at = when {
            // For tickets, a date near "티켓"/"예매" is preferred over the article's first date,
            // because the performance date is often written too.
            kind == "ticket" -> nearDate(text, Regex("""티켓|예매"""), pub) ?: found.firstOrNull()
            // 콘서트는 공연 날짜 — 기사에 여러 날짜(발매일/공연일)가 있으면 첫 매치가 틀릴 수 있다.
            else -> found.firstOrNull()
        } ?: return event("news", pub, null)
        // Only ticket and concert events carry a place.
        return IdolEvent(kind, artist, title.trim().take(60), at.first, at.second, link, "", src, placeIn(text))
    }

    /** 기준어 바로 뒤 30자에서 첫 날짜를, 없으면 바로 앞 30자에서 마지막 날짜를 집는다. */
    private fun nearDate(text: String, near: Regex, base: LocalDate): Pair<LocalDate, LocalTime?>? {
        // The forward window starts at the keyword itself and spans 30 chars. The backward window
        // takes the nearest preceding date.
        val at = near.find(text)?.range?.first ?: return null
        return dates(text.substring(at, minOf(at + 30, text.length)), base).firstOrNull()
            ?: dates(text.substring(maxOf(at - 30, 0), at), base).lastOrNull()
    }

    private fun placeIn(text: String): String = Regex(
        """(KSPO\s*DOME|고척(?:스카이)?돔|잠실(?:실내|주경기장|올림픽주경기장)?|""" +
                """인스파이어\s*아레나|올림픽공원\s*\S+|킨텍스|월드컵경기장|체조경기장|""" +
                """핸드볼경기장|블루스퀘어|[가-힣]+아트홀)"""
    ).find(text)?.value ?: ""

    /** 아티스트 프로필에서 days일 이내(기본 7일)의 생일·데뷔기념을 만든다. */
    fun anniversaries(i: Idol, from: LocalDate, days: Int = 7): List<IdolEvent> {
        val out = mutableListOf<IdolEvent>()
        i.members.forEach { m ->
            val b = runCatching { LocalDate.parse(m.birth) }.getOrNull() ?: return@forEach
            around(from, days, b)?.let {
                out += IdolEvent("birthday", i.ko, "${if (i.solo) i.ko else m.ko} 생일",
                    it, null, "", "", "공개 프로필")
            }
        }
        runCatching { LocalDate.parse(i.debut) }.getOrNull()?.let { deb ->
            around(from, days, deb)?.let {
                val years = it.year - deb.year
                // A zero years count (anniversary in the debut year itself) produces no event.
                if (years > 0) out += IdolEvent("anniversary", i.ko,
                    "${i.ko} 데뷔 ${years}주년", it, null, "", "", "공개 프로필")
            }
        }
        return out
    }

    private fun around(from: LocalDate, days: Int, birth: LocalDate): LocalDate? =
        listOf(from.year, from.year + 1).firstNotNullOfOrNull { y ->
            val d = runCatching { birth.withYear(y) }.getOrNull() ?: return@firstNotNullOfOrNull null
            // The window includes both ends: from through from+days. Because withYear clamps a 29
            // February to the 28th in non-leap years, such birthdays appear on the 28th.
            if (!d.isBefore(from) && !d.isAfter(from.plusDays(days.toLong()))) d else null
        }

    /** 보존 윈도우 + 키 병합. 뉴스만 3일 전까지 남긴다. */
    fun tidy(events: List<IdolEvent>, from: LocalDate, days: Int = 120): List<IdolEvent> =
        events.filter { e ->
            val d = e.date ?: return@filter false
            // News is kept from 3 days back, and other kinds from today on. A null date is always
            // dropped. Within a key group, a time (4) outweighs image plus place (2+1), so a timed
            // copy always wins. The sort puts non-news first by ascending date and news after it,
            // newest first. Untimed events go last, and ORDER breaks ties.
            d <= from.plusDays(days.toLong()) && if (e.kind == "news") !d.isBefore(from.minusDays(3))
            else !d.isBefore(from)
        }.groupBy { it.key }.map { (_, group) ->
            // 같은 스케줄을 여러 기사가 말할 때 하나로 — 시간·이미지·장소가 있는 쪽을 남긴다
            group.maxBy { (if (it.time != null) 4 else 0) + (if (it.image.isNotEmpty()) 2 else 0) + (if (it.place.isNotEmpty()) 1 else 0) }
        }.sortedWith(compareBy({ if (it.kind == "news") 1 else 0 },
            { if (it.kind == "news") -it.date!!.toEpochDay() else it.date!!.toEpochDay() },
            { it.time ?: LocalTime.MAX }, { ORDER.indexOf(it.kind) }))

    /** 이번 주 = 오늘부터 다가오는 일요일까지(오늘이 일요일이면 다음 주 일요일까지). */
    fun thisWeek(events: List<IdolEvent>, today: LocalDate): List<IdolEvent> {
        // On a Sunday, the week runs to the following Sunday rather than ending today.
        val start = if (today.dayOfWeek == DayOfWeek.SUNDAY) today.plusDays(1) else today
        val sunday = nextDay(start, DayOfWeek.SUNDAY)
        return events.filter { it.date != null && !it.date.isBefore(today) && !it.date.isAfter(sunday) }
    }

    /** 시각이 없으면 전날 10:00 한 번, 있으면 하루 전과 10분 전. */
    fun ticketTimes(e: IdolEvent): List<Pair<LocalDateTime, String>> {
        if (e.kind != "ticket" || e.date == null) return emptyList()
        // Without a time, only one alert is made: 10:00 the day before.
        val at = e.at ?: return listOf(e.date.minusDays(1).atTime(10, 0) to "d1")
        return listOf(at.minusDays(1) to "d1", at.minusMinutes(10) to "m10")
    }

    /** 신규 감지 + 당일 알림. 호출부가 넣은 events로만 판단한다.
     *  sent: 이미 보낸 알림 키. known: 저장된 이벤트 키(신규 판정용). */
    fun alerts(
        events: List<IdolEvent>, today: LocalDate,
        sent: Set<String>, known: Set<String>,
    ): List<IdolAlert> = events.mapNotNull { e ->
        val d = e.date ?: return@mapNotNull null
        // For example, "3/7 09:05", or "3/7" when there is no time.
        val md = "${d.monthValue}/${d.dayOfMonth}" + (e.time?.let { " %02d:%02d".format(it.hour, it.minute) } ?: "")
        // "day:" and "new:" keys differ, so the same event can raise both kinds on different days
        // without being deduplicated against each other.
        val alert = when {
            e.kind == "release" && d == today ->
                IdolAlert("day:${e.key}",
                    "💿 " + ToolText.t(R.string.t_is_release, e.artist), e.title +
                            (if (e.time != null) " · %02d:%02d".format(e.time.hour, e.time.minute) else ""),
                    false, 1, e.link)
            e.kind == "comeback" && d == today ->
                IdolAlert("day:${e.key}", "💿 " + ToolText.t(R.string.t_is_comeback_today, e.artist), e.title,
                    false, 1, e.link)
            e.kind == "show" && d == today ->
                IdolAlert("day:${e.key}", "📺 " + ToolText.t(R.string.t_is_today, e.title),
                    ToolText.t(R.string.t_is_appear, e.artist), false, 3, e.link)
            e.kind == "birthday" && d == today ->
                IdolAlert("day:${e.key}", "🎂 " + ToolText.t(R.string.t_is_today, e.title), e.artist, false, 4)
            e.kind == "anniversary" && d == today ->
                IdolAlert("day:${e.key}", "🎉 " + ToolText.t(R.string.t_is_today, e.title), e.artist, false, 4)
            // 신규(미래 날짜에서 처음 등장)
            e.kind == "comeback" && d.isAfter(today) && e.key !in known ->
                IdolAlert("new:${e.key}", "📢 " + ToolText.t(R.string.t_is_comeback, e.artist, md), e.title,
                    false, 2, e.link)
            // 장소가 있으면 덧붙여 어느 공연인지 식별한다.
            e.kind == "concert" && d.isAfter(today) && e.key !in known ->
                IdolAlert("new:${e.key}", "🎤 " + ToolText.t(R.string.t_is_concert, e.artist, md),
                    e.title + (if (e.place.isNotEmpty()) " · ${e.place}" else ""),
                    false, 2, e.link)
            e.kind == "ticket" && d.isAfter(today) && e.key !in known ->
                IdolAlert("new:${e.key}", "🎟 " + ToolText.t(R.string.t_is_ticket, e.artist, md), e.title,
                    false, 2, e.link)
            else -> null
        }
        // Alerts already sent are dropped. distinctBy then collapses events sharing a key within
        // this batch.
        alert?.takeIf { it.key !in sent }
    }.distinctBy { it.key }

    /** 긴급이 아니면 마지막 한 칸은 남겨 둔다. */
    fun allow(sentToday: Int, urgent: Boolean, cap: Int = CAP) =
        if (urgent) sentToday < cap else sentToday < cap - 1

    /** 긴급 우선, rank 순으로 고르며 뽑는 즉시 카운트한다. */
    fun pick(cands: List<IdolAlert>, sentToday: Int, cap: Int = CAP): List<IdolAlert> {
        // Sorted urgent first, then by ascending rank. With cap 4 and sentToday 2, one non-urgent
        // alert gets in (2 < 3). After that, only urgent ones pass while the count is below 4.
        val out = mutableListOf<IdolAlert>()
        var sent = sentToday
        cands.sortedWith(compareBy({ !it.urgent }, { it.rank }))
            .forEach { if (allow(sent, it.urgent, cap)) { out += it; sent++ } }
        return out
    }

    /** 오늘 일정(뉴스 제외)을 아티스트별로 묶은 한 줄. */
    fun briefLine(events: List<IdolEvent>, today: LocalDate): String =
        events.filter { it.date == today && it.kind != "news" }.groupBy { it.artist }
            .entries.joinToString(" / ") { (artist, items) ->
                "$artist: " + items.joinToString(", ") { e ->
                    val icon = e.icon
                    val what = when (e.kind) {
                        "ticket" -> "티켓 오픈"; "comeback", "release" -> "발매 ${e.title.take(20)}"
                        "show" -> "${e.title} 출연"; else -> e.title.take(24)
                    }
                    "$icon $what" + (e.time?.let { " %02d:%02d".format(it.hour, it.minute) } ?: "")
                }
            }
}
