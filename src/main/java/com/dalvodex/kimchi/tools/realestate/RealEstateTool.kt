/*
 * Answers the agent's real-estate tool calls. run dispatches on the action field to fetch
 * apartment sale-notice listings, fetch a district's monthly rent and jeonse transactions, store a
 * public-data key, or add and remove weekly reminder schedules. Rent data comes through xmlOf,
 * which calls data.go.kr directly when a key is stored in SecureBox and otherwise asks KimchiData.
 * RealEstateParse turns the returned XML and HTML into records. Notice IDs already shown are kept
 * in the LifeStore object re_seen, which the subscriptions and watch actions share, so only_new
 * can hide what was seen before.
 */
package com.dalvodex.kimchi.tools.realestate

import android.content.Context
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Schedules
import com.dalvodex.kimchi.SecureBox
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import com.dalvodex.kimchi.tools.data.KimchiData
import com.dalvodex.kimchi.tools.life.LifeHttp
import com.dalvodex.kimchi.tools.life.LifeStore
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/**
 * 부동산 — 김치 서버 경유를 기본으로, 인증키가 있으면 data.go.kr 직통.
 *
 * - 청약: 청약홈 APT 분양 공고 → 지역·단지 키워드 필터, 새 공고만 보기.
 * - 실거래가: 국토부 아파트 전월세 실거래가. 알림은 매주 월요일 9시에
 *   조회해서 새 소식이 있으면 알려줌(본 공고는 re_seen 에 기록).
 */
class RealEstateTool : AgentTool {
    override val name = "real_estate"

    /**
     * Builds the function schema the model sees. Only action is required, so each branch of run
     * reads and checks the fields it needs itself.
     */
    override fun schema() = ToolKit.fn(
        name,
        "부동산 공공 자료. action: subscriptions(청약홈 APT 분양 공고: region 시도·query 단지 이름으로 거름, only_new=지난번에 못 본 것만) | " +
            "rents(국토부 아파트 전월세 실거래: lawd_cd=시군구 코드 5자리, apt 단지 이름, months 최근 몇 달 — 키 없어도 김치 서버로 됨). " +
            "매매 실거래가는 여기서 하지 않는다(매매 시세는 browser_open https://m.land.naver.com 에서 단지를 찾아 볼 것) | " +
            "set_key(key: 공공데이터포털 인증키를 폰 금고에) | watch(kind=subscriptions|rents, 매주 월 9시 새 공고·전월세 거래 알림) | unwatch. " +
            "시군구 코드를 모르면 web_search '○○구 법정동코드'",
        JSONObject()
            .put("action", JSONObject().put("type", "string").put("enum", JSONArray(listOf("subscriptions", "rents", "set_key", "watch", "unwatch"))))
            .put("region", ToolKit.s("시도(서울|경기|인천|부산 등)"))
            .put("query", ToolKit.s("단지·지역 이름 일부"))
            .put("only_new", JSONObject().put("type", "boolean"))
            .put("lawd_cd", ToolKit.s("시군구 코드 5자리(예: 강남구 11680)"))
            .put("apt", ToolKit.s("아파트 단지 이름 일부"))
            .put("months", JSONObject().put("type", "integer"))
            .put("key", ToolKit.s("공공데이터포털 인증키"))
            .put("kind", JSONObject().put("type", "string").put("enum", JSONArray(listOf("subscriptions", "rents")))),
        listOf("action")
    )

    // 청약홈 APT 분양 공고 목록.
    private val LIST = "https://www.applyhome.co.kr/ai/aia/selectAPTLttotPblancListView.do"

    /**
     * Short status line. Absent fields give blank optString values, which leave trailing spaces
     * that trim removes.
     */
    override fun label(a: JSONObject) =
        ("🏠 " + ToolText.t(R.string.t_lb_020) + " · ${a.optString("action")} ${a.optString("region")}${a.optString("apt")}").trim()

    /**
     * Each branch yields a message string for the model. An unknown or missing action falls to the
     * else branch, which returns a usage hint.
     */
    override fun run(env: ToolEnv, a: JSONObject): String {
        val ctx = env.ctx
        return when (a.optString("action")) {
            "trades" -> "아파트 매매 실거래가는 지원하지 않음. 매매 시세는 browser_open https://m.land.naver.com 에서 단지를 찾아 보고, 전월세는 action=rents 로"
            "set_key" -> {
                val k = a.optString("key").trim()
                // Keys shorter than 20 characters are refused and nothing is stored. Otherwise the
                // trimmed key is stored under datagokr_key, which the rents branch reads.
                if (k.length < 20) "키가 너무 짧아요"
                else { SecureBox.put(ctx, "datagokr_key", k); "폰 금고에 저장했어요" }
            }
            "rents" -> {
                // A blank key here makes xmlOf take the KimchiData route instead of calling
                // data.go.kr.
                val dgKey = SecureBox.get(ctx, "datagokr_key")
                // Keeps only digits and then the first five, so input like 11680-0 becomes 11680.
                // Anything with fewer than five digits is rejected on the next line.
                val lawd = a.optString("lawd_cd").filter { it.isDigit() }.take(5)
                if (lawd.length != 5) return "lawd_cd(시군구 코드 5자리)가 필요해요. web_search 로 '○○구 법정동코드' 찾기"
                val rent = a.optString("action") == "rents"
                if (rent) {
                    val dong = a.optString("apt").trim()
                    val today = LocalDate.now()
                    // Defaults to 2 months and clamps to 1..6, so months=0 gives 1 and months=12
                    // gives 6. Each month costs one request.
                    val months = a.optInt("months", 2).coerceIn(1, 6)
                    val all = mutableListOf<RealEstateParse.Rent>()
                    for (i in 0 until months) {
                        // Year plus zero-padded month for DEAL_YMD. i=0 is the current month and
                        // i=1 the month before. minusMonths crosses year boundaries, so January
                        // minus one gives December of the prior year.
                        val ym = today.minusMonths(i.toLong()).let { String.format("%d%02d", it.year, it.monthValue) }
                        val xml = xmlOf(dgKey, ctx, rent, lawd, ym)
                        // Either error marker in any month's response stops the whole query with a
                        // key message, and months already fetched are discarded.
                        if (xml.contains("SERVICE_KEY_IS_NOT_REGISTERED") || xml.contains("Unauthorized"))
                            return "인증키가 아직 승인 전이거나 틀렸어요(data.go.kr 마이페이지 확인)"
                        all += RealEstateParse.rents(xml)
                    }
                    // The apt filter is a plain substring match on the parsed apartment name, and
                    // an empty filter keeps every row. Results are sorted descending by date.
                    val hit = all.filter { dong.isEmpty() || it.apt.contains(dong) }.sortedByDescending { it.date }
                    // The header counts every match, but only the first 20 are listed. A row with
                    // a positive monthly rent prints both deposit and monthly amount. A zero
                    // monthly rent is shown as jeonse with the deposit alone.
                    if (hit.isEmpty()) "최근 전월세 거래 없음(코드 $lawd $dong)"
                    else "국토부 전월세 실거래(만원, 최근 ${hit.size}건, 출처 국토교통부):\n" + hit.take(20).joinToString("\n") {
                        "${it.date} ${it.apt} ${it.area}㎡(${RealEstateParse.pyeong(it.area)}평) ${it.floor}층 " +
                            if (it.monthly > 0) "보증금 ${RealEstateParse.won(it.deposit)} / 월 ${it.monthly}만" else "전세 ${RealEstateParse.won(it.deposit)}"
                    }
                } else {
                    val dong = a.optString("apt").trim()
                    val today = LocalDate.now()
                    val months = a.optInt("months", 3).coerceIn(1, 6)
                    val all = mutableListOf<RealEstateParse.Trade>()
                    for (i in 0 until months) {
                        val ym = today.minusMonths(i.toLong()).let { String.format("%d%02d", it.year, it.monthValue) }
                        val xml = xmlOf(dgKey, ctx, rent, lawd, ym)
                        // 인증키가 등록 전이거나 틀리면 API 가 오류 문구를 돌려줌
                        if (xml.contains("SERVICE_KEY_IS_NOT_REGISTERED") || xml.contains("Unauthorized"))
                            return "인증키가 아직 승인 전이거나 틀렸어요(data.go.kr 마이페이지 확인)"
                        all += RealEstateParse.trades(xml)
                    }
                    val hit = all.filter { dong.isEmpty() || it.apt.contains(dong) }.sortedByDescending { it.date }
                    if (hit.isEmpty()) "최근 거래 없음(코드 $lawd $dong)"
                    else "국토부 실거래가(만원, 최근 ${hit.size}건):\n" + hit.take(20).joinToString("\n") {
                        "${it.date} ${it.apt}(${it.dong}) ${it.area}㎡(${RealEstateParse.pyeong(it.area)}평) ${it.floor}층 ${RealEstateParse.won(it.price)}"
                    }
                }
            }
            "watch" -> {
                // kind defaults to subscriptions. Both trades and rents select the rent prompt.
                val kind = a.optString("kind", "subscriptions")
                val isTrade = kind == "trades" || kind == "rents"
                // The stored prompt is what the schedule replays. It starts with the tag that
                // unwatch matches, and it embeds the current arguments as given, blank ones
                // included.
                val prompt = "[부동산 알림] " + (if (isTrade)
                    "real_estate(action=rents, lawd_cd=${a.optString("lawd_cd")}, apt=${a.optString("apt")}, months=1) 로 지난주 새 전월세 거래를 보고"
                else
                    "real_estate(action=subscriptions, region=${a.optString("region")}, query=${a.optString("query")}, only_new=true) 로 새 청약 공고를 보고") +
                    " 있으면 show_info 로 알려 줘(없으면 '새 소식 없음' 한 줄)"
                // Before the first run, every notice listed now is marked seen. As a result, the
                // first weekly only_new check reports only notices that appeared after watching
                // began.
                if (kind == "subscriptions") {
                    val seen = LifeStore.obj(ctx, "re_seen")
                    RealEstateParse.notices(LifeHttp.get(LIST)).forEach { seen.put(it.id, 1) }
                    LifeStore.putObj(ctx, "re_seen", seen)
                }
                // TemporalAdjusters.next is strictly after today, so on a Monday the first run
                // falls on the following Monday.
                val nextMon = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY))
                Schedules.add(ctx, prompt, "$nextMon 09:00", "weekly")
            }
            "unwatch" -> {
                // Cancels every schedule whose prompt carries the tag, so all real-estate watches
                // go at once, whatever their kind or district.
                val mine = Schedules.all(ctx).filter { it.optString("prompt").startsWith("[부동산 알림]") }
                mine.forEach { Schedules.cancel(ctx, it.optString("id")) }
                "부동산 알림 ${mine.size}개를 껐어요"
            }
            "subscriptions" -> {
                val items = RealEstateParse.notices(LifeHttp.get(LIST))
                // An empty parse result returns the listing link instead, and re_seen is left
                // untouched.
                if (items.isEmpty()) return "청약홈 목록을 못 읽었어요. 직접 보기: $LIST"
                val region = a.optString("region").trim()
                val query = a.optString("query").trim()
                // region must appear in the notice's region, while query may match either the name
                // or the region. Blank filters match everything.
                var hit = items.filter { n ->
                    (region.isEmpty() || n.region.contains(region)) &&
                        (query.isEmpty() || n.name.contains(query) || n.region.contains(query))
                }
                val seen = LifeStore.obj(ctx, "re_seen")
                // only_new is checked against re_seen as loaded, before this call's notices are
                // added.
                if (a.optBoolean("only_new")) hit = hit.filter { !seen.has(it.id) }
                // Every fetched notice is marked seen, not just the matches. A notice filtered out
                // now by region will therefore not come back as new later under a different
                // filter.
                items.forEach { seen.put(it.id, 1) }
                LifeStore.putObj(ctx, "re_seen", seen)
                // The header counts every match, but at most 12 are listed.
                if (hit.isEmpty()) "청약홈 최근 공고 ${items.size}건 중 조건에 맞는 ${if (a.optBoolean("only_new")) "새 " else ""}공고 없음"
                else "청약홈 APT 분양 공고(${hit.size}건, 출처 $LIST):\n" + hit.take(12).joinToString("\n") {
                    "${it.name} · ${it.region} ${it.supply} ${it.type} · 공고 ${it.noticeDate} · 접수 ${it.receipt} · 발표 ${it.announce} · ☎ ${it.phone}"
                }
            }
            else -> "action 은 subscriptions|trades|set_key|watch|unwatch"
        }
    }

    // 데이터 출처: 폰에 인증키가 있으면 data.go.kr 직통, 없으면 김치 서버 경유.
    // 실패하면 빈 문자열.
    private fun xmlOf(dgKey: String, ctx: Context, rent: Boolean, lawd: String, ym: String): String =
        if (dgKey.isBlank()) runCatching {
            // Binding comes before the request. runCatching turns an exception in either step into
            // an empty string.
            KimchiData.bind(ctx)
            KimchiData.get("rtms",
                mapOf("kind" to (if (rent) "rent" else "trade"), "lawd" to lawd, "ym" to ym)
            ).optString("xml")
        }.getOrDefault("")
        else {
            val kind = if (rent) "Rent" else "Trade"
            val typ = if (rent) "Rent" else "Trade"
            runCatching {
                // The key is URL-encoded because it goes into the query string. One page of up to
                // 1000 rows is requested per month, and no further pages are fetched.
                LifeHttp.get("https://apis.data.go.kr/1613000/RTMSDataSvcApt$kind/getRTMSDataSvcApt$typ?serviceKey=" +
                    URLEncoder.encode(dgKey, "UTF-8") + "&LAWD_CD=$lawd&DEAL_YMD=$ym&pageNo=1&numOfRows=1000")
            }.getOrDefault("")
        }
}
