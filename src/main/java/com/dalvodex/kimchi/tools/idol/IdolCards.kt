/*
 * Builds JSON card objects for idol information: a general idol card, an alert card and a
 * music-show lineup card. card assembles an image, a subtitle, event rows from row, album entries
 * from albumJson, a source line from sources and a button list. alertCard reuses card with no
 * albums, mine set and at most five rows. row and lineupCard both format dates through day,
 * measured against the caller's today.
 */
package com.dalvodex.kimchi.tools.idol

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.ToolText
import java.time.LocalDate
import java.time.format.TextStyle
import org.json.JSONArray
import org.json.JSONObject

object IdolCards {

    /**
     * A null date gives an empty string, and a null lookup falls back to the Korean literal.
     * Example: 3 March, with today 1 March, gives "3/3(" plus the short localized weekday and ")".
     */
    fun day(d: LocalDate?, today: LocalDate): String {
        if (d == null) return ""
        val w = d.dayOfWeek.getDisplayName(TextStyle.SHORT, ToolText.locale())
        return when (d) {
            today -> ToolText.tn(R.string.t_ic_today) ?: "오늘"
            today.plusDays(1) -> ToolText.tn(R.string.t_ic_tomorrow) ?: "내일"
            else -> "${d.monthValue}/${d.dayOfMonth}($w)"
        }
    }

    /**
     * Time is zero-padded, so 9:05 becomes "09:05", and a missing time gives "". D-day is the
     * epoch-day difference, so an event five days ahead gives "D-5". A null date also gives "".
     */
    fun row(e: IdolEvent, today: LocalDate): JSONObject = JSONObject()
        .put("icon", e.icon).put("kind", e.kind)
        .put("date", day(e.date, today))
        .put("time", e.time?.let { "%02d:%02d".format(it.hour, it.minute) } ?: "")
        .put("title", e.title).put("place", e.place).put("link", e.link)
        .put("artist", e.artist)
        // 뉴스가 아닌 1~99일 남은 일정만 D-day 표시
        .put("dday", e.date?.let { (it.toEpochDay() - today.toEpochDay()).takeIf { d -> d in 1..99 && e.kind != "news" }?.let { d -> "D-$d" } }
            ?: "")

    fun albumJson(a: Album): JSONObject = JSONObject().put("title", a.title)
        .put("date", a.date?.toString() ?: "").put("image", a.image)
        .put("link", a.link).put("kind", a.kind)

    /**
     * Event sources come before album sources. Blank ones are dropped and repeats keep only their
     * first position, joined with " · ", so empty lists give "".
     */
    fun sources(ev: List<IdolEvent>, al: List<Album>): String =
        (ev.map { it.src } + al.map { it.src }).filter { it.isNotBlank() }.distinct().joinToString(" · ")

    /** idol 카드 빌더. */
    fun card(hit: IdolHit, title: String, ev: List<IdolEvent>, al: List<Album>,
             today: LocalDate, mine: Boolean, maxRows: Int = 8): JSONObject {
        // 사진: 앨범 커버 우선, 없으면 이벤트 이미지
        val image = al.firstOrNull { it.image.isNotBlank() }?.image
            ?: ev.firstOrNull { it.image.isNotBlank() }?.image ?: ""
        // 부제: 영문명 · 데뷔 연도 · 최신 앨범
        val sub = listOf(hit.idol?.en?.takeIf { it != hit.label },
            hit.idol?.debut?.takeIf { it.isNotBlank() }
                ?.let { ToolText.t(R.string.t_ic_debut, it.take(4)) },
            al.firstOrNull()?.let { ToolText.t(R.string.t_ic_latest, it.title.take(22)) })
            .filterNotNull().joinToString(" · ")

        // The MV button always comes first. A ticket button is added only for the first ticket
        // event with a link, and the favorite button only when mine is false.
        val buttons = JSONArray().put(JSONObject().put("label", ToolText.t(R.string.t_ic_mv))
            .put("send", ToolText.t(R.string.t_ic_mv_send, hit.label)))
        ev.firstOrNull { it.kind == "ticket" && it.link.isNotBlank() }?.let {
            buttons.put(JSONObject().put("label", ToolText.t(R.string.t_ic_ticket)).put("url", it.link))
        }
        if (!mine) buttons.put(JSONObject().put("label", ToolText.t(R.string.t_ic_fav))
            .put("send", ToolText.t(R.string.t_ic_fav_send, hit.label)))

        // Items are capped at maxRows and albums at four. The image is "" when no album or event
        // has one.
        return JSONObject().put("type", "idol").put("title", title).put("name", hit.label)
            .put("sub", sub).put("image", image)
            .put("source", sources(ev, al)).put("mine", mine)
            .put("items", JSONArray(ev.take(maxRows).map { row(it, today) }))
            .put("albums", JSONArray(al.take(4).map { albumJson(it) }))
            .put("buttons", buttons)
    }

    /** 알림 카드: 앨범 없이 최대 5행. */
    fun alertCard(hit: IdolHit, a: IdolAlert, ev: List<IdolEvent>,
                  today: LocalDate = IdolWatch.today()): JSONObject =
        card(hit, a.title, ev, emptyList(), today, mine = true, maxRows = 5)

    /** 음악방송 라인업 카드. 내 아이돌이 포함된 출연자를 앞에 두고 💛로 표시한다. */
    fun lineupCard(rows: List<Pair<MusicShow, List<String>>>, mine: List<String>,
                   today: LocalDate): JSONObject {
        // Each show and member-list pair becomes one row, dated by IdolSchedule.nextDay.
        val items = rows.map { (show, members) ->
            val date = IdolSchedule.nextDay(today, show.day)
            // Sorting descending on a Boolean puts members matched in mine first, and the stable
            // sort keeps the rest in order. A member matches when any mine entry contains its name
            // as a substring. Only the first eight are shown.
            val sorted = members.sortedByDescending { n -> mine.any { it.contains(n) } }
            JSONObject().put("icon", "📺").put("kind", "show")
                .put("date", day(date, today))
                .put("title", "${show.name}(${show.ch})")
                .put("place", sorted.take(8).joinToString(", ") { n -> if (mine.any { it.contains(n) }) "💛$n" else n })
                .put("link", "")
        }
        // Unlike card, the lineup card always sets mine to true and has empty albums and buttons.
        return JSONObject().put("type", "idol").put("title", "📺 ${ToolText.t(R.string.t_ic_lineup)}")
            .put("source", ToolText.t(R.string.t_ic_lineup_src))
            .put("mine", true).put("items", JSONArray(items))
            .put("albums", JSONArray()).put("buttons", JSONArray())
    }
}
