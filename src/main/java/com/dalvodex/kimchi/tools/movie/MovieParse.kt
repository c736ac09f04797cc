/*
 * Turns JSON that has already been fetched from TMDB, Streaming Availability (SA), KMDb, OMDb, a
 * Netflix details response and a box-office feed into Title values, display-card JSONObjects and
 * single best-match picks, without making any network call itself. TMDB data flows through
 * results/title into best, and detail enriches a Title with providers, trailer and certKr before
 * handing everything to card, which fixes the shared card key set. saCard and kmdbCard build the
 * same keys from their own sources and then overwrite meta or url, while withScores and scoreLine
 * add OMDb scores to any card. The only shared state is immutable lookup maps and the norm
 * function, which every matcher applies to both query and candidate names.
 */
package com.dalvodex.kimchi.tools.movie

import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * 영화/OTT 도구의 파싱·선별·카드조립.
 *
 * 외부 호출은 하지 않는다 — 본 오브젝트는 '이미 받은 JSON(또는 Title 리스트)
 * → Title / 카드JSON / 선별결과' 의 순수 변환만 담당한다.
 */
object MovieParse {

    /** TMDB 장르 id → 한글 라벨. 카드에는 최대 2개 노출. */
    val GENRE: Map<Int, String> = mapOf(
        28 to "액션", 12 to "모험", 16 to "애니", 35 to "코미디", 80 to "범죄", 99 to "다큐",
        18 to "드라마", 10751 to "가족", 14 to "판타지", 36 to "역사", 27 to "공포",
        10402 to "음악", 9648 to "미스터리", 10749 to "로맨스", 878 to "SF", 53 to "스릴러",
        10752 to "전쟁", 37 to "서부", 10759 to "액션", 10765 to "SF", 10762 to "키즈",
        10764 to "예능", 10767 to "토크", 10768 to "전쟁",
    )

    /**
     * Poster paths are appended to this prefix only when they start with "/", so Title.poster is
     * either a full image URL or empty.
     */
    const val IMG = "https://image.tmdb.org/t/p/w342"

    /** TMDB `results` 배열 → Title 리스트(id·제목 있는 것만). */
    fun results(json: String, kindHint: String = ""): List<Title> {
        // Malformed JSON or a missing results key yields an empty array, so the function returns
        // an empty list instead of throwing.
        val arr = runCatching { JSONObject(json).optJSONArray("results") }.getOrNull() ?: JSONArray()
        // Entries that title rejects are dropped, such as a person entry whose media_type is
        // neither movie nor tv, and so are those with id 0 or a blank title.
        return (0 until arr.length())
            .map { arr.getJSONObject(it) }
            .mapNotNull { title(it, kindHint) }
            .filter { it.id > 0 && it.title.isNotBlank() }
    }

    /**
     * Returns null only when the resolved kind is not "movie" or "tv"; missing fields otherwise
     * become empty strings, 0 or an empty genre list.
     */
    fun title(o: JSONObject, kindHint: String = ""): Title? {
        // Kind comes from media_type first, then kindHint, and only then is guessed: the presence
        // of first_air_date or name means tv. For example {"name":"X"} with no hint becomes "tv".
        val kind = o.optString("media_type").ifEmpty { kindHint.ifEmpty { if (o.has("first_air_date") || o.has("name")) "tv" else "movie" } }
        if (kind != "movie" && kind != "tv") return null
        // The date key depends on kind, and year is its first four characters, so "2019-05-30"
        // gives "2019" and an empty date gives an empty year.
        val date = o.optString(if (kind == "tv") "first_air_date" else "release_date")
        // genre_ids 가 있으면 그것, 없으면 상세의 genres[].id
        val genres = o.optJSONArray("genre_ids")?.let { ga -> (0 until ga.length()).map { ga.optInt(it) } }
            ?: o.optJSONArray("genres")?.let { ga -> (0 until ga.length()).map { ga.getJSONObject(it).optInt("id") } }
            ?: emptyList()
        // A NaN rating or popularity is replaced with 0.0, so later comparisons and number
        // formatting always see a real number.
        return Title(
            id = o.optInt("id"), kind = kind,
            title = o.optString(if (kind == "tv") "name" else "title"),
            original = o.optString(if (kind == "tv") "original_name" else "original_title"),
            year = date.take(4),
            poster = o.optString("poster_path").let { if (it.startsWith("/")) IMG + it else "" },
            rating = o.optDouble("vote_average", 0.0).let { if (it.isNaN()) 0.0 else it },
            votes = o.optInt("vote_count"),
            genres = genres,
            overview = o.optString("overview"),
            popularity = o.optDouble("popularity", 0.0).let { if (it.isNaN()) 0.0 else it },
            date = date,
        )
    }

    // ---- 검색 선별 — 이름 정확일치 → 평점수; 이름매칭도 없으면 첫 결과 폴백 ----
    fun norm(s: String): String =
        s.lowercase().replace(Regex("""[\s:·,.!?'"()\[\]<>＜＞~\-–—]"""), "")

    /**
     * 후보 중 best 1건: 이름(정규화 동일) + 연도 일치 → 이름 일치 중 평점수 →
     * 연도 일치 + 이름부분일치 → 이름부분일치 중 인기 → 첫 결과.
     */
    fun best(list: List<Title>, query: String, year: String = "", kind: String = ""): Title? {
        // An empty kind keeps every candidate; otherwise only titles of that kind compete.
        val cand = list.filter { kind.isEmpty() || it.kind == kind }
        // Null is returned only here. Once a candidate exists, the final fallback guarantees a
        // result.
        if (cand.isEmpty()) return null
        // norm lowercases and strips whitespace and the listed punctuation, so "Spider-Man: No Way
        // Home" and "spider man no way home" both become "spidermannowayhome".
        val q = norm(query)
        // An empty year disables both year-based steps. Longer input such as a full date is cut to
        // its year.
        val y = year.take(4)
        // An exact match counts on either the localized title or the original title. For example,
        // two "Dune" titles from 1984 (900 votes) and 2021 (10000 votes) with year "1984" give the
        // 1984 title in the first step; without a year the second step picks 2021 by votes.
        fun exact(t: Title) = norm(t.title) == q || norm(t.original) == q
        // ① 이름 일치 + 연도 일치(동명이작 구분).
        cand.firstOrNull { exact(it) && y.isNotEmpty() && it.year == y }?.let { return it }
        // ① 이름 일치 후보 중 평점수.
        cand.filter { exact(it) }.maxByOrNull { it.votes }?.let { return it }
        // ② 이름부분일치(연도일치 → 인기) — 최후 수단.
        cand.firstOrNull { y.isNotEmpty() && it.year == y && norm(it.title).contains(q) }?.let { return it }
        // The partial match checks both names here, while the year-based partial step above checks
        // only title. If the query normalizes to empty, contains("") is true for every candidate,
        // so the most popular one wins.
        cand.filter { norm(it.title).contains(q) || norm(it.original).contains(q) }.maxByOrNull { it.popularity }?.let { return it }
        // Reached only when no name matches at all; the first candidate in input order is kept.
        return cand.first()  // 기본값
    }

    /** 제공자 표기 → 정식 OTT 이름. */
    fun service(raw: String): String? = Ott.fromProvider(raw)?.name
        ?: raw.lowercase().let { l -> if (l.contains("google play")) "구글 플레이" else null }

    /** 텍스트 속 서비스명 → 정식 OTT 이름. */
    fun serviceWord(s: String): String? = Ott.word(s)?.name

    /** OTT 이름 → pkg. */
    val APP: Map<String, String> = Ott.ALL.associate { it.name to it.pkg }

    /** TMDB watch/providers 의 KR → 제공자 목록(구독→무료→대여→구매, 이름 중복 제외). */
    fun providers(watch: JSONObject?): List<Provider> {
        // Accepts either a full watch/providers response (results.KR) or an object that holds KR
        // directly. Without Korean data the result is empty.
        val kr = watch?.optJSONObject("results")?.optJSONObject("KR") ?: watch?.optJSONObject("KR") ?: return emptyList()
        val out = mutableListOf<Provider>()
        // This key order sets priority. Both "free" and "ads" are labeled 무료, and because of
        // deduplication by name a service listed under flatrate and rent appears once, as 구독.
        for ((key, label) in listOf("flatrate" to "구독", "free" to "무료", "ads" to "무료", "rent" to "대여", "buy" to "구매")) {
            val arr = kr.optJSONArray(key) ?: continue
            for (i in 0 until arr.length()) {
                // Providers that service cannot map to a name are skipped. Apart from
                // Ott.fromProvider, only names containing "google play" are recognized.
                val name = service(arr.getJSONObject(i).optString("provider_name")) ?: continue
                // This is a linear scan, so the first category in which a service appears decides
                // its label.
                if (out.none { it.name == name }) out.add(Provider(name, label))
            }
        }
        return out
    }

    /** TMDB videos → YouTube 링크(한국어 예고편 → 예고편 → 티저 → 첫 영상). 없으면 빈 문자열. */
    fun trailer(videos: JSONObject?): String {
        // Missing videos or results gives the empty string, which card stores as no trailer.
        val arr = videos?.optJSONArray("results") ?: return ""
        // Only YouTube entries with a non-blank key are considered, since the link is built from
        // that key.
        val yt = (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { it.optString("site") == "YouTube" && it.optString("key").isNotBlank() }
        // The preference order is Korean trailer, then any trailer, then teaser, then any
        // remaining YouTube video. Within each tier the array order decides.
        val v = yt.firstOrNull { it.optString("type") == "Trailer" && it.optString("iso_639_1") == "ko" }
            ?: yt.firstOrNull { it.optString("type") == "Trailer" }
            ?: yt.firstOrNull { it.optString("type") == "Teaser" }
            ?: yt.firstOrNull()
        // The YouTube watch link is built by appending the chosen key to the watch query
        // parameter.
        return v?.let { "https://www.youtube.com/watch?v=" + it.optString("key") } ?: ""
    }

    /** 한국 등급(영화 release_dates → TV content_ratings). 없으면 빈 문자열. */
    fun certKr(o: JSONObject): String {
        // Movie release_dates are checked before TV content_ratings. Non-KR countries and blank
        // certifications are skipped.
        o.optJSONObject("release_dates")?.optJSONArray("results")?.let { arr ->
            for (i in 0 until arr.length()) {
                val r = arr.getJSONObject(i)
                if (r.optString("iso_3166_1") != "KR") continue
                val dates = r.optJSONArray("release_dates") ?: continue
                for (j in 0 until dates.length()) {
                    // The return inside the inline let exits certKr itself. grade maps "ALL"/"0"
                    // to 전체, "12" to 12세, "15" to 15세, and "18", "19", "R" or 청소년관람불가 to 청불, and
                    // leaves unknown values as they are.
                    dates.getJSONObject(j).optString("certification").takeIf { it.isNotBlank() }?.let { return grade(it) }
                }
            }
        }
        // Reached only when no Korean movie certification was found; the first non-blank KR TV
        // rating wins.
        o.optJSONObject("content_ratings")?.optJSONArray("results")?.let { arr ->
            for (i in 0 until arr.length()) {
                val r = arr.getJSONObject(i)
                if (r.optString("iso_3166_1") == "KR") {
                    r.optString("rating").takeIf { it.isNotBlank() }?.let { return grade(it) }
                }
            }
        }
        // When no KR entry has a value, the empty string leaves the cert segment out of the card's
        // meta.
        return ""
    }

    /** 등급 표기 정규화("15" → "15세"). 모르는 값은 그대로. */
    private fun grade(c: String): String = when (c.uppercase()) {
        "ALL", "0" -> "전체"
        "12" -> "12세"
        "15" -> "15세"
        "18", "19", "R", "청소년관람불가" -> "청불"
        else -> c
    }

    /** TMDB 상세 JSON → 카드(+imdb). 파싱 불가·id 없음이면 null. */
    fun detail(json: String, kind: String, inTheaters: Boolean = false): JSONObject? {
        // Unparseable JSON gives null rather than an exception.
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return null
        // A detail without a numeric id is rejected before any card is built.
        if (o.optInt("id") == 0) return null
        // kind is passed only as a hint, so a media_type inside the JSON would still take
        // precedence.
        val t = title(o, kind) ?: return null
        // For TV the first element of episode_run_time is used. A missing array, or an empty one
        // through optInt(0), gives 0, which runtimeText hides.
        val runtime = if (kind == "tv") o.optJSONArray("episode_run_time")?.optInt(0) ?: 0 else o.optInt("runtime")
        // Movies carry credits and TV details may carry aggregate_credits. Either one provides the
        // cast and crew arrays.
        val credits = o.optJSONObject("credits") ?: o.optJSONObject("aggregate_credits")
        // Only the first four cast entries are read and blanks are removed afterwards, so fewer
        // than four names can remain.
        val cast = (credits?.optJSONArray("cast")?.let { a -> (0 until minOf(a.length(), 4)).map { a.getJSONObject(it).optString("name") } }
            ?: emptyList()).filter { it.isNotBlank() }
        val crew = credits?.optJSONArray("crew")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
        // TV lists up to two creators from created_by. Movies list up to two distinct names whose
        // crew job is exactly "Director".
        val director = if (kind == "tv") {
            (o.optJSONArray("created_by")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).optString("name") } }
                ?: emptyList()).take(2)
        } else {
            crew.filter { it.optString("job") == "Director" }.map { it.optString("name") }.distinct().take(2)
        }
        // Movies pass 0, so card adds no season or series segment for them.
        val seasons = if (kind == "tv") o.optInt("number_of_seasons") else 0
        // The top-level imdb_id is used first, then external_ids. Values not starting with "tt"
        // are stored as empty.
        val imdb = o.optString("imdb_id").ifEmpty { o.optJSONObject("external_ids")?.optString("imdb_id") ?: "" }
        // "watch/providers" is a literal key in the detail JSON, not a path.
        return card(t, runtime, certKr(o), director, cast, providers(o.optJSONObject("watch/providers")),
            trailer(o.optJSONObject("videos")), inTheaters, seasons)
            .put("imdb", imdb.takeIf { it.startsWith("tt") } ?: "")
    }

    /**
     * Matches any precomposed Hangul syllable in the range 가 to 힣.
     */
    private val HANGUL = Regex("[가-힣]")

    // ---- Streaming Availability 경로 — KR 스트리밍 옵션 + **OTT별 직접링크** ---------------

    /** SA 장르 id(별명) → 한글. */
    val SA_GENRE: Map<String, String> = mapOf(
        "action" to "액션", "adventure" to "모험", "animation" to "애니", "comedy" to "코미디",
        "crime" to "범죄", "documentary" to "다큐", "drama" to "드라마", "family" to "가족",
        "fantasy" to "판타지", "history" to "역사", "horror" to "공포", "music" to "음악",
        "mystery" to "미스터리", "romance" to "로맨스", "scifi" to "SF", "thriller" to "스릴러",
        "war" to "전쟁", "western" to "서부", "reality" to "리얼리티", "news" to "뉴스",
        "talk" to "토크",
    )

    /** SA service id → 정식 OTT 이름. 모르는 서비스면 null. */
    fun saService(id: String): String? = Ott.fromSa(id)?.name

    /**
     * Maps SA option types to Korean labels and passes unknown types through unchanged.
     */
    private fun saKind(t: String): String = when (t) {
        "subscription" -> "구독"; "free" -> "무료"; "rent" -> "대여"; "buy" -> "구매"
        "addon" -> "부가 채널"; else -> t
    }

    /** SA 쇼 dict → Title (제목언어·메타 채움 — 표시층이 원하는 언어로 고른다). */
    fun saTitle(o: JSONObject): Title {
        // Only showType "series" becomes tv; any other value is treated as a movie.
        val kind = if (o.optString("showType") == "series") "tv" else "movie"
        // The two names are swapped only when originalTitle contains Hangul and ToolText.isKo() is
        // true, so Korean shows display their Korean name first.
        val a = o.optString("title"); val b = o.optString("originalTitle")
        // 한국쇼 KR originalTitle 은 한글일 수 있음. 한국어 표시면 한글을 title 로.
        val (title, original) = if (HANGUL.containsMatchIn(b) && ToolText.isKo()) b to a else a to b
        // A year of 0 or a missing year gives "", and the same string also fills date.
        val year = o.optInt(if (kind == "tv") "firstAirYear" else "releaseYear").takeIf { it > 0 }?.toString() ?: ""
        // The w360 vertical poster is preferred, then w240, otherwise empty.
        val poster = o.optJSONObject("imageSet")?.optJSONObject("verticalPoster")
            ?.let { it.optString("w360").ifEmpty { it.optString("w240") } } ?: ""
        // tmdbId such as "movie/123" gives 123, and a plain "123" parses too because
        // substringAfter returns the whole string when "/" is missing. The SA rating out of 100 is
        // divided by 10 (78 gives 7.8). votes is set to 100 only when a rating exists, which gets
        // past card's five-vote threshold.
        return Title(id = o.optString("tmdbId").substringAfter("/").toIntOrNull() ?: 0, kind = kind,
            title = title, original = if (original == title) "" else original, year = year, poster = poster,
            rating = o.optInt("rating") / 10.0, votes = if (o.optInt("rating") > 0) 100 else 0,
            genres = emptyList(), overview = o.optString("overview"), popularity = 0.0, date = year)
    }

    /** SA kr 스트리밍옵션 → Provider 목록 + 서비스명→직접링크 맵(구독→무료→부가→대여→구매 순). */
    fun saProviders(o: JSONObject): Pair<List<Provider>, Map<String, String>> {
        // Without Korean streaming options both the provider list and the link map are empty.
        val opts = o.optJSONObject("streamingOptions")?.optJSONArray("kr") ?: return emptyList<Provider>() to emptyMap()
        val order = listOf("subscription", "free", "addon", "rent", "buy")
        // sortedBy is stable, so options of the same type keep the order the API gave them.
        val sorted = (0 until opts.length()).map { opts.getJSONObject(it) }.sortedBy { order.indexOf(it.optString("type")) }
        // links is a LinkedHashMap so the serialized order follows the sorted types.
        val out = mutableListOf<Provider>(); val links = LinkedHashMap<String, String>()
        for (st in sorted) {
            val sid = st.optJSONObject("service")?.optString("id") ?: ""
            // Options whose service id saService cannot map are skipped entirely, with no provider
            // and no link.
            val name = saService(sid) ?: continue
            // The first option seen after sorting labels each service, so subscription beats rent
            // for the same service.
            if (out.none { it.name == name }) out.add(Provider(name, saKind(st.optString("type"))))
            // Only https links are kept, and putIfAbsent keeps the highest-priority one. A service
            // can appear as a provider without any link.
            st.optString("link").takeIf { it.startsWith("https://") }?.let { links.putIfAbsent(name, it) }
        }
        return out to links
    }

    /** SA 쇼 dict → 표시 카드([card] 와 같은 키 + OTT별 links). */
    fun saCard(o: JSONObject, note: String = "", rank: Int = 0): JSONObject {
        val t = saTitle(o); val (provs, links) = saProviders(o)
        // Unknown SA genre ids are dropped, and at most two distinct Korean labels are kept.
        val genreLabels = (0 until (o.optJSONArray("genres")?.length() ?: 0)).mapNotNull { SA_GENRE[o.optJSONArray("genres")!!.getJSONObject(it).optString("id")] }.distinct().take(2)
        // Series use creators and movies use directors, at most two in each case.
        val creators = when {
            t.kind == "tv" -> (0 until minOf(o.optJSONArray("creators")?.length() ?: 0, 2)).map { o.optJSONArray("creators")!!.optString(it) }
            else -> (0 until minOf(o.optJSONArray("directors")?.length() ?: 0, 2)).map { o.optJSONArray("directors")!!.optString(it) }
        }
        // At most four cast names are read, from a plain string array.
        val cast = (0 until minOf(o.optJSONArray("cast")?.length() ?: 0, 4)).map { o.optJSONArray("cast")!!.optString(it) }
        // Genres are cleared and no cert is passed, so the meta that card builds has no genre
        // segment. The line below rebuilds it when SA labels exist.
        val card = card(t.copy(genres = emptyList()), runtime = o.optInt("runtime"), director = creators, cast = cast,
            providers = provs, seasons = o.optInt("seasonCount"), note = note, rank = rank)
        // Example: year "2022", labels 드라마·스릴러, a series with 2 seasons and runtime 0 give "2022 ·
        // 드라마·스릴러 · 시즌 2". Without labels, card's own meta stays.
        if (genreLabels.isNotEmpty()) card.put("meta", listOf(t.year, genreLabels.joinToString("·"),
            if (t.kind == "tv") (if (o.optInt("seasonCount") > 0) "시즌 ${o.optInt("seasonCount")}" else "시리즈") else "",
            runtimeText(o.optInt("runtime"))).filter { it.isNotBlank() }.joinToString(" · "))
        // card always builds a TMDB URL from the id, so it is cleared when no TMDB id is known.
        if (t.id == 0) card.put("url", "")
        // links keeps insertion order, which follows the sorted option types.
        return card.put("links", JSONObject(links)).put("imdb", o.optString("imdbId")).put("rating_src", "평점")
    }

    /** TMDB 장르 id → Streaming Availability 장르 id(별명). */
    fun saGenre(tmdb: Int): String? = mapOf(
        28 to "action", 12 to "adventure", 16 to "animation", 35 to "comedy", 80 to "crime",
        99 to "documentary", 18 to "drama", 10751 to "family", 14 to "fantasy", 36 to "history",
        27 to "horror", 10402 to "music", 9648 to "mystery", 10749 to "romance", 878 to "scifi",
        53 to "thriller", 10752 to "war", 37 to "western")[tmdb]

    /** SA 쇼 dict → TMDB 장르 id 리스트(한글 라벨은 [GENRE] 가 매핑). */
    fun saGenreIds(o: JSONObject): List<Int> {
        // This is the reverse of saGenre. SA-only ids such as reality, news or talk have no TMDB
        // id and are dropped.
        val m = mapOf("action" to 28, "adventure" to 12, "animation" to 16, "comedy" to 35,
            "crime" to 80, "documentary" to 99, "drama" to 18, "family" to 10751, "fantasy" to 14,
            "history" to 36, "horror" to 27, "music" to 10402, "mystery" to 9648, "romance" to 10749,
            "scifi" to 878, "thriller" to 53, "war" to 10752, "western" to 37)
        val arr = o.optJSONArray("genres") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { m[arr.getJSONObject(it).optString("id")] }
    }

    /** SA `{"shows":…}` 또는 `/shows/search` 리스트 → dict 리스트. */
    fun saList(json: String): List<JSONObject> {
        // A top-level array is tried first, then an object with a shows array. If neither parses,
        // the result is empty.
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: runCatching { JSONObject(json).optJSONArray("shows") }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    /** SA 검색결과에서 best 1건 — IMDb ID 일치 우선, 없으면 이름정확일치 → KR 있는 것 → 첫 결과. */
    fun saBest(list: List<JSONObject>, query: String, imdb: String = ""): JSONObject? {
        // An empty list gives null. Any non-empty list always gives a result.
        if (list.isEmpty()) return null
        // The IMDb id is used only when it looks like one, starting with "tt". The first show with
        // that exact id wins outright.
        if (imdb.startsWith("tt")) list.firstOrNull { it.optString("imdbId") == imdb }?.let { return it }
        val q = norm(query)
        val exact = list.filter { norm(it.optString("title")) == q || norm(it.optString("originalTitle")) == q }
        // Among exact-name matches, one with at least one KR streaming option is preferred. Then
        // comes any exact match, and then the first show in the list.
        return exact.firstOrNull { it.optJSONObject("streamingOptions")?.optJSONArray("kr")?.length()?.let { n -> n > 0 } == true }
            ?: exact.firstOrNull() ?: list.first()
    }

    /** `/changes` 응답 중 새로 추가(new)된 쇼 → (서울 기준 날짜, 쇼 dict) 리스트. shows 사전을 lookup. */
    fun saNew(json: String): List<Pair<String, JSONObject>> {
        // Unparseable JSON, or a missing shows or changes section, gives an empty list.
        val r = runCatching { JSONObject(json) }.getOrNull() ?: return emptyList()
        val shows = r.optJSONObject("shows") ?: return emptyList()
        val changes = r.optJSONArray("changes") ?: return emptyList()
        // Only "new" changes count. distinctBy keeps the first change per showId, and changes
        // whose show is missing from the shows object are dropped.
        return (0 until changes.length()).map { changes.getJSONObject(it) }
            .filter { it.optString("changeType") == "new" }
            .distinctBy { it.optString("showId") }
            .mapNotNull { c ->
                val s = shows.optJSONObject(c.optString("showId")) ?: return@mapNotNull null
                // timestamp is in epoch seconds and is converted to a Seoul calendar date string.
                // A missing timestamp reads as 0, which gives "1970-01-01".
                val day = Instant.ofEpochSecond(c.optLong("timestamp"))
                    .atZone(ZoneId.of("Asia/Seoul")).toLocalDate().toString()
                day to s
            }
    }

    // ---- 넷플릭스 부가 정보 --------------------------------------------

    /** 링크에서 넷플릭스 title id 추출(`netflix.com/title/123` 또는 `netflix.com/kr/title/123`). */
    fun netflixId(link: String): String =
        Regex("""netflix\.com/(?:[a-z-]+/)?title/(\d+)""").find(link)?.groupValues?.get(1) ?: ""

    /** 응답([{details:{maturity,isOriginal}}]) → "넷플릭스 오리지널 · 등급 15" 노트. */
    fun netflixNote(json: String): String {
        // Reads details from the first array element. Any parse failure or missing object gives
        // "".
        val d = runCatching { JSONArray(json).getJSONObject(0).getJSONObject("details") }.getOrNull() ?: return ""
        val orig = if (d.optBoolean("isOriginal")) "넷플릭스 오리지널" else ""
        // A blank maturity value adds nothing; otherwise it becomes "등급 <value>".
        val rating = d.optJSONObject("maturity")?.optJSONObject("rating")?.optString("value")?.takeIf { it.isNotBlank() }?.let { "등급 $it" } ?: ""
        // Example: an original with value "15" gives "넷플릭스 오리지널 · 등급 15". Neither part present
        // gives "".
        return listOf(orig, rating).filter { it.isNotBlank() }.joinToString(" · ")
    }

    // ---- KMDb(한국 등급/감독/캐스트) --------------------------------

    /** KMDb 제목 정제 — `!HS`/`!HE` 마커 제거 + 공백 접기. */
    fun kmdbClean(t: String): String = t.replace(Regex("""\s*!H[SE]\s*"""), " ").replace(Regex("\\s+"), " ").trim()

    /** KMDb `{"Data":[{"Result":[…]}]}` → Result 리스트. */
    fun kmdbList(json: String): List<JSONObject> {
        // Unparseable JSON gives an empty list.
        val r = runCatching { JSONObject(json) }.getOrNull() ?: return emptyList()
        // Only the first Data element's Result array is read.
        val arr = r.optJSONArray("Data")?.optJSONObject(0)?.optJSONArray("Result") ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    /**
     * Reads the key field from each object in the array arr, trims it, drops blanks and
     * duplicates, and keeps at most n names. A null parent gives an empty list.
     */
    private fun kmdbNames(o: JSONObject?, arr: String, key: String, n: Int): List<String> {
        val a = o?.optJSONArray(arr) ?: return emptyList()
        return (0 until a.length()).map { a.getJSONObject(it).optString(key).trim() }.filter { it.isNotBlank() }.distinct().take(n)
    }

    /** repRlsDate 숫자 8자리 → "yyyy-MM-dd". 아니면 빈 문자열. */
    fun kmdbDate(o: JSONObject): String { val d = o.optString("repRlsDate").filter { it.isDigit() }; return if (d.length == 8) "${d.take(4)}-${d.substring(4, 6)}-${d.substring(6)}" else "" }

    /** KMDb 결과 → 후보 중 best 1건. **이름 정확일치(ko/en/orig)** 후보, 없으면 이름부분일치, 그것도 없으면 전체.
     *  연도가 주어지면 제작연도·개봉연도 일치를 먼저 고른다. */
    fun kmdbBest(list: List<JSONObject>, query: String, year: String = ""): JSONObject? {
        // An empty list gives null. Any non-empty list always gives a result.
        if (list.isEmpty()) return null
        val q = norm(query)
        fun names(o: JSONObject) = listOf(kmdbClean(o.optString("title")), o.optString("titleEng"), o.optString("titleOrg")).map { norm(it) }
        // List.contains means an exact normalized match against one of the three names: cleaned
        // Korean title, titleEng or titleOrg.
        val inName = list.filter { names(it).contains(q) }
        // Falls back to partial matches, and then to the whole list, so the pool is never empty.
        val pool = (if (inName.isNotEmpty()) inName else list.filter { names(it).any { n -> n.contains(q) } }).ifEmpty { list }
        // A four-character year picks the first pool entry whose prodYear or release date matches.
        // Otherwise the pool is sorted by prodYear and then date, both as descending strings, so
        // an empty prodYear sorts last.
        if (year.length == 4) pool.firstOrNull { it.optString("prodYear") == year || kmdbDate(it).startsWith(year) }?.let { return it }
        // 최신 제작연도 → 최신 개봉일 순.
        return pool.sortedWith(compareByDescending<JSONObject> { it.optString("prodYear") }.thenByDescending { kmdbDate(it) }).first()
    }

    /** KMDb 영화 → 표시 카드([card] 와 같은 키). 한국 등급·감독·캐스트·예고편. */
    fun kmdbCard(o: JSONObject, inTheaters: Boolean = false): JSONObject {
        // The title is cleaned of the highlight markers that KMDb search results carry.
        val title = kmdbClean(o.optString("title"))
        val date = kmdbDate(o)
        // prodYear is preferred, and the release year is used when prodYear is blank.
        val year = o.optString("prodYear").ifBlank { date.take(4) }
        // posters is a "|"-separated list. The first http entry is taken and switched to https.
        val poster = o.optString("posters").split("|").map { it.trim() }.firstOrNull { it.startsWith("http") }?.replaceFirst("http://", "https://") ?: ""
        val plots = o.optJSONObject("plots")?.optJSONArray("plot")?.let { p -> (0 until p.length()).map { p.getJSONObject(it) } } ?: emptyList()
        // A Korean plot is preferred, then the first plot, otherwise "".
        val plot = (plots.firstOrNull { it.optString("plotLang") == "한국어" } ?: plots.firstOrNull())?.optString("plotText") ?: ""
        val directors = kmdbNames(o.optJSONObject("directors"), "director", "directorNm", 2)
        val cast = kmdbNames(o.optJSONObject("actors"), "actor", "actorNm", 4)
        // Takes the first vod with an http URL whose class contains 예고, switched to https.
        val trailer = o.optJSONObject("vods")?.optJSONArray("vod")?.let { v ->
            (0 until v.length()).map { v.getJSONObject(it) }.firstOrNull { it.optString("vodUrl").startsWith("http") && it.optString("vodClass").contains("예고") }?.optString("vodUrl")?.replaceFirst("http://", "https://")
        } ?: ""
        // The first two comma-separated KMDb genres are kept as text, because there are no TMDB
        // ids to map.
        val genre = o.optString("genre").split(",").map { it.trim() }.filter { it.isNotBlank() }.take(2).joinToString("·")
        // Only the digits are kept, so "118분" gives 118; a value with no digits gives 0.
        val rt = o.optString("runtime").filter { it.isDigit() }.toIntOrNull() ?: 0
        // rating 문자열에서 한국 등급 정규화 — "전체관람가"/"청소년 관람불가"/"15세가 적합한"/"12세가…".
        val rawRating = o.optString("rating")
        // The check order matters: 전체 first, then 청소년/18/19 before 15 and 12. For example "15세관람가"
        // gives 15세 and "청소년관람불가" gives 청불.
        val krRating = when { rawRating.contains("전체") -> "전체"; rawRating.contains("청소년") || rawRating.contains("18") || rawRating.contains("19") -> "청불"; rawRating.contains("15") -> "15세"; rawRating.contains("12") -> "12세"; else -> "" }
        // The English title is dropped when it normalizes to the same string as the Korean title,
        // so it is not shown twice.
        val en = o.optString("titleEng").trim().let { if (norm(it) == norm(title)) "" else it }
        // id 0 makes card build a placeholder TMDB URL, which the kmdbUrl below replaces.
        val card = card(Title(id = 0, kind = "movie", title = title, original = en, year = year, poster = poster,
            overview = plot.trim(), date = date), runtime = rt, cert = krRating, director = directors, cast = cast,
            trailer = trailer, inTheaters = inTheaters)
        // Replaces card's meta with one that includes the KMDb genre text and puts the rating
        // last.
        card.put("meta", listOf(year, genre, runtimeText(rt), krRating).filter { it.isNotBlank() }.joinToString(" · "))
        // The card links to the KMDb page instead of TMDB.
        return card.put("url", o.optString("kmdbUrl"))
    }

    /** OMDb 응답 → IMDb/RT/메타 점수. 파싱 불가·Response≠True 면 null. */
    data class Scores(val imdb: String, val rt: String, val mc: String)

    /**
     * Returns null for unparseable JSON. Missing individual scores become empty strings, not null.
     */
    fun omdb(json: String): Scores? {
        val r = runCatching { JSONObject(json) }.getOrNull() ?: return null
        /**
         * Only the exact string "True" counts as success.
         */
        if (r.optString("Response") != "True") return null
        /**
         * Builds a Source-to-Value map. If a source repeats, associate keeps the last value.
         */
        val rt = r.optJSONArray("Ratings")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) }.associate { it.optString("Source") to it.optString("Value") } } ?: emptyMap()
        /**
         * Treats "N/A" and blanks as missing, so they are stored as "".
         */
        fun ok(s: String) = if (s.isBlank() || s == "N/A") "" else s
        val imdb = ok(r.optString("imdbRating"))
        // Rotten Tomatoes: Ratings 값 그대로. 메타스코어: Metascore → 없으면 Ratings "X/100" 의 X.
        val rtVal = ok(rt["Rotten Tomatoes"] ?: "")
        val scrap = ok(r.optString("Metascore"))
        /**
         * Metascore is used first. Otherwise a Metacritic entry such as "74/100" gives "74".
         */
        val mc = scrap.ifEmpty { ok(rt["Metacritic"] ?: "").substringBefore("/") }
        return Scores(imdb = imdb, rt = rtVal, mc = mc)
    }

    /** 카드에 IMDb/RT/메타 합류. 값 없으면 그대로. */
    fun withScores(card: JSONObject, s: Scores?): JSONObject {
        // A null score set leaves the card unchanged.
        if (s == null) return card
        // All three keys are written even when empty, and scoreLine then skips the empty ones.
        return card.put("imdb_rating", s.imdb).put("rt", s.rt).put("mc", s.mc)
    }

    /** 카드 → "IMDb ⭐ x · 🍅 y · Ⓜ z · TMDB r" 한 줄(빈 값 생략). */
    fun scoreLine(c: JSONObject): String = listOfNotNull(
        c.optString("imdb_rating").takeIf { it.isNotBlank() }?.let { "IMDb ⭐ $it" },
        c.optString("rt").takeIf { it.isNotBlank() }?.let { "🍅 $it" },
        c.optString("mc").takeIf { it.isNotBlank() }?.let { "Ⓜ $it" },
        c.optString("rating").takeIf { it.isNotBlank() }?.let { "${c.optString("rating_src").ifBlank { "TMDB" }} $it" },
    ).joinToString(" · ")

    /** 러닝타임(분) → "2시간"/"1시간 11분"/"45분". 0/미상은 빈 문자열(표시 생략). */
    fun runtimeText(min: Int): String = when {
        // Examples: 45 gives "45분", 120 gives "2시간", 71 gives "1시간 11분", and 0 or a negative value
        // gives "".
        min <= 0 -> ""
        min < 60 -> "${min}분"
        min % 60 == 0 -> "${min / 60}시간"
        else -> "${min / 60}시간 ${min % 60}분"
    }

    /** [t] + 보강값(credits/등급/제공자 등) → 표시 카드 JSON. 빈 보강값의 행은 생략된다. */
    fun card(
        t: Title,
        runtime: Int = 0,
        cert: String = "",
        /** 감독(영화)·연출(TV) — 표기 "감독 …" / "연출 …". */
        director: List<String> = emptyList(),
        /** 출연. */
        cast: List<String> = emptyList(),
        providers: List<Provider> = emptyList(),
        trailer: String = "",
        inTheaters: Boolean = false,
        /** TV 시즌 수 — 있으면 meta "시즌 N", 없으면 "시리즈". */
        seasons: Int = 0,
        /** 표시용 한 줄. */
        note: String = "",
        /** 순위 — 없으면 0. */
        rank: Int = 0,
    ): JSONObject {
        // Unknown genre ids are dropped. Ids sharing a label, such as 28 and 10759 (both 액션),
        // collapse to one before two are kept.
        val genre = t.genres.mapNotNull { GENRE[it] }.distinct().take(2).joinToString("·")
        // Series show "시즌 N" when a season count is known, otherwise "시리즈"; movies show nothing
        // here.
        val seriesTag = if (t.kind == "tv") (if (seasons > 0) "시즌 $seasons" else "시리즈") else ""
        // The segment order is year, genres, series tag, runtime, cert. Blank segments are removed
        // before joining with " · ".
        val meta = listOf(t.year, genre, seriesTag, runtimeText(runtime), cert)
            .filter { it.isNotBlank() }.joinToString(" · ")
        // "감독 ·" + "출연 ·" 분리 행. TV 는 "연출", 영화는 "감독".
        val directorLine = director.takeIf { it.isNotEmpty() }?.let {
            // The role word depends only on kind. The names are joined with ", ".
            val role = if (t.kind == "tv") "연출" else "감독"
            "$role ${it.joinToString(", ")}"
        }
        val castLine = cast.takeIf { it.isNotEmpty() }?.let { "출연 ${it.joinToString(", ")}" }
        // Example: "감독 A, B · 출연 C, D". This is empty when both lists are empty.
        val people = listOfNotNull(directorLine, castLine).joinToString(" · ")
        // The rating is shown only with at least five votes and a value above 0, to one decimal
        // (7.84 gives "7.8"). The overview is cut to 160 characters, and original is blank when it
        // equals title.
        return JSONObject()
            .put("id", t.id).put("kind", t.kind)
            .put("title", t.title).put("original", if (t.original != t.title) t.original else "")
            .put("year", t.year)
            .put("image", t.poster)
            .put("rating", if (t.votes >= 5 && t.rating > 0.0) "%.1f".format(t.rating) else "")
            .put("meta", meta).put("people", people).put("overview", t.overview.take(160))
            .put("date", t.date)
            .put("providers", JSONArray(providers.map {
                // Each provider becomes a name/kind object, in the order given.
                JSONObject().put("name", it.name).put("kind", it.kind)
            }))
            .put("trailer", trailer)
            .put("theater", inTheaters)
            .put("note", note).put("rank", rank)
            .put("url", "https://www.themoviedb.org/${t.kind}/${t.id}")
    }

    /** 상영중 판정 — 박스오피스 제목과 일치(또는 3자 이상 부분일치)하거나, 개봉 후 50일 이내. 영화만. */
    fun inTheaters(t: Title, boxoffice: List<String>, today: LocalDate = LocalDate.now()): Boolean {
        // TV and any non-movie kind never count as in theaters.
        if (t.kind != "movie") return false
        val n = norm(t.title)
        // Titles shorter than three normalized characters, such as "Up", need an exact box-office
        // match. Longer ones also match when contained in a box-office title.
        if (n.isNotEmpty() && boxoffice.any { norm(it) == n || (n.length >= 3 && norm(it).contains(n)) }) return true
        // The first ten characters must parse as an ISO date; otherwise the title is not in
        // theaters.
        val d = runCatching { LocalDate.parse(t.date.take(10)) }.getOrNull() ?: return false
        // A release 49 days before today counts, but one 50 days before does not, and neither does
        // a future date.
        return !d.isAfter(today) && d.isAfter(today.minusDays(50))
    }

    /** 박스오피스(`items` 또는 `boxOfficeResult.dailyBoxOfficeList`) → Box 리스트. 파싱만. */
    fun boxoffice(json: String): List<Box> {
        // Unparseable JSON gives an empty list.
        val r = runCatching { JSONObject(json) }.getOrNull() ?: return emptyList()
        // The items format takes precedence. title falls back to movieNm, and entries with blank
        // titles are dropped.
        r.optJSONArray("items")?.let { items ->
            return (0 until items.length()).map { items.getJSONObject(it) }
                .map { Box(it.optInt("rank"), it.optString("title").ifEmpty { it.optString("movieNm") }, it.optString("openDt"), it.optLong("audiAcc")) }
                .filter { it.title.isNotBlank() }
        }
        // Without either list the result is empty.
        val arr = r.optJSONObject("boxOfficeResult")?.optJSONArray("dailyBoxOfficeList") ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .map {
                // In this format rank and audiAcc arrive as strings. Non-numeric values become 0.
                Box(it.optString("rank").toIntOrNull() ?: 0, it.optString("movieNm"), it.optString("openDt"),
                    it.optString("audiAcc").toLongOrNull() ?: 0L)
            }
    }

    /**
     * Holds one box-office row: its rank, title, opening-date string and cumulative audience
     * count, as parsed.
     */
    data class Box(val rank: Int, val title: String, val openDt: String, val audiAcc: Long)

    /** HTML 엔티티 일부 복원 + 태그 제거. */
    fun unescape(s: String): String =
        s.replace("&amp;", "&").replace("&#x27;", "'").replace("&#39;", "'").replace("&quot;", "\"")
            .replace(Regex("<[^>]+>"), "")
}
