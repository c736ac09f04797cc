/*
 * Fetches idol news, albums and music-show lineups through the 'idol' server, keeps only news
 * actually about the searched artist, and turns the rows into events and albums. schedule() is the
 * main entry point. It calls news() twice, then concerts() and albums(), adds anniversaries, and
 * hands the events to IdolSchedule.tidy. The only shared state is downUntil: once it is set,
 * server() returns null for ten minutes, so every lookup path yields empty results during that
 * window. Every lookup blocks on the network.
 */
package com.dalvodex.kimchi.tools.idol

import com.dalvodex.kimchi.tools.data.KimchiData
import java.net.URLEncoder
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 'idol' 서버 조회(뉴스·앨범·음악방송 라인업)와 그 결과 파싱.
 * 결과는 {"rows":[...]} 또는 iTunes식 {"results":[...]} 형태.
 */
object IdolApi {
    /**
     * The 10-second limit covers the whole call, and this client is used only by the direct iTunes
     * fallback in albums().
     */
    private val http = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()
    /**
     * Used only for the default "today", so date boundaries follow Korean time.
     */
    private val KST: ZoneId = ZoneId.of("Asia/Seoul")
    // 이름 바로 뒤에 붙으면 비교·곁다리 언급으로 보는 꼬리 표현들
    private val SIDE = """\s*(?:처럼|만큼|급|보다|등|같은|닮은|닮은꼴|뺨치는|못지않은|에\s*(?:안|못)\s*꿀린|에\s*(?:안|못)\s*밀리는|(?:와|과|랑|이랑)\s*비교|(?:·\s*[가-힣A-Za-z]+)*(?:을|를)?\s*(?:제쳤|제치|꺾었|꺾고|눌렀|누르고|넘어섰|넘어서)|(?:이|가|도)?\s*(?:살던|살았던|거주한|거주했던|다녀간|반한|극찬한|응원한|찜한))"""

    // 404·'키 없음' 같은 영구 실패는 호출마다 재시도해 봐야 소용없으니 10분간 쉰다.
    @Volatile private var downUntil = 0L

    /**
     * Returns null during the cooldown or on any exception. Entries in extra are added after
     * what/name, so an extra "what" or "name" key would replace them.
     */
    fun server(what: String, name: String, extra: Map<String, String> = emptyMap()): JSONObject? {
        if (System.currentTimeMillis() < downUntil) return null
        val r = runCatching { KimchiData.get("idol", mapOf("what" to what, "name" to name) + extra) }
        r.exceptionOrNull()?.let {
            // Only the exception message is checked. Other failures return null without a
            // cooldown, so the next call tries again.
            if (it.message?.contains("404") == true ||
                it.message?.contains("키 없음") == true) downUntil = System.currentTimeMillis() + 600_000
        }
        return r.getOrNull()
    }

    /**
     * Tags go first, then a fixed set of entities is decoded; any other entity is left as written.
     */
    fun strip(s: String) = s.replace(Regex("<[^>]+>"), "")
        .replace("&quot;", "\"").replace("&amp;", "&").replace("&lt;", "<")
        .replace("&gt;", ">").replace("&#39;", "'").replace("&apos;", "'").trim()

    // 제목에 나온 이름이 전부 비교·곁다리 표현(SIDE)과 붙어 있으면 그 아티스트 얘기가 아니다.
    fun sideOnly(title: String, hit: IdolHit): Boolean {
        // The raw query counts only when no idol matched, and names shorter than 2 characters are
        // dropped so single letters don't match everywhere.
        val names = (listOfNotNull(hit.idol?.ko, hit.idol?.en, hit.member?.ko, if (hit.idol != null) null else hit.raw) +
            hit.idol?.alias.orEmpty()).filter { it.length >= 2 }.distinct()
        var side = 0; var self = 0
        for (n in names) {
            val e = Regex.escape(n)
            // side counts every occurrence of the name, while self counts only occurrences
            // followed by a SIDE tail.
            side += Regex(e, RegexOption.IGNORE_CASE).findAll(title).count()
            self += Regex(e + SIDE, RegexOption.IGNORE_CASE).findAll(title).count()
        }
        // Example: "BTS처럼 뜬 신인" gives 1 and 1, so it is side-only. "BTS 컴백, BTS처럼" gives 2 and 1,
        // so it is not. A title with no mention at all returns false.
        return side > 0 && side == self
    }

    // 이 뉴스가 그 아티스트 얘긴가 — 제목에서 대상이면 통과, 아니면 본문에서 주어로 두 번 이상 나와야 한다.
    fun aboutNews(title: String, desc: String, hit: IdolHit): Boolean {
        if (IdolNames.about(title, hit) && !sideOnly(title, hit)) return true
        if (!IdolNames.about(desc, hit)) return false
        // 제목에 다른 아티스트가 나오면 본문 언급만으로는 통과시키지 않는다.
        val mentioned = IdolNames.mentioned(title)
        // When hit.idol is null, any mentioned artist counts as other.
        val other = mentioned.any { it != hit.idol }
        val norms = buildList { hit.idol?.ko?.let { add(it) }; hit.member?.ko?.let { add(it) }
            if (hit.idol == null) add(hit.raw) }.map { IdolNames.norm(it) }.filter { it.length >= 2 }
        var selfCount = 0
        // Counts windows of the normalized text, overlapping ones included, and keeps the best
        // name. A name longer than the text gives 0. Example: two "아이유" in the description gives
        // 2.
        for (n in norms) selfCount = maxOf(selfCount, IdolNames.norm(desc).windowed(n.length).count { it == n })
        // Needs a name followed by a subject or topic particle and whitespace. This is checked on
        // the raw description, not the normalized one.
        val topical = listOfNotNull(hit.idol?.ko, hit.member?.ko, if (hit.idol == null) hit.raw else null).filter { it.length >= 2 }.any { Regex(Regex.escape(it) + "(?:가|는|이|은|도)\\s").containsMatchIn(desc) }
        return !other && selfCount >= 2 && topical
    }

    // ── 파서 ──
    fun parseNews(o: JSONObject?, hit: IdolHit): List<IdolEvent> {
        // A missing rows array gives an empty list.
        return (o?.optJSONArray("rows") ?: return emptyList()).let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }
        }.mapNotNull { r ->
            val title = strip(r.optString("title")); val desc = strip(r.optString("desc"))
            // Rows that fail aboutNews, or whose first 10 characters don't parse as an ISO date,
            // are dropped.
            if (!aboutNews(title, desc, hit)) null
            else runCatching { LocalDate.parse(r.optString("date").take(10)) }.getOrNull()?.let {
                IdolSchedule.fromNews(title, desc, r.optString("link"), it, hit.label, r.optString("src").ifBlank { "네이버 뉴스" })
            }
        }
    }

    fun parseAlbums(o: JSONObject?): List<Album> {
        // Accepts both the server's rows and iTunes-style results.
        val a = o?.optJSONArray("rows") ?: o?.optJSONArray("results") ?: return emptyList()
        val raw = (0 until a.length()).map { a.getJSONObject(it) }.mapNotNull { r ->
            val t = r.optString("title").ifBlank { r.optString("collectionName") }
            if (t.isBlank()) return@mapNotNull null
            val date = runCatching { LocalDate.parse(r.optString("date").ifBlank { r.optString("releaseDate") }.take(10)) }.getOrNull()
            // iTunes artwork is upsized by swapping the size token in the URL.
            val img = r.optString("image").ifBlank { r.optString("artworkUrl100").replace("100x100bb", "600x600bb") }
            val kind = r.optString("kind").ifBlank { r.optString("collectionType") }
            // Order matters: a title containing "Single" is a single even if it also says EP.
            val type = when {
                t.contains("Single", true) || kind.equals("single", true) -> "싱글"
                Regex("""\bEP\b|\bmini\b""", RegexOption.IGNORE_CASE).containsMatchIn(t) -> "미니"
                Regex("""\d(?:st|nd|rd|th) Album|Full""", RegexOption.IGNORE_CASE).containsMatchIn(t) -> "정규"
                else -> ""
            }
            // Removes the " - Single"/" - EP" suffix so titles from both sources group together.
            val cleanTitle = t.replace(Regex("""\s+-\s+(Single|EP)$""", RegexOption.IGNORE_CASE), "")
            // The query string is cut from iTunes links. src falls back to iTunes when
            // collectionName exists, otherwise Spotify.
            Album(cleanTitle, date, img, r.optString("link").ifBlank { r.optString("collectionViewUrl").substringBefore("?") }, type, r.optString("src").ifBlank { if (r.has("collectionName")) "iTunes" else "Spotify" })
        }
        // 제목을 '-', '(', '[' 앞까지 잘라 같은 앨범끼리 묶고, 커버가 있고 제목이 짧은 쪽 하나만 남긴다.
        return raw.groupBy { IdolNames.norm(it.title.replace(Regex("""\s*[-(\[].*$"""), "")) }
            .map { (_, v) -> v.sortedWith(compareBy({ it.image.isBlank() }, { it.title.length })).first() }
            .sortedByDescending { it.date?.toEpochDay() ?: 0L }
    }

    // 아티스트 이름이 정확히 맞거나 '영문명&'으로 시작하는 결과만 남긴다.
    fun onlyArtist(o: JSONObject, en: String, ko: String): JSONObject {
        // An object without results, such as a rows response, passes through untouched.
        val r = o.optJSONArray("results") ?: return o
        val f = JSONArray()
        for (i in 0 until r.length()) {
            val x = r.getJSONObject(i)
            val an = IdolNames.norm(x.optString("artistName"))
            // The '&' prefix keeps collaborations that start with the English name.
            if (an == IdolNames.norm(en) || an == IdolNames.norm(ko) || an.startsWith(IdolNames.norm(en) + "&")) f.put(x)
        }
        // The new object holds only results, so parseAlbums reads it through its results branch.
        return JSONObject().put("results", f)
    }

    fun parseConcerts(o: JSONObject?, artist: String): List<IdolEvent> {
        return (o?.optJSONArray("rows") ?: return emptyList()).let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }
        }.mapNotNull { r ->
            val d = runCatching { LocalDate.parse(r.optString("from").replace(".", "-").take(10)) }.getOrNull() ?: return@mapNotNull null
            IdolEvent("concert", artist, strip(r.optString("title")), d, null, r.optString("link"),
                r.optString("image"), r.optString("src").ifBlank { "KOPIS" }, r.optString("place"))
        }
    }

    // ── 조회 (네트워크 왕복이라 메인 스레드에서 부르지 말 것) ──
    fun news(hit: IdolHit, topic: String = ""): List<IdolEvent> =
        parseNews(server("news", hit.newsQuery + if (topic.isBlank()) "" else " $topic"), hit)

    // 앨범은 서버 먼저, 비어 있으면 iTunes 검색을 직접 — 서버엔 그룹 한글명(ko)도 넘긴다.
    fun albums(hit: IdolHit): List<Album> {
        // An empty server result becomes null, so the code falls through to the direct iTunes
        // search.
        parseAlbums(server("albums", hit.musicQuery, mapOf("ko" to hit.idol?.ko.orEmpty()))).ifEmpty { null }?.let { return it }
        val q = URLEncoder.encode(hit.musicQuery, "UTF-8")
        val body = runCatching {
            // Any network or read failure, or a null body, ends the lookup with an empty list.
            http.newCall(Request.Builder().url("https://itunes.apple.com/search?term=$q&entity=album&limit=60").build())
                .execute().use { it.body?.string() }
        }.getOrNull() ?: return emptyList()
        // musicQuery is matched as the English artist name, and the Korean side falls back to the
        // raw query.
        return parseAlbums(runCatching { JSONObject(body).let { onlyArtist(it, hit.musicQuery, hit.idol?.ko ?: hit.raw) } }.getOrNull())
    }

    // 공연은 지금 따로 조회하지 않는다.
    fun concerts(hit: IdolHit): List<IdolEvent> = emptyList()

    // ── 음악방송 라인업 ('shows' 조회 결과의 제목+설명에서 뽑는다) ──
    fun lineup(today: LocalDate = LocalDate.now(KST)): List<Pair<MusicShow, List<String>>> {
        // Returns empty while the server is in cooldown or has no rows.
        val rows = server("shows", "lineup")?.optJSONArray("rows") ?: return emptyList()
        val texts = (0 until rows.length()).map { i ->
            val r = rows.getJSONObject(i); strip(r.optString("title")) + " " + strip(r.optString("desc"))
        }
        return lineupFrom(texts, today)
    }

    /**
     * For each show, keeps texts that name one of the show's keys (case-insensitively) and a
     * lineup word, then gathers the artists they mention.
     */
    fun lineupFrom(texts: List<String>, today: LocalDate): List<Pair<MusicShow, List<String>>> =
        IdolSchedule.SHOWS.mapNotNull { show ->
            val arts = texts.filter { t -> show.keys.any { t.contains(it, true) } && t.contains(Regex("라인업|출연|무대|컴백")) }
                .flatMap { IdolNames.mentioned(it) }
            // Artists are deduplicated by Korean name, and shows with none are dropped. Shows are
            // ordered by their next air day from today.
            arts.map { it.ko }.distinct().takeIf { it.isNotEmpty() }?.let { show to it }
        }.sortedBy { IdolSchedule.nextDay(today, it.first.day) }

    // ── 통합 일정 ──
    fun schedule(hit: IdolHit, today: LocalDate = LocalDate.now(KST), withAlbums: Boolean = true): Pair<List<IdolEvent>, List<Album>> {
        val ev = mutableListOf<IdolEvent>()
        ev += news(hit)
        // 콘서트·티켓 검색에선 일반 뉴스가 아닌 일정만 받는다.
        ev += news(hit, "콘서트 티켓").filter { it.kind != "news" }
        // concerts() currently contributes nothing.
        ev += concerts(hit)
        val albs = if (withAlbums) albums(hit) else emptyList()
        // 어제 이후 발매 앨범은 일정으로 — 오늘 이후면 컴백, 아니면 발매
        albs.filter { it.date != null && !it.date!!.isBefore(today.minusDays(1)) }
            .forEach { ev += IdolEvent(if (it.date!!.isAfter(today)) "comeback" else "release",
                hit.label, it.title, it.date!!, null, it.link, it.image, it.src) }
        // 그룹의 멤버로 찾았으면 그룹 기념일과 그 멤버 이름으로 시작하는 것만 남긴다.
        hit.idol?.let { parent ->
            val m = hit.member
            // Solo acts, or a group hit without a member, keep every anniversary. A member hit
            // keeps "anniversary" kinds and titles starting with the member's Korean name.
            ev += IdolSchedule.anniversaries(parent, today, 30).filter { a -> m == null || parent.solo || a.kind == "anniversary" || a.title.startsWith(m.ko) } }
        // Albums are returned in full alongside the tidied events, including the older ones not
        // turned into events.
        return IdolSchedule.tidy(ev, today) to albs
    }
}
