/*
 * Shows movie and TV information as poster cards for an agent, and returns a short text summary
 * that also guides the agent's next step. run picks one of three paths from the action argument,
 * and each path posts cards through MovieCards.put before it returns its text. The info path
 * searches, picks the best match, checks it against yesterday's box office titles to set the
 * in-theater flag, then fetches details and scores. If the search reports no key, a free path
 * builds the card from KMDb and saAPI results instead. Box office falls back to now playing when
 * empty, and failures become instructions to use web_search.
 */
package com.dalvodex.kimchi.tools.movie

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

/**
 * 영화·드라마 정보 + 포스터 카드.
 *  · info      → TMDB 검색·상세 카드. TMDB 키가 없으면 KMDb + saAPI(OTT·평점·포스터)로 카드
 *  · boxoffice → 어제 박스오피스 + TMDB 포스터 (비어 있으면 now 로 대신)
 *  · now       → TMDB 한국 상영작
 * 키가 없거나 실패하면 web_search 로 대신 찾도록 안내한다.
 */
class MovieInfoTool : AgentTool {
    override val name = "movie_info"

    /**
     * Only action is required; title, year and kind are optional hints used by the info path.
     */
    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "영화·드라마 정보(TMDB 한국어, KOBIS 박스오피스) → 포스터 카드(movies)를 바로 보여 준다. " +
            "action: info(title: 줄거리·감독·출연·개봉·러닝타임·평점·예고편·한국 OTT·극장 상영 여부) | " +
            "boxoffice(어제 박스오피스 순위) | now(지금 극장 상영작). " +
            "극장 상영 중이면 '이거 지금 극장에서 해?'에 movie_times 로 시간표까지 이어 간다",
        JSONObject()
            .put("action", JSONObject().put("type", "string").put("enum", JSONArray(listOf("info", "boxoffice", "now"))))
            .put("title", ToolKit.s("작품 제목(info)"))
            .put("year", ToolKit.s("개봉 연도(같은 제목 여럿일 때)"))
            .put("kind", JSONObject().put("type", "string").put("enum", JSONArray(listOf("movie", "tv", "any")))
                .put("description", "영화|시리즈(모르면 any)")),
        listOf("action")
    )

    override fun label(a: JSONObject): String {
        // With no title the action is shown instead, e.g. {"action":"now"} gives a label ending in
        // "· now".
        val q = a.optString("title").ifEmpty { a.optString("action") }
        return "🎬 ${ToolText.t(R.string.t_lb_007)} · $q"
    }

    /**
     * A missing action defaults to info, and any unrecognised action also goes to info. NoKey from
     * any path ends here, and other exception messages are cut to 60 characters.
     */
    override fun run(env: ToolEnv, a: JSONObject): String = try {
        when (a.optString("action", "info")) {
            "boxoffice" -> boxoffice(env)
            "now" -> nowPlaying(env)
            else -> info(env, a)
        }
    } catch (nk: MovieApi.NoKey) {
        "영화 정보 서버·키가 아직 없음(넷플릭스·디즈니+ '어디서 봐?'는 ott_where 로 됨) → " +
        "사용자에게 '설정 → 영화·OTT 에 TMDB 키를 넣으면 포스터·볼 수 있는 곳이 나와요(무료, themoviedb.org)'라고 짧게 알리고, 지금은 web_search 로 찾아 show_links 카드로 보여 준다"
    } catch (e: Exception) {
        "영화 정보 받기 실패(${e.message?.take(60)}). web_search 로 대신 찾기"
    }

    // ── info ────────────────────────────────────────────────────────────────────
    private fun info(env: ToolEnv, args: JSONObject): String {
        val q = args.optString("title").trim()
        if (q.isEmpty()) return "title 이 필요해요"
        // "any" or any other value becomes an empty string, so the search is not limited by kind.
        val kind = args.optString("kind").takeIf { it == "movie" || it == "tv" }.orEmpty()
        val results: List<Title>
        // Only a NoKey from this search call switches to the free path; a NoKey from the later
        // detail calls reaches run's handler.
        try {
            results = MovieApi.search(env.ctx, q, kind)
        } catch (nk: MovieApi.NoKey) {
            return infoFree(env, q, kind, args.optString("year")) // TMDB 없는 무료 경로
        }
        val y = args.optString("year")
        val best = MovieParse.best(results, q, y) ?: return "'$q' 을 못 찾았어요. 제목을 다시 묻거나 web_search"
        // A failing box office lookup is ignored, and the in-theater check then runs against an
        // empty list.
        val nowPlaying = runCatching { MovieApi.boxoffice(env.ctx).map { it.title } }.getOrDefault(emptyList())
        val inTheaters = MovieParse.inTheaters(best, nowPlaying)
        val detail = MovieApi.detail(env.ctx, best, inTheaters)
        // 상세나 평점 조회가 비면 안내 문구를 돌려준다
        val card = MovieApi.scored(env.ctx, detail ?: return "상세 정보를 못 받았어요") ?: return "상세 정보를 못 받았어요"
        MovieCards.put(env, "🎬 ${best.title}", listOf(card), "TMDB")
        // 같은 제목의 다른 작품이 있으면 최대 2개 안내
        val similar = results.filter { it.id != best.id && MovieParse.norm(it.title) == MovieParse.norm(best.title) }
            .take(2)
        val alt = if (similar.isEmpty()) "" else
            "\n같은 제목 다른 작품: " + similar.joinToString(", ") {
                "${it.title}(${it.year}, ${if (it.kind == "tv") "시리즈" else "영화"})"
            }
        // 극장 상영 중 → 사용자가 극장·시간을 물으면 이어 갈 도구 경로를 짧게 알려 줌.
        val theaterHint = if (card.optBoolean("theater"))
            "\n극장 상영 중 → 사용자가 극장·시간을 물으면 where_am_i→map_places('동네 영화관')→movie_times(movie='${best.title}')" else ""
        // The reply joins the card summary, any alternatives and the theater hint, then asks the
        // agent for a one or two line answer.
        return MovieCards.line(card) + alt + theaterHint +
            "\n카드에 포스터·볼 수 있는 곳·버튼이 이미 있으니 답은 1~2줄로 짧게(목록을 다시 늘어놓지 않는다)"
    }

    /** 무료 정보 경로(TMDB 없음): KMDb 카드에 saAPI 의 OTT·평점·이미지를 보강. */
    private fun infoFree(env: ToolEnv, q: String, kind: String, y: String): String {
        // KMDb is skipped for TV requests, and a failed lookup counts as no results.
        val kmdbHit = if (kind != "tv")
            MovieParse.kmdbBest(runCatching { MovieApi.kmdb(env.ctx, q, y) }.getOrDefault(emptyList()), q, y)
        else null
        val boxTitles = runCatching { MovieApi.boxoffice(env.ctx).map { it.title } }.getOrDefault(emptyList())
        // base is the KMDb card plus a theater flag, checked through a placeholder Title with id 0
        // and kind movie.
        val base = kmdbHit?.let {
            val kmdbCard = MovieParse.kmdbCard(it)
            kmdbCard.put(
                "theater",
                MovieParse.inTheaters(
                    Title(
                        0,
                        "movie",
                        kmdbCard.optString("title"),
                        date = kmdbCard.optString("date")
                    ),
                    boxTitles
                )
            )
        }
        // The saAPI search prefers the KMDb original title, then the KMDb title, and only then the
        // raw query.
        val search = (base?.optString("original")?.takeIf { it.isNotBlank() } ?: base?.optString("title") ?: q)
        val hits = runCatching { MovieApi.saSearch(env.ctx, search, kind) }.getOrDefault(emptyList())
        var hit = MovieParse.saBest(hits, base?.optString("title") ?: q)
        fun saOfficialTitle(s: JSONObject) = MovieParse.saTitle(s).title
        // KMDb 카드가 있을 때 saAPI 결과의 개봉연도와 정규화한 제목이 둘 다 다르면 다른 작품으로 보고 버린다.
        if (hit != null && base != null) {
            // A missing releaseYear reads as 0, so it never equals a real year. Example: saAPI
            // 2019 and KMDb 2020 with different normalized titles drops the hit, but a matching
            // year or title keeps it.
            val hitYear = hit.optInt("releaseYear").toString()
            val baseYear = base.optString("year")
            if (hitYear != baseYear && MovieParse.norm(saOfficialTitle(hit)) != MovieParse.norm(base.optString("title"))) {
                hit = null
            }
        }
        val saCard = hit?.let { MovieParse.saCard(it) }
        // Card order is the KMDb card first, then the saAPI card, otherwise a not-found reply.
        val card = base
            ?: if (saCard != null) {
                // KMDb 카드가 없으면 saAPI 카드를 쓴다. 검색어가 한국어인데 카드 제목이 한국어가 아니면
                // 검색어를 제목으로 올리고 원래 제목은 original 로 둔다.
                saCard.apply {
                    // Example: query "기생충" and saAPI title "Parasite" give title "기생충" and
                    // original "Parasite".
                    val hasHangul = Regex("[가-힣]").containsMatchIn(q)
                    if (hasHangul && !Regex("[가-힣]").containsMatchIn(optString("title"))) {
                        put("original", optString("title"))
                        put("title", q.trim())
                    }
                }
            } else return "'$q' 을 못 찾았어요. 제목을 다시 묻거나 web_search"
        // Providers, links and imdb always come from saAPI, while image and rating only fill
        // blanks.
        if (base != null && saCard != null) {
            base.put("providers", saCard.optJSONArray("providers")).put("links", saCard.optJSONObject("links"))
                .put("imdb", saCard.optString("imdb"))
            // 비어 있는 이미지·평점은 saAPI 값으로 채운다.
            if (base.optString("image").isBlank()) base.put("image", saCard.optString("image"))
            if (base.optString("rating").isBlank()) base.put("rating", saCard.optString("rating")).put("rating_src", "평점")
        }
        // 평점 보강(반환값은 쓰지 않는다)
        MovieApi.scored(env.ctx, card)

        // Only the sources that were used are credited, and at least one always is, since the
        // no-card case has already returned.
        val attribution = listOfNotNull(
            kmdbHit?.let { "KMDb(한국영상자료원)" },
            hit?.let { "Streaming Availability(Movie of the Night)" }
        ).joinToString(" · ")
        MovieCards.put(env, "🎬 ${card.optString("title")}", listOf(card), attribution)
        // With no saAPI hit, the reply tells the agent which services were checked and which could
        // not be.
        return MovieCards.line(card) +
            (if (hit == null) "\n볼 수 있는 곳: 넷플릭스·디즈니+·프라임·애플TV 에서는 못 찾음(티빙·쿠팡·웨이브·왓챠는 확인 못 함)" else "") +
            (if (card.optBoolean("theater")) "\n극장 상영 중 → 사용자가 극장·시간을 물으면 where_am_i→map_places('동네 영화관')→movie_times(movie='${card.optString("title")}')" else "") +
            "\n카드에 포스터·볼 수 있는 곳·버튼이 이미 있으니 답은 1~2줄로 짧게(목록을 다시 늘어놓지 않는다)"
    }

    // ── boxoffice ───────────────────────────────────────────────────────────────
    private fun boxoffice(env: ToolEnv): String {
        // An empty result triggers the fallback, while a NoKey thrown here reaches run's handler.
        val bo = MovieApi.boxoffice(env.ctx)
        if (bo.isEmpty()) // KOBIS 없음/빈 값 → TMDB 한국 상영작으로 대신
            return nowPlaying(env, "박스오피스 키·서버가 없어 TMDB 한국 상영작으로 대신")
        // Each of the top 10 entries is searched using the first four characters of its opening
        // date as the year. Failures and misses are dropped, so there may be fewer cards than the
        // 10 titles in the text. "%,d" groups by the default locale, e.g. 1234567 becomes "누적
        // 1,234,567명".
        val cards = bo.take(10).mapNotNull { d ->
            val best = runCatching { MovieParse.best(MovieApi.search(env.ctx, d.title, "movie"), d.title, d.openDt.take(4)) }.getOrNull()
            best?.let { MovieParse.card(it, inTheaters = true, rank = d.rank, note = if (d.audiAcc > 0) "누적 " + "%,d".format(d.audiAcc) + "명" else "") }
        }
        MovieCards.put(env, "🎟 어제 박스오피스", cards, "영화진흥위원회 통합전산망 오픈API · 포스터 TMDB")
        // The date comes from the device clock and is shown only in the text, not used in the
        // lookup.
        val yesterday = LocalDate.now().minusDays(1)
        return "어제($yesterday) 박스오피스: " +
            bo.take(10).joinToString(", ") { "${it.rank}위 ${it.title}" } +
            "\n카드에 포스터·볼 수 있는 곳·버튼이 이미 있으니 답은 1~2줄로 짧게(목록을 다시 늘어놓지 않는다)"
    }

    // ── now playing ─────────────────────────────────────────────────────────────
    private fun nowPlaying(env: ToolEnv, why: String = ""): String {
        val j = MovieApi.tmdb(env.ctx, "/movie/now_playing", mapOf("region" to "KR"))
        // Results are sorted by popularity before the top 8 are taken, so rank is the position in
        // that order, from 1 to 8.
        val kr = MovieParse.results(j, "movie").sortedByDescending { it.popularity }.take(8)
        val cards = kr.mapIndexed { i, t -> MovieParse.card(t, inTheaters = true, rank = i + 1) }
        MovieCards.put(env, "🎟 지금 극장에서", cards, "TMDB")
        // The reason line is added only when boxoffice falls back to this path.
        return (if (why.isNotEmpty()) "$why\n" else "") +
            "한국 극장 상영작: " + kr.joinToString(", ") { it.title } +
            "\n카드에 포스터·볼 수 있는 곳·버튼이 이미 있으니 답은 1~2줄로 짧게(목록을 다시 늘어놓지 않는다)"
    }
}
