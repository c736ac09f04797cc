/*
 * Answers agent tool calls about Korean streaming services. run dispatches on action to where,
 * fresh, popular, top10 or price. Each branch returns a text instruction for the agent, and some
 * also push poster cards through MovieCards or open a page with Browser.open. where fetches TMDB
 * and Streaming Availability results separately and merges them with TMDB as the base. It then
 * adds a Netflix note and checks whether the requested service is among the providers. fresh and
 * popular try Streaming Availability first and fall back to TMDB discovery or to opening the
 * service's own page.
 */
package com.dalvodex.kimchi.tools.movie

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** 한국 OTT 도구 — 작품을 어디서 볼 수 있나, 그 OTT 신작·인기작, 넷플릭스 Top 10, 요금제. */
class OttWhereTool : AgentTool {
    override val name = "ott_where"
    /**
     * Only action is required. kind also accepts "any", which where and fresh treat as no filter
     * and popular treats as movie.
     */
    override fun schema() = ToolKit.fn(name,
        "한국 OTT(넷플릭스·티빙·쿠팡플레이·디즈니+·웨이브·왓챠·애플TV·프라임 비디오·라프텔) → 포스터 카드(movies), 카드의 OTT 딱지를 누르면 그 앱이 열린다. " +
            "action: where(title: 어디서 볼 수 있나) | new(service: 그 OTT 에 한국에서 새로 들어온 작품) | " +
            "popular(service: 그 OTT 인기작 — 넷플릭스·디즈니+·애플TV·프라임은 카드, 티빙·쿠팡·웨이브·왓챠·라프텔은 약관상 읽지 않고 그 화면만 열어 줌) | " +
            "top10(넷플릭스 공식 한국 Top 10 페이지를 열어 보여 줌, kind=movie|tv) | " +
            "price(service 없으면 전부: 요금제·확인 날짜)",
        JSONObject()
            .put("action", JSONObject().put("type", "string").put("enum", JSONArray(listOf("where", "new", "popular", "top10", "price"))))
            .put("title", ToolKit.s("작품 제목(where)"))
            .put("service", ToolKit.s("넷플릭스|티빙|쿠팡플레이|디즈니+|웨이브|왓챠|애플TV|프라임 비디오|라프텔"))
            .put("kind", JSONObject().put("type", "string").put("enum", JSONArray(listOf("movie", "tv", "any"))).put("description", "영화|시리즈|둘 다")),
        listOf("action"))
    /**
     * Falls back to the action when title is empty, and trim drops the trailing space when service
     * is empty, so {action:"price"} gives "📺 OTT · price".
     */
    override fun label(a: JSONObject) = "📺 OTT · ${a.optString("title").ifEmpty { a.optString("action") }} ${a.optString("service")}".trim()

    override fun run(env: ToolEnv, a: JSONObject): String {
        return try {
            // A missing or unknown action goes to where, so a call carrying only a title still
            // works; a NoKey escaping any branch becomes the setup message, and any other
            // exception becomes a short failure line capped at 60 message characters.
            when (a.optString("action")) {
                "new" -> fresh(env, a)
                "popular" -> popular(env, a)
                "top10" -> top10(env, a)
                "price" -> price(a)
                else -> where(env, a)
            }
        } catch (noKey: MovieApi.NoKey) {
            "영화 정보 서버·키가 아직 없음(넷플릭스·디즈니+ '어디서 봐?'는 ott_where 로 됨) → 사용자에게 '설정 → 영화·OTT 에 TMDB 키를 넣으면 포스터·볼 수 있는 곳이 나와요(무료, themoviedb.org)'라고 짧게 알리고, 지금은 web_search 로 찾아 show_links 카드로 보여 준다"
        } catch (e: Exception) {
            "OTT 정보 받기 실패(${e.message?.take(60)})"
        }
    }

    private fun where(env: ToolEnv, a: JSONObject): String {
        val title = a.optString("title").trim()
        if (title.isEmpty()) return "title 이 필요해요"
        // Anything other than movie or tv becomes an empty string, meaning both kinds are
        // searched.
        val kind = a.optString("kind").takeIf { it == "movie" || it == "tv" } ?: ""

        // 양쪽 소스를 각각 받는다 — 하나가 죽어도 다른 쪽으로 전체가 죽지 않게.
        var noKey = false
        // Details are fetched only for the best search match, so no match also leaves tmdb null
        // without setting noKey.
        val tmdb = runCatching {
            // runCatching also swallows NoKey, so a missing key is recorded in noKey and tmdb is
            // null.
            MovieParse.best(MovieApi.search(env.ctx, title, kind), title)
                ?.let { MovieApi.detail(env.ctx, it) }
        }.onFailure { if (it is MovieApi.NoKey) noKey = true }.getOrNull()
        val saResults = runCatching {
            // When TMDB resolved the work, Streaming Availability is searched by its original
            // title first, then by TMDB's title, and by the user's text only when TMDB gave
            // nothing.
            val term = tmdb?.optString("original")?.takeIf { it.isNotBlank() } ?: tmdb?.optString("title") ?: title
            MovieApi.saSearch(env.ctx, term, kind)
        }.getOrDefault(emptyList())
        // The match is scored against TMDB's title and IMDb id, with an empty id when TMDB is
        // missing.
        val saHit = MovieParse.saBest(saResults, tmdb?.optString("title") ?: title, tmdb?.optString("imdb") ?: "")
        // merge is null only when TMDB is null and no SA card was built; the setup message is
        // returned only when the key is missing and SA found nothing.
        val merged = merge(tmdb, saHit)
            ?: return if (noKey && saHit == null) "영화 정보 서버·키가 아직 없음(넷플릭스·디즈니+ '어디서 봐?'는 ott_where 로 됨) → 사용자에게 '설정 → 영화·OTT 에 TMDB 키를 넣으면 포스터·볼 수 있는 곳이 나와요(무료, themoviedb.org)'라고 짧게 알리고, 지금은 web_search 로 찾아 show_links 카드로 보여 준다" else "'$title' 을 못 찾았어요"

        // 넷플릭스 링크가 있으면 그 작품의 넷플릭스 안내 문장을 note 에 붙인다.
        netflixNote(env, merged.optJSONObject("links")?.optString("넷플릭스").orEmpty())?.let { note ->
            merged.put("note", listOf(merged.optString("note"), note).filter { it.isNotBlank() }.joinToString(" · "))
        }
        MovieApi.scored(env.ctx, merged)

        // When no service argument is recognised, a service word inside the title itself is used.
        val want = MovieParse.serviceWord(a.optString("service")) ?: MovieParse.serviceWord(title)
        // The verdict compares names exactly, so want must match the provider names written on the
        // merged card.
        val has = merged.optJSONArray("providers")?.let {
            (0 until it.length()).map { i -> it.getJSONObject(i).optString("name") }
        } ?: emptyList()
        val src = listOfNotNull(if (tmdb != null) "TMDB" else null,
            if (saHit != null) "Streaming Availability(Movie of the Night)" else null).joinToString(" · ")
        MovieCards.put(env, "📺 ${merged.optString("title")} 어디서 봐?", listOf(merged), src)

        val svc = if (want != null) Ott.get(want) else null
        // TMDB 결과가 없고 SA 도 다루지 않는 OTT 면 그 OTT 검색 화면을 연다.
        if (svc != null && svc.name !in has && tmdb == null && svc.saId == null) {
            Browser.open(svc.search(merged.optString("title")))
            return "${svc.name}: 자료로는 확인 못 함 → ${svc.name} 검색 화면을 앱 안 브라우저로 열었음. 화면을 읽지 말고 '${svc.name}에 있는지 화면에서 확인해 보세요' 한 줄 + 다른 볼 곳은 카드에\n${MovieCards.line(merged)}\n카드에 포스터·볼 수 있는 곳·버튼이 이미 있으니 답은 1~2줄로 짧게(목록을 다시 늘어놓지 않는다)"
        }
        // Without a requested service the verdict is null and only the card line is returned.
        val verdict = want?.let { "$it: " + if (it in has) "있음" else "없음" }
        return listOfNotNull(verdict, MovieCards.line(merged)).joinToString("\n") +
            "\n카드에 포스터·볼 수 있는 곳·버튼이 이미 있으니 답은 1~2줄로 짧게(목록을 다시 늘어놓지 않는다)"
    }

    /** 같은 작품의 TMDB 결과와 SA 결과를 합친다. TMDB 를 기반으로 두고, 이름이 아직 없는 OTT 만
     *  SA 카드에서 보태며, 링크는 SA 카드 것으로 바꾼다. 한쪽만 있으면 그쪽 카드. */
    private fun merge(tmdb: JSONObject?, sa: JSONObject?): JSONObject? {
        // The card is built only when Streaming Availability matched, so a null sa returns the
        // TMDB object unchanged.
        val card = sa?.let { MovieParse.saCard(it) }
        if (tmdb == null) return card
        if (card == null) return tmdb
        // The TMDB object is mutated in place and returned, and its own providers array is
        // extended.
        val providers = tmdb.optJSONArray("providers") ?: JSONArray()
        // The set is seeded with TMDB names, and add returns false for duplicates: TMDB [넷플릭스]
        // plus SA [넷플릭스, 웨이브] gives [넷플릭스, 웨이브].
        val seen = (0 until providers.length()).map { providers.getJSONObject(it).optString("name") }.toMutableSet()
        card.optJSONArray("providers")?.let { more ->
            for (i in 0 until more.length()) {
                val p = more.getJSONObject(i)
                if (seen.add(p.optString("name"))) providers.put(p)
            }
        }
        tmdb.put("providers", providers)
        // The links are replaced wholesale by the card's links, or by an empty object, so TMDB's
        // links are dropped.
        tmdb.put("links", card.optJSONObject("links") ?: JSONObject())
        // The card's IMDb id is used only when TMDB had none.
        if (tmdb.optString("imdb").isBlank()) tmdb.put("imdb", card.optString("imdb"))
        return tmdb
    }

    /** 넷플릭스 링크의 작품 안내 문장. 받지 못했거나 비었으면 null. */
    private fun netflixNote(env: ToolEnv, netflixUrl: String): String? = runCatching {
        // A failure in extracting the id or fetching the note yields null, as does a blank note,
        // and where then leaves note untouched.
        val id = MovieParse.netflixId(netflixUrl)
        MovieApi.netflixNote(env.ctx, id)
    }.getOrNull()?.takeIf { it.isNotBlank() }

    /** 그 OTT 에 한국에서 새로 들어온 작품. SA 카탈로그가 있는 OTT 는 SA 신작 목록으로,
     *  없거나 비면 TMDB discover(watch_region=KR, 최근 30일)로 찾는다. */
    private fun fresh(env: ToolEnv, a: JSONObject): String {
        // A missing or unrecognised service defaults to 넷플릭스.
        val name = MovieParse.serviceWord(a.optString("service")) ?: "넷플릭스"
        val kind = a.optString("kind").takeIf { it == "movie" || it == "tv" }.orEmpty()
        // A null catalog skips straight to TMDB, and an empty or poster-less result also falls
        // through to it.
        MovieApi.saCatalog(name)?.let { cat ->
            val items = runCatching { MovieApi.saNew(env.ctx, cat, kind) }.getOrDefault(emptyList())
            // 포스터 이미지가 없는 건 뺀다.
            val shown = items.filter { it.second.optJSONObject("imageSet") != null }.take(8)
            if (shown.isNotEmpty()) {
                MovieCards.put(env, "🆕 $name 한국 신작",
                    shown.map { (code, sa) ->
                        MovieParse.saCard(sa, "${code.substring(5).replace("-", "/")} 추가")
                    },
                    "Streaming Availability(Movie of the Night)")
                return "$name 한국에 새로 들어온 작품: " +
                    shown.joinToString(", ") { (code, sa) -> "${MovieParse.saTitle(sa).title}(${code.substring(5)})" } +
                    "\n카드에 포스터·볼 수 있는 곳·버튼이 이미 있으니 답은 1~2줄로 짧게(목록을 다시 늘어놓지 않는다)"
            }
        }
        // The window is inclusive, from 30 days before the device's local date up to that date.
        val today = LocalDate.now()
        // Without a kind, both tv and movie are queried and merged.
        val kinds = when (kind) {
            "movie" -> listOf("movie")
            "tv" -> listOf("tv")
            else -> listOf("tv", "movie")
        }
        val hits = mutableListOf<Title>()
        for (k in kinds) {
            // A kind with no TMDB provider id for the service is skipped; if both are skipped,
            // hits stays empty and the not-found line is returned.
            val pid = MovieApi.providerId(env.ctx, name, k) ?: continue
            // Series filter on first air date and movies on primary release date.
            val dateKey = if (k == "tv") "first_air_date" else "primary_release_date"
            hits += MovieParse.results(
                MovieApi.tmdb(env.ctx, "/discover/$k", mapOf(
                    "watch_region" to "KR", "with_watch_providers" to "$pid",
                    "sort_by" to "popularity.desc",
                    "$dateKey.gte" to today.minusDays(30).toString(),
                    "$dateKey.lte" to today.toString())), k)
        }
        // Results from both kinds are ranked together by popularity, and only the top 8 with a
        // poster are kept.
        val shown = hits.filter { it.poster.isNotBlank() }.sortedByDescending { it.popularity }.take(8)
        if (shown.isEmpty()) return "$name 최근 30일 신작을 못 찾았어요"
        MovieCards.put(env, "🆕 $name 최근 신작", shown.map { t ->
            MovieParse.card(t, providers = listOf(Provider(name, "구독")))
        }, "TMDB")
        return "$name 최근 30일 신작: " + shown.joinToString(", ") { "${it.title}(${if (it.kind == "tv") "시리즈" else "영화"} ${it.date})" } +
            "\n카드에 포스터·볼 수 있는 곳·버튼이 이미 있으니 답은 1~2줄로 짧게(목록을 다시 늘어놓지 않는다)"
    }

    /** OTT 인기작. 넷플릭스는 top10 으로 넘기고, SA 가 다루는 OTT 는 이번 주 인기 카드로,
     *  그 밖의 OTT 는 목록을 읽지 않고 그 OTT 첫 화면만 연다. */
    private fun popular(env: ToolEnv, a: JSONObject): String {
        // An unrecognised service falls back to 넷플릭스, which also relies on Ott holding that entry.
        val svc = Ott.word(a.optString("service")) ?: Ott.get("넷플릭스")!!
        if (svc.name == "넷플릭스") return top10(env, a)
        // Anything but tv, including any, means movies.
        val kind = if (a.optString("kind") == "tv") "tv" else "movie"
        if (svc.saId != null) {
            val items = runCatching {
                // Any failure becomes an empty list, which ends in opening the service's home page
                // below.
                MovieApi.saFilters(env.ctx, emptyList(), kind, svc.saId, "popularity_1week")
            }.getOrDefault(emptyList())
            val shown = items.filter { MovieParse.saTitle(it).poster.isNotBlank() }.take(8)
            if (shown.isNotEmpty()) {
                MovieCards.put(env, "🔥 ${svc.name} 이번 주 인기 ${if (kind == "tv") "시리즈" else "영화"}",
                    shown.mapIndexed { i, sa -> MovieParse.saCard(sa, rank = i + 1) }, "Streaming Availability(Movie of the Night)")
                return "${svc.name} 이번 주 인기: " + shown.joinToString(", ") { MovieParse.saTitle(it).title } +
                    "\n카드에 포스터·볼 수 있는 곳·버튼이 이미 있으니 답은 1~2줄로 짧게(목록을 다시 늘어놓지 않는다)"
            }
        }
        // This is reached for services without a Streaming Availability id, or when no result had
        // a poster.
        Browser.open(svc.home)
        return "${svc.name} 인기작은 약관상 김치가 읽어 옮기지 않음 → ${svc.name} 첫 화면을 앱 안 브라우저로 열었음. " +
            "browser_read 하지 말고 '화면에서 인기작을 보세요' 한 줄만"
    }

    /** OTT 월 요금제. service 가 없으면 전부. */
    private fun price(a: JSONObject): String {
        // Several services can be named at once, and an empty list means every row is shown.
        val want = Ott.words(a.optString("service")).map { it.name }
        val rows = Ott.PRICES.filter { want.isEmpty() || it.name in want }
        if (rows.isEmpty()) return "그 OTT 요금 자료가 없어요"
        // The header text is fixed; each row carries 공식 when verified, otherwise 기사 기준, plus its
        // source.
        return "OTT 월 요금(원, 2026-11-13 확인) → show_info 카드로. 각 줄 끝에 '공식'/'기사 기준'과 확인 날짜를 붙인다. 결제·해지는 사용자가 직접\n" +
            rows.joinToString("\n") { p -> "${p.name}: ${p.plans} (${if (p.verified) "공식" else "기사 기준"}, ${p.source})" }
    }

    /** 넷플릭스 공식 한국 Top 10 페이지(영화 또는 시리즈)를 앱 안 브라우저로 열기만 한다. */
    private fun top10(env: ToolEnv, a: JSONObject): String {
        val tv = a.optString("kind") == "tv"
        // Only kind tv opens the series page; any other value opens the movie page.
        val url = "https://www.netflix.com/tudum/top10/south-korea" + if (tv) "/tv" else ""
        Browser.open(url)
        return "넷플릭스 공식 한국 Top 10(${if (tv) "시리즈" else "영화"}) 페이지를 앱 안 브라우저에 열었음. " +
            "넷플릭스 약관상 내용을 읽어 옮기지 않는다 → browser_read 하지 말고 " +
            "'화면에서 보세요' 한 줄만 답한다. 사용자가 그중 한 작품을 물으면 ott_where·movie_info 로"
    }
}
