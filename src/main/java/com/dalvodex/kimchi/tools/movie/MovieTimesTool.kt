/*
 * Answers an agent call by turning up to five theater names into a text timetable, grouped by
 * movie, with notes for any names it cannot read. run looks up each name's chain, then fetches
 * that chain's branch list through branches, which keeps the list in LifeStore for the day. It
 * matches the name to a branch, gets that branch's showings through shows, filters them and writes
 * them out. Names from an unknown chain, the blocked chain, an unmatched branch or a failed fetch
 * each become a note added after the timetable.
 */
package com.dalvodex.kimchi.tools.movie

import android.content.Context
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import com.dalvodex.kimchi.tools.life.LifeDates
import com.dalvodex.kimchi.tools.life.LifeHttp
import com.dalvodex.kimchi.tools.life.LifeStore
import org.json.JSONObject
import java.net.URLEncoder
import java.time.LocalDate

/** 상영 시간표 — 메가박스·롯데 공개 데이터. CGV 는 봉쇄라 browser_* 안내. show_info 카드 */
class MovieTimesTool : AgentTool {
    override val name = "movie_times"
    /**
     * Only theaters is required. Every other property is an optional filter that run reads with
     * optString or optInt defaults.
     */
    override fun schema(): JSONObject = ToolKit.fn(name,
        "영화 상영 시간표: theaters(극장 이름들, 예: ['메가박스 코엑스','롯데시네마 월드타워','CGV 강남'] — 근처 극장은 where_am_i → map_places('동네 영화관')로 찾음)의 date 상영 회차를 영화·시작·끝·관·남은 좌석으로. movie·after·before·people 로 거름. 메가박스·롯데시네마는 공개 시간표, CGV 는 cgv_hint 대로 앱 안 브라우저에서 읽는다. 결과는 show_info 카드로 비교",
        JSONObject()
            .put("theaters", JSONObject().put("type", "array").put("items", JSONObject().put("type", "string")))
            .put("date", ToolKit.s("yyyy-MM-dd 또는 오늘/내일(기본 오늘)"))
            .put("movie", ToolKit.s("영화 이름 일부(비우면 전부)"))
            .put("after", ToolKit.s("HH:mm 이후 시작"))
            .put("before", ToolKit.s("HH:mm 이전 시작"))
            .put("people", JSONObject().put("type", "integer").put("description", "인원(남은 좌석이 이만큼 있는 회차만)")),
        listOf("theaters"))

    /**
     * When movie or date is missing, optString gives an empty value, and trim removes the trailing
     * spaces this leaves.
     */
    override fun label(a: JSONObject) =
        ("🎬 ${ToolText.t(R.string.t_lb_005)} · ${a.optString("movie")} ${a.optString("date")}").trim()

    /** 체인 분기 목록 — 하루 캐시 */
    private fun branches(ctx: Context, chain: String): List<Branch> {
        // The key is per chain, so each chain's branch list is cached on its own.
        val cacheKey = "movie_branches_$chain"
        val cached = LifeStore.obj(ctx, cacheKey)
        val today = LocalDate.now().toString()
        // The cached entry is reused only if its stored day is today and its stored raw text still
        // parses to at least one branch. A stale or unparseable entry falls through to a fresh
        // fetch.
        if (cached.optString("day") == today && parse(chain, cached.optString("data")).isNotEmpty()) {
            return parse(chain, cached.optString("data"))
        }
        // Every chain other than the 메가박스 literal goes to the second endpoint. run calls this only
        // with a chain that is not null and not "CGV".
        val raw = if (chain == "메가박스")
            LifeHttp.get("https://www.megabox.co.kr/theater/list", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130 Safari/537.36")
        else
            LifeHttp.post("https://www.lottecinema.co.kr/LCWS/Cinema/CinemaData.aspx",
                "paramList=" + URLEncoder.encode("""{"MethodName":"GetCinemaItems","channelType":"HO","osType":"W","osVersion":"Mozilla"}""", "UTF-8"),
                "application/x-www-form-urlencoded")
        // The raw response is stored only when it parses to at least one branch. An empty or
        // failed response is therefore retried on the next call instead of being cached for the
        // whole day.
        if (parse(chain, raw).isNotEmpty())
            LifeStore.putObj(ctx, cacheKey, JSONObject().put("day", today).put("data", raw))
        return parse(chain, raw)
    }

    private fun parse(chain: String, raw: String) =
        if (chain == "메가박스") MovieData.megaboxBranches(raw) else MovieData.lotteCinemas(raw)

    /** 체인별 상영 회차 받기 */
    fun shows(ctx: Context, b: Branch, date: LocalDate): List<Show> = if (b.chain == "메가박스") {
        // crtDe is always today and playDe is the requested date. Both drop the dashes, so
        // yyyy-MM-dd becomes yyyyMMdd.
        val raw = LifeHttp.post(
            "https://www.megabox.co.kr/on/oh/ohc/Brch/schedulePage.do",
            JSONObject().put("masterType", "brch").put("detailType", "area").put("brchNo", b.id)
                .put("firstAt", "N").put("brchNo1", b.id)
                .put("crtDe", LocalDate.now().toString().replace("-", ""))
                .put("playDe", date.toString().replace("-", "")).toString(),
            "application/json",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130 Safari/537.36")
        MovieData.megaboxShows(raw)
    } else {
        // This chain takes playDate in yyyy-MM-dd form with its dashes, and an empty
        // representationMovieCode.
        val raw = LifeHttp.post("https://www.lottecinema.co.kr/LCWS/Ticketing/TicketingData.aspx",
            "paramList=" + URLEncoder.encode(
                JSONObject().put("MethodName", "GetPlaySequence").put("channelType", "HO")
                    .put("osType", "W").put("osVersion", "Mozilla").put("playDate", date.toString())
                    .put("cinemaID", b.id).put("representationMovieCode", "").toString(), "UTF-8"),
            "application/x-www-form-urlencoded")
        MovieData.lotteShows(raw)
    }

    override fun run(env: ToolEnv, a: JSONObject): String {
        val ctx = env.ctx
        // A missing or non-array theaters gives an empty list. Blank names are removed before
        // take(5), so six names with one blank still give five theaters.
        val theaters = a.optJSONArray("theaters")?.let { arr -> List(arr.length()) { arr.optString(it) } }
            ?.filter { it.isNotBlank() }?.take(5) ?: emptyList()
        if (theaters.isEmpty()) return "theaters(극장 이름)가 필요해요. where_am_i → map_places('동네 영화관')로 먼저 찾기"
        // A date that LifeDates cannot parse falls back to today.
        val date = LifeDates.parse(a.optString("date")) ?: LocalDate.now()
        val people = a.optInt("people", 1)
        val out = StringBuilder()
        val notes = mutableListOf<String>()
        for (name in theaters) {
            val chain = MovieData.chainOf(name)
            when (chain) {
                null -> notes.add("$name: 메가박스·롯데시네마·CGV 가 아니라 시간표를 못 읽음(그 극장 누리집을 browser_open)")
                "CGV" -> notes.add("$name: CGV 는 공개 시간표가 막혀 있음 → cgv_hint")
                else -> {
                    // An exception from the branch fetch or from the match becomes null. That name
                    // gets a note, and the loop moves on to the next theater.
                    val br = runCatching { MovieData.match(branches(ctx, chain), name) }.getOrNull()
                    if (br == null) { notes.add("$name: $chain 지점 이름을 못 찾음"); continue }
                    // Fetch and filter errors are caught per theater, so one failure does not stop
                    // the others. The failure note keeps at most 40 characters of the message.
                    runCatching {
                        MovieData.filter(shows(ctx, br, date), a.optString("movie"), a.optString("after"),
                            a.optString("before"), people)
                    }.fold({ filtered ->
                        out.append("■ $chain ${br.name} ($date)\n")
                        if (filtered.isEmpty()) out.append("  조건에 맞는 회차 없음\n")
                        // At most 8 movies per theater and 8 showings per movie are written. The
                        // rating comes from the movie's first row and is shown in brackets only
                        // when it is not blank.
                        filtered.groupBy { it.movie }.entries.take(8).forEach { (movie, rows) ->
                            out.append("  ${movie}${rows[0].rating.takeIf { it.isNotBlank() }?.let { " [$it]" } ?: ""}: ")
                            out.append(rows.take(8).joinToString(", ") {
                                "${it.start}~${it.end} ${it.screen} ${it.format} 남은 ${it.rest}/${it.total}".replace(Regex("\\s+"), " ")
                            })
                            out.append("\n")
                        }
                    }, { notes.add("$name: 시간표 받기 실패(${it.message?.take(40)})") })
                }
            }
        }
        // The hint is added once, however many names belong to this chain.
        if (theaters.any { MovieData.chainOf(it) == "CGV" })
            notes.add("cgv_hint: browser_open https://m.cgv.co.kr/ (또는 https://cgv.co.kr/) → 예매 → 극장·날짜 고르고 browser_read 로 시간·남은 좌석을 읽는다")
        // Notes follow the timetable. If both are blank the fallback message is returned, and the
        // result is cut to 5500 characters.
        return (out.toString() + notes.joinToString("\n")).ifBlank { "시간표를 못 읽었어요" }.take(5500)
    }
}
