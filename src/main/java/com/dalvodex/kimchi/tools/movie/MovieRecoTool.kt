/*
 * Handles one JSON action per call: three actions rewrite or append memory lines (viewing
 * verdicts, subscribed OTT services, a series being watched), "wait" registers a release reminder,
 * and anything else builds recommendations. Recommendations use TMDB when a key is set or a
 * configuration probe succeeds; otherwise recoFree picks from Streaming Availability lists. Memory
 * is the shared state: save and myOtt rewrite it, and reco reads it back through RecoAsk.taste for
 * liked, seen and OTT lists. Both recommendation paths publish cards through MovieCards.put and
 * return text that steers the model's short reply, while failures come back as strings rather than
 * exceptions.
 */
package com.dalvodex.kimchi.tools.movie

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText

import org.json.JSONArray
import org.json.JSONObject

// 영화·드라마 추천.
//   reco       — ask(사용자 말) + like + 기억한 취향으로 TMDB 에서 골라 포스터 카드(TMDB 를 못 쓰면 recoFree)
//   save       — 봤다/좋았다/별로였다 → 기억
//   my_ott     — 내 OTT 기억, '만' 이면 바꾸고 아니면 더함
//   watching   — 보는 중인 시리즈 기억
//   wait       — 개봉 기다리는 영화 등록
class MovieRecoTool : AgentTool {
    override val name = "movie_reco"

    /**
     * Matches child-related words in several languages or an age of 1 to 12 before 살; the
     * lookbehind stops "15살" from matching through its "5". It is only consulted in recoFree.
     */
    private val KIDS = Regex("아이|애들|키즈|어린이|유아|초등|(?<![0-9])(?:[1-9]|1[0-2])\\s*살|kids?|child|孩子|儿童|小孩|子供",
        RegexOption.IGNORE_CASE)

    /**
     * Only action is required, so every other argument may be missing and is read with optString,
     * which yields an empty string.
     */
    override fun schema(): JSONObject = ToolKit.fn(name,
        "영화·드라마 추천 → 포스터 카드(movies). action: reco(ask: 사용자 말 그대로 — 예 '오늘 저녁 둘이 볼 가벼운 코미디', like: 비슷하게 볼 작품 제목, service: 넷플릭스 등 그 OTT 에 있는 것만) | save(title, verdict=liked|seen|disliked: 본 것·좋아한 것을 기억에 남김 — '재밌었어'·'봤어'·'별로였어' 를 들으면 꼭 저장) | my_ott(services: 내가 구독하는 OTT — 대화에 나오면 묻지 말고 저장, '만'이면 바꾸고 아니면 더함) | watching(title: 보는 중인 시리즈 — 새 시즌 알림) | wait(title, date: 개봉 기다리는 영화 — 개봉일 알림). 기억의 '🎬 좋아함/봤음/별로' 를 읽어 본 것은 빼고 좋아한 것과 비슷한 것을 고른다",
        JSONObject()
            .put("action", JSONObject().put("type", "string")
                .put("enum", JSONArray(listOf("reco", "save", "my_ott", "watching", "wait"))))
            .put("ask", ToolKit.s("추천 조건(사용자 말 그대로)"))
            .put("like", ToolKit.s("이 작품과 비슷하게"))
            .put("service", ToolKit.s("넷플릭스|티빙|쿠팡플레이|디즈니+|웨이브|왓챠"))
            .put("title", ToolKit.s("save: 작품 제목"))
            .put("services", ToolKit.s("my_ott: 구독 중인 OTT 이름들(사용자 말 그대로)"))
            .put("date", ToolKit.s("wait: 개봉일 yyyy-MM-dd(모르면 비움)"))
            .put("verdict", JSONObject().put("type", "string")
                .put("enum", JSONArray(listOf("liked", "seen", "disliked")))),
        listOf("action"))

    /**
     * Non-save labels show ask, or like when ask is empty; trim drops the trailing " · " gap when
     * both are empty.
     */
    override fun label(args: JSONObject) = if (args.optString("action") == "save")
        "🧠 ${ToolText.t(R.string.t_lb_008)} · ${args.optString("title")}"
    else "🍿 ${ToolText.t(R.string.t_lb_009)} · ${args.optString("ask").ifEmpty { args.optString("like") }}".trim()

    /**
     * A missing or unknown action falls through to reco. MovieApi.NoKey turns into instructions
     * for the model, and any other exception reports at most 60 characters of its message.
     */
    override fun run(env: ToolEnv, args: JSONObject): String {
        return try {
            when (args.optString("action")) {
                "my_ott" -> myOtt(env, args)
                "save" -> save(env, args)
                "wait" -> {
                    // The early return leaves run itself, so a blank title never reaches
                    // MovieWatch.
                    val t = args.optString("title").trim().ifEmpty { null } ?: return "title 이 필요해요"
                    "${MovieWatch.addWait(env.ctx, t, args.optString("date"))} → 개봉하면 알림"
                }
                "watching" -> {
                    val t = args.optString("title").trim().ifEmpty { null } ?: return "title 이 필요해요"
                    env.store.remember("🎬 보는 중: $t")
                    "기억함: 보는 중 $t → 새 시즌 나오면 알림"
                }
                else -> reco(env, args)
            }
        } catch (e: MovieApi.NoKey) {
            "영화 정보 서버·키가 아직 없음(넷플릭스·디즈니+ '어디서 봐?'는 ott_where 로 됨) → " +
                "사용자에게 '설정 → 영화·OTT 에 TMDB 키를 넣으면 포스터·볼 수 있는 곳이 나와요(무료, themoviedb.org)'라고 짧게 알리고, " +
                "지금은 web_search 로 찾아 show_links 카드로 보여 준다"
        } catch (e: Exception) {
            "추천 받기 실패(${e.message?.take(60)})"
        }
    }

    // ── 내 OTT — '만' 이면 바꾸고 아니면 기억된 것에 더함 ──
    private fun myOtt(env: ToolEnv, args: JSONObject): String {
        val said = args.optString("services")
        val named = Ott.words(said).map { it.name }
        // Replacement is chosen when 만 comes before 있/써/봐/구독 or ends the text: "넷플릭스만 써" keeps
        // only Netflix, while "티빙도 있어" adds Tving to the remembered list.
        val replace = Regex("만\\s*(있|써|봐|구독)|만요|만\\s*\$").containsMatchIn(args.optString("services"))
        val services = if (replace) named else (RecoAsk.taste(env.store.memories()).myOtt + named).distinct()
        // The check comes after services is computed but before anything is saved, so an
        // unrecognised reply leaves memory untouched.
        if (named.isEmpty()) return "어떤 OTT 인지 못 알아들었어요(넷플릭스·티빙·쿠팡플레이·디즈니+·웨이브·왓챠·애플TV·프라임·라프텔)"
        // Every earlier OTT memo is dropped and exactly one new memo is appended, so RecoAsk.taste
        // finds a single current list.
        env.store.saveMemories(env.store.memories().filterNot(RecoAsk::isMyOttMemo) + RecoAsk.myOttMemo(services))
        return "기억함: 내 OTT = ${services.joinToString(", ")}. 앞으로 추천은 이 OTT 에 있는 것 위주"
    }

    // ── 본/좋아한/별로 기억 ──
    private fun save(env: ToolEnv, args: JSONObject): String {
        val title = args.optString("title").trim().ifEmpty { null } ?: return "title 이 필요해요"
        // The "seen" fallback applies only when verdict is absent; an explicit empty string is
        // passed through as is.
        val verdict = args.optString("verdict", "seen")
        val line = RecoAsk.memo(verdict, title)
        // 같은 제목의 이전 '본' 기록을 지운 뒤 새로 기록
        val memories = env.store.memories().filterNot { m ->
            RecoAsk.taste(listOf(m)).seen.any { MovieParse.norm(it) == MovieParse.norm(title) }
        } + line
        // Titles are compared after MovieParse.norm, so small spelling differences still replace
        // the old line.
        env.store.saveMemories(memories)
        return "기억함: $line"
    }

    // ── reco: ask(사용자 말) + like + 기억한 취향 + 내 OTT ──
    private fun reco(env: ToolEnv, args: JSONObject): String {
        // The service is appended to the request text so that RecoAsk.parse finds it in the same
        // pass.
        val said = args.optString("ask") + " " + args.optString("service")
        val q = RecoAsk.parse(said)
        val taste = RecoAsk.taste(env.store.memories())
        // A service named in this request overrides the remembered OTT list.
        val ottNames = q.service?.let { listOf(it) } ?: taste.myOtt
        // The probe runs only when no key is stored; runCatching turns its failure into the switch
        // to recoFree.
        if (MovieApi.tmdbKey(env.ctx).isEmpty() && runCatching { MovieApi.tmdb(env.ctx, "/configuration") }.isFailure)
            return recoFree(env, args, q, taste, ottNames)
        val given = args.optString("like")
        // The explicit like comes first, then remembered likes newest first, capped at 4: like "A"
        // with memory [B, C, A] gives [A, C, B].
        val liked = (listOf(given).filter(String::isNotBlank) + taste.liked.reversed()).distinct().take(4)
        // Titles that fail to search or match are silently dropped from the seeds.
        val seeds = liked.mapNotNull { runCatching { MovieParse.best(MovieApi.search(env.ctx, it), it) }.getOrNull() }
        // "영화/시리즈/드라마" 를 말한 게 아니면 좋아한 것들이 전부 tv 일 때 드라마로 본다
        val typed = if (!Regex("영화|시리즈|드라마").containsMatchIn(said) && seeds.isNotEmpty() && seeds.all { it.kind == "tv" })
            q.copy(kind = "tv") else q
        // Only seeds of the chosen kind contribute; a failed recommendation call yields an empty
        // list, which still counts toward a non-empty seedRecs.
        val seedRecs = seeds.filter { it.kind == typed.kind }
            .map { runCatching { MovieParse.results(MovieApi.tmdb(env.ctx, "/${it.kind}/${it.id}/recommendations"), it.kind) }.getOrElse { emptyList() } }
        val providerId = typed.service?.let { MovieApi.providerId(env.ctx, it, typed.kind) }
        // Mapping can collapse ids, since 878 and 14 both become 10765, hence distinct.
        fun forKind(ids: Set<Int>) = ids.map { if (typed.kind == "tv") tvGenre(it) else it }.distinct()
        val genres = forKind(typed.genres)
        // Genres join with "|" (any of them in TMDB discover), while exclusions at the next line
        // join with "," (all of them).
        val genreParams = genres.takeIf { it.isNotEmpty() }?.let { mapOf("with_genres" to it.joinToString("|")) }.orEmpty()
        val excludeParams = forKind(typed.without).takeIf { it.isNotEmpty() }?.let { mapOf("without_genres" to it.joinToString(",")) }.orEmpty()
        // Popularity order, at least 150 votes and the KR region are fixed; the runtime cap is
        // added only for movies.
        val discoverParams = linkedMapOf(
            "sort_by" to "popularity.desc", "vote_count.gte" to "150", "watch_region" to "KR") +
            genreParams + excludeParams +
            (if (typed.maxRuntime > 0 && typed.kind == "movie") mapOf("with_runtime.lte" to typed.maxRuntime.toString()) else emptyMap()) +
            (if (typed.korean) mapOf("with_original_language" to "ko") else emptyMap()) +
            (if (providerId != null) mapOf("with_watch_providers" to providerId.toString()) else emptyMap())
        // A second discover page is fetched only when seed recommendations exist, giving the
        // ranker more fresh titles to mix with them.
        val fresh = MovieParse.results(MovieApi.tmdb(env.ctx, "/discover/${typed.kind}", discoverParams), typed.kind) +
            if (seedRecs.isEmpty()) emptyList() else MovieParse.results(MovieApi.tmdb(env.ctx, "/discover/${typed.kind}",
                discoverParams + ("page" to "2")), typed.kind)
        val avoid = taste.seen + liked
        // Seen and liked titles are excluded, and at most 12 ranked candidates are kept.
        val orderedFresh = RecoAsk.rank(seedRecs, fresh, typed, avoid, 12)
        if (orderedFresh.isEmpty()) return "조건에 맞는 작품이 없어요. 조건을 조금 넓혀 보기"
        // 내 OTT(말해지면 그 OTT)에서 볼 수 있는 것만 6개까지
        val shown = orderedFresh.map { c -> c to runCatching { MovieApi.providers(env.ctx, c) }.getOrElse { emptyList() } }
            .filter { (_, p) -> ottNames.isEmpty() || p.any { it.name in ottNames } }.take(6)
        // Providers were fetched for every ranked candidate; with no OTT list at all, every
        // candidate passes the filter.
        if (shown.isEmpty()) return "${ottNames.joinToString("·")} 에서 볼 수 있는 맞는 작품이 없어요"
        val because = seeds.firstOrNull()?.let { s ->
            "'${s.title}' 좋아하셨으니" }
        val cards = shown.map { (c, p) ->
            val genreNames = c.genres.mapNotNull { MovieParse.GENRE[it] }.distinct().take(2).joinToString("·")
            val why = listOfNotNull(because.takeIf { seedRecs.any { l -> l.any { x -> x.id == c.id } } },
                genreNames.ifBlank { null }).joinToString(" · ")
            MovieApi.scored(env.ctx,
                MovieParse.card(c, providers = p, note = why)
                    .put("imdb", MovieApi.imdbId(env.ctx, c))) }
        val ask = args.optString("ask")
        MovieCards.put(env, "🍿 추천" + (if (ask.isBlank()) "" else " · ${ask.take(20)}"), cards, "TMDB")
        // The condition line names the parsed genres, not the TV ids used in the query.
        val condLine = (typed.genres.mapNotNull { MovieParse.GENRE[it] }.joinToString("·").ifEmpty { "아무거나" }) +
            (if (typed.maxRuntime > 0) ", ${typed.maxRuntime}분 이내" else "") +
            (if (typed.service != null) ", ${typed.service}" else "")
        val tasteLine = if (liked.isNotEmpty()) ", 좋아한 것: ${liked.joinToString(", ")}"
        else ", 기억에 좋아한 작품 없음 → 끝에 '좋아하는 영화를 알려 주면 더 맞춰 볼게요' 한 줄"
        val lines = cards.joinToString("\n", transform = MovieCards::line)
        // The returned text lists the cards and tells the model to keep its answer brief and match
        // card order.
        return "추천(조건: 장르 $condLine$tasteLine)\n$lines\n" +
            "카드에 포스터·볼 수 있는 곳·버튼이 이미 있으니 답은 1~2줄로 짧게(목록을 다시 늘어놓지 않는다)\n" +
            "대표로 한 편을 꼽을 땐 카드 1번 작품을 말한다(카드 순서와 답이 어긋나지 않게)"
    }

    // ── TMDB 를 못 쓸 때: Streaming Availability(Movie of the Night) 목록에서 고른다 ──
    private fun recoFree(env: ToolEnv, args: JSONObject, q: Want, taste: RecoAsk.Taste, ottNames: List<String>): String {
        // 내 OTT 중 SA 가 아는 서비스만 대조에 쓰고, 나머지는 이름만 알린다
        val scope = ottNames.mapNotNull { Ott.get(it)?.saId }
        // OTTs without a Streaming Availability id cannot be queried and are only named to the
        // user.
        val unhandled = ottNames.filter { Ott.get(it)?.saId == null }
        // When every remembered OTT is unsupported, the model is pointed at ott_where instead of
        // recommending.
        if (ottNames.isNotEmpty() && scope.isEmpty())
            return "${unhandled.joinToString("·")} 작품 목록은 직접 받을 수 없음 → " +
                "ott_where(popular, service=${unhandled.first()}) 로 그 OTT 인기작 화면을 열어 보여 주고, 카드 대신 '화면에서 골라 보세요' 한 줄"
        // With no supported OTT, four default services are searched.
        val service = scope.ifEmpty { listOf("netflix", "disney", "prime", "apple") }.joinToString(",")
        val likedQuery = (listOf(args.optString("like")) + taste.liked.reversed()).firstOrNull { it.isNotBlank() }
        // Genres are borrowed from a liked title only when the request names none; any lookup
        // failure yields none.
        val likedGenres = if (q.genres.isEmpty() && likedQuery != null)
            runCatching { MovieParse.saBest(MovieApi.saSearch(env.ctx, likedQuery, q.kind), likedQuery)
                ?.let(MovieParse::saGenreIds) }.getOrNull().orEmpty()
        else emptyList()
        // wanted may fall back to liked genres, but wantedKo keeps only requested genres for
        // Korean searches.
        val wanted = (q.genres.ifEmpty { likedGenres }).mapNotNull(MovieParse::saGenre).distinct().take(2)
        val wantedKo = q.genres.mapNotNull(MovieParse::saGenre).distinct().take(2)
        // Korean searches merge three sort orders and de-duplicate them by id to widen a thin
        // pool.
        val byScore = if (q.korean) listOf("popularity_1month", "popularity_1week", "")
            .flatMap { order -> MovieApi.saFilters(env.ctx, wantedKo, q.kind, service, order) }
            .distinctBy { it.optString("id") }
        else MovieApi.saFilters(env.ctx, wanted, q.kind, service)
        // If two genres give nothing, the search is retried with only the first.
        val pool = if (byScore.isEmpty() && wanted.size > 1)
            MovieApi.saFilters(env.ctx, wanted.take(1), q.kind, service) else byScore
        if (pool.isEmpty()) return "추천 자료를 못 받았어요(서버 준비 중일 수 있음). web_search 로 찾아 show_links"
        // Only seen titles and the given like are excluded here, compared after normalisation.
        val mine = (taste.seen + args.optString("like")).filter { it.isNotBlank() }.map(MovieParse::norm).toSet()
        // A runtime of 0 counts as unknown and is kept, and Korean requests need Hangul in the
        // title or original title.
        val cleaned = pool.filter { s ->
            val st = MovieParse.saTitle(s)
            MovieParse.norm(st.title) !in mine && MovieParse.norm(st.original) !in mine &&
                MovieParse.saGenreIds(s).none { it in q.without } && st.poster.isNotBlank() &&
                (q.maxRuntime == 0 || s.optInt("runtime") == 0 || s.optInt("runtime") <= q.maxRuntime) &&
                (!q.korean || Regex("[가-힣]").containsMatchIn(st.title + s.optString("originalTitle")))
        }.let {
            // 아이와 볼 거면 1980년 이후 작품, 애니메이션이 3편 이상이면 그것만
            if (KIDS.containsMatchIn(args.optString("ask"))) {
                // A missing or non-numeric year counts as 9999 and so stays in.
                val recent = it.filter { s -> (MovieParse.saTitle(s).year.toIntOrNull() ?: 9999) >= 1980 }
                recent.filter { s -> MovieParse.saGenreIds(s).contains(16) }.takeIf { k -> k.size >= 3 } ?: recent
            } else it
        }
        // At most six cards are shown.
        val chosen = cleaned.take(6)
        if (chosen.isEmpty()) return if (q.korean)
            "한국 작품을 목록에서 못 찾았어요 → web_search 로 '${args.optString("ask").take(30)}' 를 찾아 제목 3~5편을 알려 주고 show_links"
        else "조건에 맞는 작품이 없어요. 조건을 조금 넓혀 보기"
        val cards = chosen.map { t ->
            MovieApi.scored(env.ctx, MovieParse.saCard(t,
                MovieParse.saGenreIds(t).mapNotNull { MovieParse.GENRE[it] }.distinct().take(2).joinToString("·")))
        }
        val ask = args.optString("ask")
        MovieCards.put(env, "🍿 추천" + (if (ask.isBlank()) "" else " · ${ask.take(20)}"),
            cards, "Streaming Availability(Movie of the Night)")
        val skipped = if (unhandled.isNotEmpty())
            "(${unhandled.joinToString("·")} 은 목록을 못 받아 빠짐 → 원하면 ott_where(popular, service=${unhandled.first()}))\n"
        else ""
        // The source label names the searched services, or a generic phrase when none was given.
        val where = scope.mapNotNull { Ott.fromSa(it)?.name }.joinToString("·").ifEmpty { "한국에서 볼 수 있는 것" }
        val condLine = wanted.joinToString(",").ifEmpty { "아무거나" } +
            (if (q.maxRuntime > 0) ", ${q.maxRuntime}분 이내" else "")
        val tasteLine = if (taste.liked.isEmpty())
            ", 기억에 좋아한 작품 없음 → 끝에 '좋아하는 영화를 알려 주면 더 맞춰 볼게요' 한 줄"
        else ", 좋아한 것: ${taste.liked.takeLast(3).joinToString(", ")}"
        return skipped + "추천($where 평점순, 장르 $condLine$tasteLine)\n" +
            cards.joinToString("\n", transform = MovieCards::line) +
            "\n카드에 포스터·볼 수 있는 곳·버튼이 이미 있으니 답은 1~2줄로 짧게(목록을 다시 늘어놓지 않는다)\n" +
            "대표로 한 편을 꼽을 땐 카드 1번 작품을 말한다(카드 순서와 답이 어긋나지 않게)"
    }

    /**
     * Ids with no mapping, including TV ids already, pass through unchanged.
     */
    private fun tvGenre(tmdbId: Int) = when (tmdbId) {     // 영화 장르 id → TV 장르 id
        28, 12 -> 10759; 878 -> 10765; 10752 -> 10768; 14 -> 10765
        else -> tmdbId
    }
}
