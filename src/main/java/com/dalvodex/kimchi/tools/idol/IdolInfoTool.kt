/*
 * Answers an agent tool call about singers and idol groups by reading an action and a name from
 * JSON arguments, attaching a card to env.cards, and returning short text that tells the model how
 * to reply. run checks its branches in a fixed order: the weekly summary of saved artists, then
 * the full music-show lineup, then like and unlike, which change saved data and the event cache,
 * and finally a lookup through IdolApi.schedule whose events are cached and filtered by kind.
 * schema and label list the same nine actions, for the model and for the progress label.
 */
package com.dalvodex.kimchi.tools.idol

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.TItem
import com.dalvodex.kimchi.Taste
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import com.dalvodex.kimchi.tools.data.KimchiData
import org.json.JSONArray
import org.json.JSONObject

/** 🎤 아이돌·가수 일정·정보 카드 도구.
 *  now·concert·album·shows·news·birthday 로 일정·소식을 조회해 카드로 붙이고,
 *  like/unlike 로 좋아하는 가수를 저장·삭제, mine 으로 저장한 가수의 이번 주 일정을 보여 줌. */
class IdolInfoTool : AgentTool {
    override val name = "idol_info"

    /**
     * Only action is required; a blank name changes the meaning of most actions, as run shows.
     */
    override fun schema(): JSONObject {
        return ToolKit.fn(name,
            "🎤 아이돌·가수 일정·정보 카드(사진·일정·링크, 카드 자동). action: now='OO 요즘 뭐 해?'(앞으로 일정+최근 앨범+소식) · concert='OO 콘서트 언제야?'(공연·팬미팅·티켓 오픈) · album=최신 앨범·발매 예정 · shows='이번 주 음방 라인업'(name 비우면 전체 라인업, 있으면 그 가수 출연) · news=최근 소식 · birthday=생일·기념일 · like=좋아하는 가수 저장(묻지 말고: '좋아하는 아이돌은 OO', 'OO 팬이야', 대화·검색에서 자주 나오면) · unlike=빼기 · mine=내 가수 이번 주 일정. 그룹·멤버·영문·한글·별명 다 됨(카리나→에스파). 저장한 가수는 김치가 알아서 컴백·발매·공연·티켓 오픈(하루 전·10분 전)·음방·생일을 알림",
            JSONObject()
                .put("action", JSONObject().put("type", "string").put("enum",
                    JSONArray(listOf("now", "concert", "album", "shows", "news", "birthday",
                        "like", "unlike", "mine"))))
                .put("name", ToolKit.s("가수·그룹·멤버 이름(예: 에스파, 카리나, BTS 정국, 아이유)")),
            listOf("action"))
    }

    /**
     * A blank or unknown action falls through to the news label, and shows appends the name only
     * when one is given.
     */
    override fun label(args: JSONObject): String {
        val name = args.optString("name")
        return when (args.optString("action")) {
            "album" -> "💿 " + ToolText.t(R.string.t_lbm_album, name)
            "concert" -> "🎤 " + ToolText.t(R.string.t_lbm_concert, name)
            "shows" -> "📺 " + ToolText.t(R.string.t_lb_004) +
                (if (name.isNotBlank()) " · $name" else "")
            "like" -> "💛 " + ToolText.t(R.string.t_lb_002) + " · $name"
            "unlike" -> "💛 " + ToolText.t(R.string.t_lb_003) + " · $name"
            "mine" -> "💛 " + ToolText.t(R.string.t_lbm_my_artists)
            else -> "🎤 " + ToolText.t(R.string.t_lbm_news, name)   // now·news·birthday·그외
        }
    }

    override fun run(env: ToolEnv, args: JSONObject): String {
        val ctx = env.ctx
        KimchiData.bind(ctx)
        val today = IdolWatch.today()
        // A call that passes only a name is treated as now.
        val action = args.optString("action").ifBlank { "now" }
        val q = args.optString("name").trim()
        val following = IdolFans.list(ctx)
        val followingLabels = following.map { it.label }

        // 이름이 없으면(shows 제외) 저장한 가수의 이번 주 일정으로 답함
        if (action == "mine" || (q.isBlank() && action != "shows")) {
            // This branch handles mine, and also a blank name with any action except shows, so
            // concert with an empty name returns the weekly summary rather than an error.
            if (following.isEmpty()) return "저장된 좋아하는 가수 없음 → 사용자에게 '좋아하는 가수를 말해 주면 일정을 챙겨 드릴게요'라고 짧게"
            val sb = StringBuilder()
            for (f in following) {
                // News items are dropped so that the card and text list only dated schedule
                // entries, and each title is cut to 20 characters.
                val week = IdolSchedule.thisWeek(IdolWatch.events(ctx, f), today).filter { it.kind != "news" }
                // One card is added per saved artist, so three saved artists give three cards.
                env.cards.put(IdolCards.card(f, "💛 " + ToolText.t(R.string.t_ii_week, f.label), week, emptyList(), today, true))
                sb.append(f.label).append(": ")
                    .append(if (week.isEmpty()) "이번 주 일정 없음"
                    else week.joinToString(", ") { IdolCards.day(it.date, today) + " " + it.icon + it.title.take(20) }).append("\n")
            }
            return sb.toString() + "(카드 붙음. 한두 줄로만 말할 것)"
        }

        // ─ 음악방송 라인업(이름 생략 시 전체) ─
        if (action == "shows" && q.isBlank()) {
            // Only shows with a blank name reaches this branch; a named shows request falls
            // through to the per-artist lookup.
            val lineup = IdolApi.lineup(today)
            if (lineup.isEmpty()) return "이번 주 음방 라인업 기사를 못 찾음(서버 응답 없음) → 방송사 출연진 페이지를 browser_open 으로 열어 보여 줄 것: 뮤직뱅크 https://program.kbs.co.kr/2tv/enter/musicbank/pc/index.html"
            env.cards.put(IdolCards.lineupCard(lineup, followingLabels, today))
            // Each lineup entry splits into a show and its performer names, and the date is the
            // next occurrence of that show's weekday.
            return lineup.joinToString("\n") { (show, names) ->
                "${IdolCards.day(IdolSchedule.nextDay(today, show.day), today)} ${show.name}: ${names.joinToString(", ")}"
            } + "\n(카드 붙음)"
        }

        val idol = IdolNames.findOrRaw(q)
        // Saved status is matched by label, so the resolved label has to equal the stored one.
        val followed = followingLabels.contains(idol.label)

        // ─ 좋아한다고 말하면 → 바로 저장 ─
        if (action == "like") {
            // The artist is saved first and its cache cleared, and the fetch is wrapped so that a
            // failure still saves the artist and shows an empty card.
            IdolFans.add(ctx, idol)
            IdolWatch.forgetCache(ctx, idol.label)
            val evs = runCatching { IdolWatch.events(ctx, idol, true) }.getOrDefault(emptyList())
            env.cards.put(IdolCards.card(idol, "💛 " + ToolText.t(R.string.t_ii_follow, idol.label),
                evs.filter { it.kind != "news" }.ifEmpty { evs }, emptyList(), today, true, 5))
            return "저장함: ${idol.label}${if (idol.idol == null) "(이름표에 없는 가수 — 들은 이름으로 찾음)" else ""}. " +
                "앞으로 컴백·발매·공연·티켓 오픈·음방·생일을 알아서 알림(하루 4개까지). " +
                "한 줄로 '챙길게요'만"
        }
        if (action == "unlike") {
            // Removal uses saveName rather than label, and any failure is swallowed, so unlike
            // always reports success.
            runCatching { Taste.forget(ctx, TItem("music", idol.saveName)) }
            IdolWatch.forgetCache(ctx, idol.label)
            return "뺐음: ${idol.label}"
        }

        // ─ 조회: 일정 자료 받기 ─
        val (events, albums) = runCatching {
            // Albums are requested only for now and album; on failure getOrElse returns from run
            // with the error message and a web-search fallback.
            IdolApi.schedule(idol, today, action in setOf("now", "album"))
        }.getOrElse { return "자료를 못 받음(${it.message}). web_search 로 찾아 show_links 로" }
        // Every fetched event is cached under the label before any action filter is applied.
        IdolWatch.keepCache(ctx, idol.label, events)

        // birthday ignores the fetched events and builds anniversaries for the next 365 days, but
        // only for recognized idols. The default takes the first 6 non-news events and the first 3
        // news items, so 10 schedule items and 5 news items give 9 entries.
        val show = when (action) {
            "news" -> events.filter { it.kind == "news" }
            "album" -> events.filter { it.kind in setOf("release", "comeback") }
            "shows" -> events.filter { it.kind == "show" }
            "concert" -> events.filter { it.kind in setOf("concert", "ticket") }
            "birthday" -> idol.idol?.let { IdolSchedule.anniversaries(it, today, 365) }.orEmpty().sortedBy { it.date }
            else -> (events.filter { it.kind != "news" }.take(6) + events.filter { it.kind == "news" }.take(3))
        }
        val title = when (action) {
            "album" -> "💿 " + ToolText.t(R.string.t_lbm_album, idol.label)
            "news" -> "📰 " + ToolText.t(R.string.t_lbm_news, idol.label)
            "shows" -> "📺 " + ToolText.t(R.string.t_ii_shows, idol.label)
            "concert" -> "🎤 " + ToolText.t(R.string.t_ii_concert, idol.label)
            "birthday" -> "🎂 " + ToolText.t(R.string.t_ii_bday, idol.label)
            else -> "🎤 " + ToolText.t(R.string.t_ii_now, idol.label)
        }
        // An empty concert result returns instructions instead of a card, so the model does not
        // claim that no concert exists.
        if (action == "concert" && show.isEmpty())
            return "${idol.label} 공연·예매 공지를 뉴스에서 찾지 못함. 공연 일정을 직접 조회한 것이 아니니 " +
                "'예정된 공연이 없다'고 말하지 말 것. 바로 web_search 로 '${idol.label} 콘서트 일정 예매'를 찾아, 확인된 날짜·장소·예매처만 출처와 함께 답하고, 그래도 없으면 '아직 공지를 찾지 못했어요'라고 말하기"
        env.cards.put(IdolCards.card(idol, title, show,
            if (action in setOf("now", "album")) albums else emptyList(), today, followed))
        // At most 8 lines are listed; a time of 19:05 becomes " 19:05", and a place is appended
        // after @.
        val lines = show.take(8).joinToString("\n") { e ->
            IdolCards.day(e.date, today) + (e.time?.let { String.format(" %02d:%02d", it.hour, it.minute) } ?: "") +
                " ${e.icon} ${e.title}" + (if (e.place.isNotEmpty()) " @${e.place}" else "")
        }
        val albLine = if (action in setOf("now", "album"))
            // Up to 3 albums are listed, with an empty date shown as "()".
            albums.take(3).joinToString(", ") { "${it.title}(${it.date ?: ""})" } else ""
        return buildString {
            append(title).append("\n").append(lines.ifEmpty { "앞으로 잡힌 일정 없음" }).append("\n")
            if (albLine.isNotEmpty()) append("최근 앨범: ").append(albLine).append("\n")
            // This hint is added only for recognized names that are not yet saved.
            if (!followed && idol.idol != null) append("(아직 최애 아님 — 사용자가 좋아한다고 말한 적 있으면 like 로 저장)\n")
            append("(카드 붙음. 날짜·이름만 짧게 말하고 카드 내용을 다시 늘어놓지 말 것. 예매·결제는 사용자가)")
        }
    }
}
