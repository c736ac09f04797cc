/*
 * Exposes one agent tool that fetches public data by "kind", turns the result into a display card
 * and returns a short text summary. run binds KimchiData to the context, then handles follow,
 * follows, unfollow and weather early and returns. Every other kind goes through one guarded fetch
 * to KimchiData, Planes or PublicKr. The card from DataFormat.card is appended to env.cards, and
 * the text from DataFormat.summary is returned, with the server note added only when no card was
 * made. Weather reuses WeatherTool and adds one extra row to the last card it left.
 */
package com.dalvodex.kimchi.tools.data

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import com.dalvodex.kimchi.tools.cards.ShowLinksTool
import com.dalvodex.kimchi.tools.place.WeatherTool
import org.json.JSONArray
import org.json.JSONObject

class DataLookupTool : AgentTool {
    override val name = "data_lookup"
    /**
     * Feeds the enum in schema. Any kind that run does not match explicitly falls to the generic
     * KimchiData.get call with the full parameter map.
     */
    private val KINDS = listOf("fx", "weather", "quotes", "news", "sports",
        "holidays", "plane", "flight", "travel", "airport", "festival", "drug",
        "benefit", "lh", "bus", "prices", "flights", "follow", "unfollow", "follows")

    /**
     * Only "kind" is required. Every other property is optional, so run falls back between fields,
     * for example city to query.
     */
    override fun schema(): JSONObject {
        val props = JSONObject()
            .put("kind", JSONObject().put("type", "string").put("enum", JSONArray(KINDS)))
            .put("query", ToolKit.s("종목·코인·팀·리그·상품·뉴스 낱말(한두 단어)"))
            .put("city", ToolKit.s("도시(날씨)"))
            .put("cur", ToolKit.s("통화 코드 쉼표(환율), 비우면 전부"))
            .put("topic", ToolKit.s("뉴스 주제"))
            .put("to", ToolKit.s("도착 도시(항공권)"))
            .put("flight", ToolKit.s("편명(비행기 위치), 예: KE123"))
            .put("what", JSONObject().put("type", "string")
                .put("enum", JSONArray(listOf("stock", "team", "flight"))))
            .put("date", ToolKit.s("날짜 YYYY-MM-DD(운항·내 편명)"))
            .put("country", ToolKit.s("나라(여행경보)"))
        return ToolKit.fn(name,
            "김치 서버 공개 데이터(카드 자동, show_info 불필요). kind: fx=환율(cur: USD,JPY…) · weather=주요 16개 도시 날씨·내일·미세먼지(city) · quotes=주식·지수·코인·금·유가(query: 삼성전자/AAPL/비트코인/코스피/금값) · news=헤드라인(topic: 주요·경제·기술·연예·스포츠·사회·세계·건강·정치·문화·코인(영문 코인 매체), query: 낱말·선수 이름) · sports=경기 일정·결과·실시간 점수·순위(query: 팀/리그 + '순위'면 순위표. 리그: EPL·라리가·챔스·분데스·세리에·리그1·MLS·K리그1·KBO·MLB·NBA, 한글 팀 이름 가능) · holidays=다가오는 공휴일(한국천문연구원) · travel=외교부 여행경보 단계(country: 나라) · airport=인천공항 지금 출국장 대기 시간·주차 남은 자리 · festival=한국관광공사 축제·행사(query: 지역) · drug=의약품 효능·복용·주의(query: 약 이름, 식약처 e약은요) · benefit=정부24 공공서비스·지원금(query: 출산·청년 월세·노인 일자리 등) · lh=LH 분양·임대 공고 중(query: 시도) · bus=가까운 정류장 버스 도착(query: 장소·'집'·'회사', 비우면 지금 위치, 경기·전국) · plane=편명(flight: KE123)으로 지금 비행기 위치(세계 지도) · flight=편명 운항 정보: 출발·도착 예정/변경 시각·지연·결항·터미널·게이트(flight, date YYYY-MM-DD 비우면 오늘) · prices=인기 상품 가격 기록 · flights=인천발 항공권 최저가(to) · follow=관심 종목·응원 팀·내 편명 저장(what=stock|team|flight, query, flight 면 date) → 아침 브리핑에 넣고 등락 ±3%·경기 시작/결과·출발 6시간 전부터 지연·게이트 변경·결항을 알림 · unfollow · follows=저장 목록. query 는 핵심 낱말만",
            props, listOf("kind"))
    }

    override fun label(args: JSONObject): String {
        val icon = "🗂️"; val verb = ToolText.t(R.string.t_lb_141)
        val kind = args.optString("kind")
        // Takes the first non-blank value in this order. For kind=fx with only cur set, arg is "",
        // and trim drops the trailing space to give "🗂️ verb · fx".
        val arg = listOf("query", "city", "topic", "to", "flight")
            .map { args.optString(it) }.firstOrNull { it.isNotBlank() } ?: ""
        return "$icon $verb · $kind $arg".trim()
    }

    override fun run(env: ToolEnv, args: JSONObject): String {
        // Binds before any KimchiData.get, including the weather fine-dust fetch below.
        KimchiData.bind(env.ctx)
        val kind = args.optString("kind")
        // Caps query at 40 chars. This capped value is what unfollow, the weather fallback and
        // every data fetch receive.
        val q = args.optString("query").take(40)
        when (kind) {
            "follow" -> {
                // If what is blank, it defaults to "stock". If query is blank, the flight argument
                // is used instead, so what=flight with only flight=KE123 still follows KE123.
                val what = args.optString("what").ifBlank { "stock" }
                val query = q.ifBlank { args.optString("flight") }
                return DataWatch.follow(env.ctx, what, query, args.optString("date"))
            }
            "follows" -> return DataWatch.listText(env.ctx)
            "unfollow" -> return DataWatch.unfollow(env.ctx, q)
            "weather" -> {
                val city = args.optString("city").ifBlank { q }
                val text = WeatherTool().run(env, JSONObject().put("place", city))
                // Pick the fine-dust row (mask icon) from the server's weather card
                val umbrella = if (city.isNotBlank()) runCatching {
                    DataFormat.card("weather", KimchiData.get("weather",
                        mapOf("city" to city.take(40))))
                        ?.optJSONArray("rows")?.let { rows ->
                            (0 until rows.length()).map { rows.getJSONObject(it) }
                        }?.firstOrNull { it.optString("icon") == "😷" }
                }.getOrNull() else null
                val cards = env.cards
                // Assumes WeatherTool's card is the last one. On an empty array, optJSONObject(-1)
                // gives null, so nothing is added. The row is added only to a card of type "info".
                val last = cards.optJSONObject(cards.length() - 1)
                if (umbrella != null && last != null && last.optString("type") == "info") {
                    last.optJSONArray("rows")?.put(umbrella)
                }
                // The same fine-dust row is also appended to the returned text as "label: value".
                return text + if (umbrella != null)
                    "\n${umbrella.optString("label")}: ${umbrella.optString("value")}" else ""
            }
        }
        // Any exception from a fetch makes run return a message telling the agent to use another
        // tool. getOrElse's return exits run, so no card is added.
        val res = runCatching {
            // plane and flight read the flight argument first and fall back to query. If bus gets
            // null, it becomes an empty-rows result with a note, so a card can still be formed.
            when (kind) {
                "plane" -> Planes.find(args.optString("flight").ifBlank { q })
                "lh" -> KimchiData.get("lh", mapOf("area" to q))
                "festival" -> KimchiData.get("festival", mapOf("area" to q))
                "drug" -> KimchiData.get("drug", mapOf("name" to q))
                "travel" -> KimchiData.get("travel", mapOf("country"
                    to args.optString("country").ifBlank { q }))
                "bus" -> PublicKr.bus(env.ctx, q) ?: JSONObject()
                    .put("rows", JSONArray()).put("note", "위치를 못 찾음")
                "flight" -> KimchiData.get("flight", mapOf(
                    "number" to args.optString("flight").ifBlank { q },
                    "date" to args.optString("date")))
                else -> KimchiData.get(kind, mapOf(
                    "query" to q, "city" to args.optString("city").take(40),
                    "cur" to args.optString("cur").take(40),
                    "topic" to args.optString("topic").take(40),
                    "to" to args.optString("to").take(40)))
            }
        }.getOrElse { return "데이터를 못 읽음(${it.message}). 다른 도구로 찾을 것" }
        val card = DataFormat.card(kind, res)
        if (card != null) {
            // Skip a links card whose items are already shown
            if (card.optString("type") == "links") {
                // The card is added only when sameLinks returns a negative value for these items.
                if (ShowLinksTool.sameLinks(env.cards,
                        card.optJSONArray("items") ?: JSONArray()) < 0)
                    env.cards.put(card)
            } else env.cards.put(card)
        }
        // summary also receives the card, which may be null.
        val head = DataFormat.summary(kind, res, card)
        // The server note is shown in parentheses only when no card was produced, so the agent
        // still sees why nothing was returned.
        return head + (res.optString("note").takeIf { it.isNotBlank() && card == null }
            ?.let { "\n($it)" } ?: "")
    }
}
