/*
 * Turns a free-text request, mostly Korean with some English, Chinese and Japanese cues, into a
 * Want: wanted and excluded TMDB genre ids, a runtime cap in minutes, movie or tv kind, a service
 * word and a Korean-content flag. Memo lines of the form "🎬 tag: title" and "📺 내 OTT: …" are read
 * into a Taste, and memo and myOttMemo write those same formats back. rank merges seed and
 * discover titles, filters them against the Want and seen titles, and orders them by a weighted
 * score.
 */
package com.dalvodex.kimchi.tools.movie

import kotlin.math.min

/**
 * 말한 조건에서 장르·시간·구독을 읽고, 메모로 쌓인 안목으로 추천 순위를 매긴다.
 */
object RecoAsk {

    // 한국어 발화 단서 → TMDB 장르ID
    private val WORDS = listOf(
        "코미디|웃긴|웃기|코믹|개그" to setOf(35),
        "로맨스|로맨틱|설레|연애|사랑" to setOf(10749),
        "공포|무서|호러|귀신" to setOf(27),
        "스릴러|긴장|쫄깃" to setOf(53),
        "액션|때려|싸우" to setOf(28),
        "SF|에스에프|우주|미래" to setOf(878),
        "판타지|마법" to setOf(14),
        "애니|만화|애니메이션" to setOf(16),
        "가족|아이랑|애들|아이와|키즈" to setOf(10751),
        "범죄|형사|수사|마피아" to setOf(80),
        "미스터리|추리|반전" to setOf(9648),
        "다큐" to setOf(99),
        "감동|눈물|울고|힐링|잔잔" to setOf(18),
        "전쟁" to setOf(10752),
        "역사|사극|실화" to setOf(36),
        "음악|뮤지컬" to setOf(10402),
        "모험" to setOf(12),
    )

    // 한국어·영어·중국어·일본어 "K드라마/한국영화" 요청 단서
    private val KOREAN = Regex(
        // 한국어·영어
        "(한국|국내)\\s*(영화|드라마|시리즈|작품|예능|애니|콘텐츠|거|것|걸)|K-?\\s*(드라마|무비|영화|콘텐츠|drama|movie)|korean\\s+(movie|film|drama|series|show)" +
            // 중국어(간체·번체)·일본어
            "|韩国(电影|电视剧|剧)|韓國(電影|劇)|韓国(映画|ドラマ)|韩剧|韓劇|韓ドラ",
        RegexOption.IGNORE_CASE,
    )

    // 메모에서 안목 신호만 (형식: "🎬 좋아함: 저장한 제목")
    private val MEM = Regex("🎬\\s*(좋아함|봤음|별로)\\s*[:：]\\s*(.+)")
    /**
     * Matches the header that myOttMemo writes; both ASCII and full-width colons are accepted.
     */
    private val MY_OTT = Regex("📺\\s*내\\s*OTT\\s*[:：]")

    data class Taste(
        val liked: List<String>,
        val seen: List<String>,
        val disliked: List<String>,
        val myOtt: List<String> = emptyList(),
    )

    fun parse(text: String): Want {
        val genres = mutableSetOf<Int>()
        val without = mutableSetOf<Int>()
        for ((word, gids) in WORDS) {
            // Every matching cue adds its ids, so "웃긴 로맨스" yields {35, 10749}.
            if (Regex(word, RegexOption.IGNORE_CASE).containsMatchIn(text)) genres += gids
        }
        var runtime = 0
        if (Regex("가벼운|가볍게|부담 없|편하게|머리 식").containsMatchIn(text)) {
            // 가벼움은 장르가 아니라 톤 — 공포·전쟁·스릴러를 뺀다. 아무것도 안 골랐으면 가볍게 볼 만한 장르로.
            without += setOf(27, 10752, 53)
            // These defaults apply only when no genre cue matched above, so the order of these
            // blocks matters.
            if (genres.isEmpty()) genres += setOf(35, 10751)
            runtime = 120
        }
        if (Regex("둘이|데이트|연인|커플").containsMatchIn(text)) {
            without += 27
            if (genres.isEmpty()) genres += setOf(10749, 35)
            // 연인 — 가족·애니는 빼되, 직접 고른 장르면 둔다.
            without += setOf(10751, 16).filter { it !in genres }
        }
        if (Regex("아이랑|애들|아이와|키즈|가족").containsMatchIn(text)) without += setOf(27, 53, 80)
        // 상영시간: "2시간 이내/안/미만" → 분으로. 분 단위 발화도 인식.
        Regex("(\\d)\\s*시간\\s*(?:(\\d{1,2})\\s*분\\s*)?(이내|안|미만|넘지)").find(text)?.let {
            // For "1시간 30분 이내" this gives 1*60+30 = 90; only a single hour digit is read.
            runtime = it.groupValues[1].toInt() * 60 + (it.groupValues[2].toIntOrNull() ?: 0)
        }
        // The lookbehinds skip minutes that follow 시간 or sit inside a longer number, so the
        // combined hour value is not replaced; a standalone "90분 이내" overrides any earlier cap.
        Regex("(?<!시간\\s{0,3})(?<!\\d)(\\d{2,3})\\s*분\\s*(이내|안|미만)").find(text)?.let {
            runtime = it.groupValues[1].toInt()
        }
        // "더 짧게/짧은 거" (상한이 아직 없을 때) → 100분. 상한이 이미 있으면 그 값을 쓴다.
        // 영어/중국어/일본어 변형: shorter/short/更短/短一点/短い
        if (Regex(
                "짧은|짧게|짧고|짧아" +
                    "|shorter|short" +
                    "|更短|短一点|短い",
                RegexOption.IGNORE_CASE,
            ).containsMatchIn(text)
            && runtime == 0
        ) {
            runtime = 100
        }
        // tv is chosen only if a series cue appears and 영화 appears nowhere, so "드라마 영화" stays
        // movie.
        val kind = if (Regex("드라마 시리즈|시리즈|드라마(?!\\s*영화)|정주행|시즌")
                .containsMatchIn(text) && !Regex("영화").containsMatchIn(text)
        ) "tv" else "movie"
        // tv에서는 18(드라마) 장르를 조건에서 뺀다.
        if (kind == "tv") genres.remove(18)
        // Subtracting without drops excluded genres even when named, e.g. "가볍게 공포" removes 27.
        return Want(genres - without, without, runtime, kind, MovieParse.serviceWord(text), korean(text))
    }

    fun korean(text: String): Boolean = KOREAN.containsMatchIn(text)

    fun taste(memories: List<String>): Taste {
        val liked = mutableListOf<String>()
        val seen = mutableListOf<String>()
        val disliked = mutableListOf<String>()
        for (m in memories) {
            // Lines without a verdict tag are skipped.
            val t = MEM.find(m) ?: continue
            val subject = t.groupValues[2].trim()
            when (t.groupValues[1]) {
                "좋아함" -> liked += subject
                "봤음" -> seen += subject
                else -> disliked += subject
            }
        }
        // 내 OTT 메모는 마지막 것이 이긴다
        val myOtt = memories.lastOrNull { it.contains(MY_OTT) }
            ?.substringAfter(":")?.let { Ott.words(it).map { n -> n.name } } ?: emptyList()
        // seen merges all three verdicts, so rank also filters out liked and disliked titles;
        // distinct keeps first-occurrence order.
        return Taste(liked.distinct(), (seen + liked + disliked).distinct(), disliked.distinct(), myOtt)
    }

    fun myOttMemo(services: List<String>) = "📺 내 OTT: " + services.joinToString(", ")

    fun isMyOttMemo(m: String) = m.contains(MY_OTT)

    /**
     * Any verdict other than the liked or disliked forms falls back to 봤음, one of the tags taste
     * reads.
     */
    fun memo(verdict: String, title: String): String {
        val tag = when (verdict) {
            "좋아함", "liked" -> "좋아함"
            "별로", "disliked" -> "별로"
            else -> "봤음"
        }
        return "🎬 $tag: ${title.trim()}"
    }

    /**
     * 추천 = 안목 시드 목록들에 나온 빈도 + 지금 조건 적합도.
     */
    fun rank(
        fromSeeds: List<List<Title>>,
        discover: List<Title>,
        want: Want,
        seen: List<String>,
        n: Int = 6,
    ): List<Title> {
        // Kind is part of the key so a movie and a tv title with the same id stay distinct.
        fun key(title: Title) = "${title.kind}:${title.id}"

        val seenNorm = seen.map { MovieParse.norm(it) }.toSet()
        val freq = mutableMapOf<String, Int>()
        val byKey = LinkedHashMap<String, Title>()
        for (list in fromSeeds) {
            // 한 시드 목록 안의 중복은 한 표로
            for (t in list.distinctBy { key(it) }) {
                freq[key(t)] = (freq[key(t)] ?: 0) + 1
                // The first Title seen for a key is kept; insertion order decides ties because
                // sortedByDescending is stable.
                byKey.putIfAbsent(key(t), t)
            }
        }
        // Discover-only titles keep frequency 0 and compete on genre fit, rating and votes.
        for (t in discover) byKey.putIfAbsent(key(t), t)

        // Example: in 2 seed lists, 1 wanted genre, rating 8.0, 10000 votes scores 4 + 2.5 + 2 + 1
        // = 9.5.
        return byKey.values
            .filter {
                // Both the localized and original titles are normalized before comparing with seen
                // titles.
                MovieParse.norm(it.title) !in seenNorm &&
                    MovieParse.norm(it.original) !in seenNorm &&
                    !it.genres.any { g -> g in want.without } &&
                    it.votes >= 30 && it.poster.isNotBlank() &&
                    it.kind == want.kind
            }
            .sortedByDescending {
                (freq[key(it)] ?: 0) * 2.0 +
                    it.genres.count { g -> g in want.genres } * 2.5 +
                    it.rating / 4.0 +
                    min(it.votes, 5000) / 5000.0
            }
            .take(n)
    }
}
