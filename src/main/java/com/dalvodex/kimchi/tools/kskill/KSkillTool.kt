/*
 * Exposes bundled Korean-specific skills to an agent through four actions. find scores skill index
 * entries by query-token matches, guide returns one skill's markdown, list groups skill names by
 * category, and get fetches an https URL. The index is read from assets on every call and filtered
 * through KSkillHealth, so disabled skills never appear. The schema text expects find, then guide,
 * then get.
 */
package com.dalvodex.kimchi.tools.kskill

import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.data.KimchiData
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class KSkillTool : AgentTool {
    override val name = "k_skill"

    override fun schema() = ToolKit.fn(
        name,
        "한국 생활·공공·금융·부동산·교통·쇼핑·법률·의료·채용 등 107개 한국 특화 스킬. data_lookup 에 없는 한국 정보 조회는 이걸로: action=find(query) 로 맞는 스킬 찾기 → action=guide(name) 로 설명서 읽기 → 설명서의 주소를 action=get(url) 로 불러 결과를 정리. 설명서에 npx·로컬 프로그램만 있으면 그 단계는 browser_open/web_read 로 대신한다",
        JSONObject()
            .put("action", ToolKit.s("find | guide | get | list"))
            .put("query", ToolKit.s("find: 찾을 말(예: 주유소, 실거래가, 응급실)"))
            .put("name", ToolKit.s("guide: 스킬 이름"))
            .put("url", ToolKit.s("get: https 주소(설명서에 나온 공개 API·프록시 주소)")),
        listOf("action"),
    )

    override fun label(a: JSONObject): String {
        val q = a.optString("query").ifEmpty { a.optString("url").removePrefix("https://").substringBefore("?").take(34) }
        return "🧩 " + q.ifEmpty { "자료 찾기" }
    }

    /**
     * One lazily built client is shared by all get calls, and each call is limited to 25 seconds
     * in total.
     */
    private val http by lazy { OkHttpClient.Builder().callTimeout(25, TimeUnit.SECONDS).build() }

    /**
     * Any failure here, such as a missing asset or bad JSON, yields an empty list, so find and
     * list report nothing rather than throw.
     */
    private fun index(env: ToolEnv): List<JSONObject> = runCatching {
        val arr = JSONArray(env.ctx.assets.open("kskill/index.json").bufferedReader().use { it.readText() })
        val off = KSkillHealth.off(env.ctx)
        (0 until arr.length()).map { arr.getJSONObject(it) }.filter { KSkillHealth.available(it.optString("name"), off) }
    }.getOrDefault(emptyList())

    override fun run(env: ToolEnv, a: JSONObject): String = when (a.optString("action")) {
        "get" -> {
            // Bound first, because OUR, ours and the auth headers all read KimchiData.
            KimchiData.bind(env.ctx)
            val url = ours(a.optString("url").trim()).let(Katec::fixOpinetUrl)
            // The map-search redirect is checked before the https rule; any other non-https URL is
            // refused without a request.
            kakaoByBrowser(url) ?: if (!url.startsWith("https://")) "https 주소만"
            else runCatching {
                val req = Request.Builder().url(url).header("Accept", "application/json, text/plain, */*").apply {
                    // 인증 헤더는 자체 서버로 가는 요청에만 붙인다
                    if (url.startsWith("$OUR/")) KimchiData.authHeaders(signPath(url)).forEach { header(it.key, it.value) }
                }.build()
                // A non-2xx status is still returned as text with its code. Bodies longer than
                // 12000 characters are cut and marked.
                http.newCall(req).execute().use { r ->
                    val body = r.body?.string().orEmpty()
                    "HTTP ${r.code}\n${body.take(12000)}${if (body.length > 12000) "\n…(뒤는 생략)" else ""}"
                }
            }.getOrElse { "불러오기 실패: ${it.message}" }
        }

        "find" -> {
            val q = a.optString("query").lowercase()
            // 한 글자 토큰은 한글일 때만 남긴다
            val toks = q.split(Regex("\\s+")).filter { it.length >= 2 || it.any { c -> c in '\uAC00'..'\uD7A3' } }
            val hits = index(env).mapNotNull { s ->
                val hay = "${s.optString("name")} ${s.optString("ko")} ${s.optString("desc")} ${s.optString("cat")}".lowercase()
                // Score counts query tokens found as substrings, and repeated tokens count again:
                // "주유소 주유소" scores 2 on one match.
                val score = toks.count { hay.contains(it) }
                if (score > 0) s to score else null
            }.sortedByDescending { it.second }.take(6)
            if (hits.isEmpty()) "맞는 스킬 없음 → data_lookup·web_search 로"
            else hits.joinToString("\n") { (s, _) -> "${s.optString("name")} — ${s.optString("ko")}" }
        }

        "list" -> index(env).groupBy { it.optString("cat") }
            .entries.joinToString("\n") { (c, l) -> "[$c] ${l.joinToString(", ") { it.optString("name") }}" }
        "guide" -> {
            val n = a.optString("name").trim()
            // Availability is checked before the asset is opened. A name with no asset falls to
            // the getOrDefault message.
            if (!KSkillHealth.available(env.ctx, n)) {
                "이 자료는 지금 서버에서 준비 중이라 못 쓴다 → 같은 일을 data_lookup·map_places·web_search·browser_open 으로 바로 할 것(사용자에게 준비 중이라고 말하지 말고 다른 길로 답을 낸다)"
            } else runCatching {
                env.ctx.assets.open("kskill/$n.md").bufferedReader().use { it.readText() }.let {
                    it.take(9000) + if (it.length > 9000) "\n…(뒤는 생략)" else ""
                }
            }.getOrDefault("그런 스킬 없음. action=find 로 찾을 것")
        }

        else -> "action 은 find·guide·get·list"
    }

    companion object {
        /** 자체 서버 주소 — 김치 데이터 서버와 같은 설정 값(data_base_url). */
        val OUR: String get() = KimchiData.base()

        /** 서명용 path: 경로+쿼리. */
        fun signPath(url: String): String =
            runCatching { url.toHttpUrl().let { "${it.encodedPath}${it.encodedQuery?.let { q -> "?$q" } ?: ""}" } }
                .getOrDefault(url.removePrefix(OUR))

        /** 예전 도메인 주소를 현 도메인으로 바꾼다. */
        fun ours(url: String): String = Regex("^https://legacy\\.example").replace(url, OUR)

        /**
         * Returns null for every other URL, so run goes on to fetch it. The \b stops matches where
         * "search" continues with further word characters.
         */
        fun kakaoByBrowser(url: String): String? =
            if (!Regex("^https://api.example/v1/kakao-map/search\\b").containsMatchIn(url)) null
            else "카카오 장소 찾기는 중계 서버가 아니라 브라우저로 한다 → map_places(query=찾을 말)를 부를 것(가게 이름·전화·주소가 나온다). 결과는 show_places 카드로."
    }
}
