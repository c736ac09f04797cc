package com.dalvodex.kimchi.tools.movie

import android.content.Context
import com.dalvodex.kimchi.SecureBox
import com.dalvodex.kimchi.tools.data.KimchiData
import java.net.URLEncoder
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 영화·OTT 자료 받기: TMDB·KOBIS 박스오피스·KMDb·OMDb·Streaming Availability·넷플릭스 안내.
 * 김치 데이터 서버(kind tmdb·boxoffice·kmdb·omdb·sa·netflix)가 먼저고, 폰 금고에 사용자 키가 있으면 그 사이트로 직접 묻는다.
 * 키도 서버도 없으면 [NoKey]. 파싱은 [MovieParse].
 */
object MovieApi {
    /** 키도 서버도 없을 때. 부르는 쪽은 Exception 보다 먼저 잡는다. */
    class NoKey : Exception("영화 정보 키·서버 없음")

    private val http = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
    private val KST: ZoneId = ZoneId.of("Asia/Seoul")

    /** SA 스트리밍 옵션 순서: 구독 → 무료 → 부가 채널 → 대여 → 구매. */
    private val OPTION_ORDER = listOf("subscription", "free", "addon", "rent", "buy")

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun query(params: Map<String, String>) =
        params.filterValues { it.isNotBlank() }.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }

    private fun direct(url: String): String =
        http.newCall(Request.Builder().url(url).header("Accept", "application/json").build()).execute().use { r ->
            val body = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw IllegalStateException("HTTP ${r.code}")
            body
        }

    /** 김치 데이터 서버에 묻는다. 닿지 않거나 거절되면 [NoKey]. */
    private fun server(ctx: Context, kind: String, params: Map<String, String>): JSONObject = try {
        KimchiData.bind(ctx)
        KimchiData.get(kind, params)
    } catch (e: Exception) {
        throw NoKey()
    }

    fun tmdbKey(ctx: Context): String = SecureBox.get(ctx, "tmdb_key")

    /** TMDB 원본 JSON. 키가 있으면 api.themoviedb.org, 없으면 서버(kind=tmdb, path). */
    fun tmdb(ctx: Context, path: String, params: Map<String, String> = emptyMap()): String {
        val p = mapOf("language" to "ko-KR") + params
        val key = tmdbKey(ctx)
        if (key.isNotEmpty()) return direct("https://api.themoviedb.org/3$path?" + query(p + ("api_key" to key)))
        return server(ctx, "tmdb", p + ("path" to path)).toString()
    }

    fun search(ctx: Context, q: String, kind: String = ""): List<Title> =
        MovieParse.results(tmdb(ctx, if (kind.isEmpty()) "/search/multi" else "/search/$kind", mapOf("query" to q)), kind)

    /** 상세(출연진·영상·볼 수 있는 곳·등급·외부 ID 포함) → 카드. */
    fun detail(ctx: Context, t: Title, inTheaters: Boolean = false): JSONObject? {
        val extra = if (t.kind == "tv") "aggregate_credits,videos,watch/providers,content_ratings,external_ids"
        else "credits,videos,watch/providers,release_dates,external_ids"
        return MovieParse.detail(tmdb(ctx, "/${t.kind}/${t.id}", mapOf("append_to_response" to extra)), t.kind, inTheaters)
    }

    /** 카드의 imdb 로 OMDb 점수(IMDb·로튼토마토·메타)를 붙인다. 못 받으면 카드 그대로. */
    fun scored(ctx: Context, card: JSONObject): JSONObject {
        val imdb = card.optString("imdb")
        if (!imdb.startsWith("tt")) return card
        val json = runCatching {
            val key = SecureBox.get(ctx, "omdb_key")
            if (key.isNotEmpty()) direct("https://www.omdbapi.com/?" + query(mapOf("i" to imdb, "apikey" to key)))
            else server(ctx, "omdb", mapOf("i" to imdb)).toString()
        }.getOrNull() ?: return card
        return MovieParse.withScores(card, MovieParse.omdb(json))
    }

    /** 어제(한국 날짜) 박스오피스. 못 받으면 빈 목록. */
    fun boxoffice(ctx: Context): List<MovieParse.Box> = runCatching {
        val day = LocalDate.now(KST).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE)
        val key = SecureBox.get(ctx, "kobis_key")
        val json = if (key.isNotEmpty())
            direct("https://www.kobis.or.kr/kobisopenapi/webservice/rest/boxoffice/searchDailyBoxOfficeList.json?" +
                query(mapOf("key" to key, "targetDt" to day)))
        else server(ctx, "boxoffice", mapOf("date" to day)).toString()
        MovieParse.boxoffice(json)
    }.getOrDefault(emptyList())

    /** KMDb 검색 결과 — 포스터 있는 것 먼저, 그다음 최신순. */
    fun kmdb(ctx: Context, q: String, year: String): List<JSONObject> {
        val key = SecureBox.get(ctx, "kmdb_key")
        val json = if (key.isNotEmpty())
            direct("https://api.koreafilm.or.kr/openapi-data2/wisenut/search_api/search_json2.jsp?" +
                query(mapOf("collection" to "kmdb_new2", "detail" to "Y", "ServiceKey" to key, "query" to q,
                    "releaseDts" to if (year.length == 4) "${year}0101" else "", "releaseDte" to if (year.length == 4) "${year}1231" else "")))
        else server(ctx, "kmdb", mapOf("query" to q, "year" to year)).toString()
        return MovieParse.kmdbList(json).sortedWith(KmdbDateFallbackComparator(PostersPresentComparator<JSONObject>()))
    }

    /** SA 쇼들의 한국 스트리밍 옵션을 [OPTION_ORDER] 로 정렬해 둔다. */
    private fun ordered(shows: List<JSONObject>): List<JSONObject> = shows.onEach { s ->
        val kr = s.optJSONObject("streamingOptions")?.optJSONArray("kr") ?: return@onEach
        val sorted = (0 until kr.length()).map { kr.getJSONObject(it) }.sortedWith(ProviderOrderComparator(OPTION_ORDER))
        s.getJSONObject("streamingOptions").put("kr", JSONArray(sorted))
    }

    private fun showType(kind: String) = when (kind) { "tv" -> "series"; "movie" -> "movie"; else -> "" }

    /** Streaming Availability 제목 검색(한국). */
    fun saSearch(ctx: Context, q: String, kind: String = ""): List<JSONObject> = ordered(MovieParse.saList(
        server(ctx, "sa", mapOf("path" to "/shows/search/title", "country" to "kr", "title" to q,
            "show_type" to showType(kind), "output_language" to "ko")).toString()))

    /** SA 조건 검색: 장르·종류·서비스(쉼표로 이은 SA id)·순서(비우면 평점순). */
    fun saFilters(ctx: Context, genres: List<String>, kind: String, services: String, order: String = ""): List<JSONObject> =
        ordered(MovieParse.saList(server(ctx, "sa", mapOf("path" to "/shows/search/filters", "country" to "kr",
            "catalogs" to services, "genres" to genres.joinToString(","), "show_type" to showType(kind),
            "order_by" to order.ifBlank { "rating" }, "order_direction" to "desc", "output_language" to "ko")).toString()))

    /** 그 서비스에 한국에서 새로 들어온 것(item=show 작품, season 새 시즌) → (서울 날짜, 쇼). */
    fun saNew(ctx: Context, service: String, kind: String = "", item: String = "show"): List<Pair<String, JSONObject>> =
        MovieParse.saNew(server(ctx, "sa", mapOf("path" to "/changes", "country" to "kr", "catalogs" to service,
            "change_type" to "new", "item_type" to item, "show_type" to showType(kind), "output_language" to "ko")).toString())

    /** OTT 이름 → SA 카탈로그 id. SA 가 다루지 않으면 null. */
    fun saCatalog(name: String): String? = Ott.get(name)?.saId

    private val providerIds = ConcurrentHashMap<String, Int>()

    /** OTT 이름 → TMDB 한국 제공자 id. */
    fun providerId(ctx: Context, name: String, kind: String): Int? {
        providerIds["$kind|$name"]?.let { return it }
        val arr = JSONObject(tmdb(ctx, "/watch/providers/$kind", mapOf("watch_region" to "KR"))).optJSONArray("results")
            ?: return null
        val id = (0 until arr.length()).map { arr.getJSONObject(it) }
            .firstOrNull { MovieParse.service(it.optString("provider_name")) == name }?.optInt("provider_id") ?: return null
        providerIds["$kind|$name"] = id
        return id
    }

    fun providers(ctx: Context, t: Title): List<Provider> =
        MovieParse.providers(JSONObject(tmdb(ctx, "/${t.kind}/${t.id}/watch/providers")))

    fun imdbId(ctx: Context, t: Title): String =
        runCatching { JSONObject(tmdb(ctx, "/${t.kind}/${t.id}/external_ids")).optString("imdb_id") }.getOrDefault("")

    /** 넷플릭스 작품 id → "넷플릭스 오리지널 · 등급 15" 같은 안내(서버 kind=netflix). */
    fun netflixNote(ctx: Context, id: String): String {
        if (id.isBlank()) return ""
        val rows = server(ctx, "netflix", mapOf("id" to id)).optJSONArray("rows") ?: return ""
        return MovieParse.netflixNote(rows.toString())
    }
}
