/*
 * Searches one product query across several shopping malls and shows a single products card built
 * from the results. run picks the target malls. It opens all of them but one as parallel side
 * pages in a thread pool under one shared deadline, while the calling thread reads the remaining
 * mall in the visible main browser. takeResults turns each page's text into product JSON appended
 * to the shared collected array. Malls that yielded nothing are then opened one at a time under an
 * overall time budget, with failures recorded in missed. Finally the results are merged
 * round-robin, missing images are filled, the products card replaces any earlier one, and a
 * summary string is returned.
 */
package com.dalvodex.kimchi.tools.shop

import android.os.SystemClock
import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.CommandSession
import com.dalvodex.kimchi.MarketPurchase
import com.dalvodex.kimchi.ProductImages
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Taste
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONArray
import org.json.JSONObject

/** 여러 쇼핑몰을 한꺼번에 검색해 몰마다 상품을 모은다. */
class SearchAllMallsTool : AgentTool {
    override val name = "search_all_malls"


    /** 각 몰의 검색 URL 틀(Q 자리에 검색어가 들어간다). */
    private val MALLS: LinkedHashMap<String, String> = linkedMapOf(
        "크림" to "https://kream.co.kr/search?keyword=Q",
        "쿠팡" to "https://www.coupang.com/np/search?q=Q",
        "네이버쇼핑" to "https://msearch.shopping.naver.com/search/all?query=Q",
        "다나와" to "https://search.danawa.com/mobile/dsearch.php?keyword=Q",
        "에누리" to "https://m.enuri.com/m/search.jsp?keyword=Q",
        "11번가" to "https://search.11st.co.kr/MW/search?searchKeyword=Q",
        "G마켓" to "https://m.gmarket.co.kr/n/search?keyword=Q",
        "알리" to "https://ko.aliexpress.com/w/wholesale-Q.html",
        "테무" to "https://www.temu.com/kr/search_result.html?search_key=Q",
        "컬리" to "https://www.kurly.com/search?sword=Q",
        "다이소몰" to "https://prdm.daisomall.co.kr/main/ds/dsl/SCR_DSL_0015?searchTerm=Q",
        "지그재그" to "https://zigzag.kr/search?keyword=Q",
        "에이블리" to "https://mobile.a-bly.com/search/search-result?query=Q",
    )
    // 몰을 고르지 않았을 때의 기본 4곳
    private val BASIC = listOf("다나와", "네이버쇼핑", "쿠팡", "11번가")

    // 직접 여는 단계의 시간 예산(all 이면 3배)
    private val LIMIT_MS = 50_000L

    /**
     * Only query is required. The malls description lists every MALLS key in insertion order, so
     * adding a mall to the map also advertises it here.
     */
    override fun schema(): JSONObject {
        val params = JSONObject().put("query", ToolKit.s("검색어(상품명·모델명)"))
            .put(
                "malls", JSONObject().put("type", "array").put("items", JSONObject().put("type", "string"))
                    .put("description", "고를 몰(비우면 기본 4곳): ${MALLS.keys.joinToString(",")}")
            )
            .put("all", JSONObject().put("type", "boolean").put("description", "지원하는 몰 전부(사용자가 '모든 곳'이라고 했을 때만)"))
        return ToolKit.fn(
            name,
            "상품 하나를 여러 쇼핑몰(쿠팡·네이버쇼핑·다나와·에누리·11번가·G마켓·알리·테무·컬리·다이소몰·지그재그·에이블리·크림)에서 한꺼번에 검색해 몰마다 상품 2~3개를 모은다. " +
                "malls 를 비우면 기본 4곳(다나와·네이버쇼핑·쿠팡·11번가)만 본다(한꺼번에 열어 10~20초). " +
                "물건에 맞는 곳만 골라 넣을 것: 옷=지그재그·에이블리, 식품=컬리, 생활용품=다이소몰, 해외직구=알리·테무. " +
                "사용자가 '모든 곳·전체 쇼핑몰'이라고 분명히 말했을 때만 all=true(2분 가까이 걸림). " +
                "상품 카드는 이 도구가 바로 띄운다(show_products 다시 부르지 말 것)",
            params, listOf("query")
        )
    }

    /**
     * Shows at most the first 20 characters of the query, and is empty when query is absent.
     */
    override fun label(args: JSONObject) = "🛒 " + ToolText.t(R.string.t_lb_049) + " · " + args.optString("query").take(20)

    override fun run(env: ToolEnv, args: JSONObject): String {
        val query = args.optString("query").trim()
        if (query.isEmpty()) return "검색어가 없음"
        // Unknown mall names are dropped silently. A missing or empty array, or one with only
        // unknown names, ends up as an empty list.
        val picked = args.optJSONArray("malls")?.let { array ->
            (0 until array.length()).map { array.optString(it) }.filter { MALLS.containsKey(it) }
        } ?: emptyList()
        val all = args.optBoolean("all")
        val purchase = args.optBoolean("purchase")                  // 구매 가능한 상품만 모으는 모드
        // Priority is explicit picks, then purchase mode, then all, then BASIC. For example,
        // malls=["쿠팡","쿠팡"] with all=true gives just ["쿠팡"].
        val targets = when {
            picked.isNotEmpty() -> picked.distinct()
            purchase -> MarketPurchase.markets
            all -> MALLS.keys.toList()
            else -> BASIC
        }
        // 시간 예산 — 넘기면 남은 몰은 '시간 부족'으로 적는다.
        val started = System.currentTimeMillis()
        // The budget depends only on the all flag, not on how targets was chosen: 50,000 ms
        // normally, 150,000 ms with all=true.
        val budgetMs = if (all) LIMIT_MS * 3 else LIMIT_MS
        // Form encoding turns spaces into '+', which urlOf rewrites for 알리.
        val q = URLEncoder.encode(query, "UTF-8")
        val collected = JSONArray()
        val missed = mutableListOf<String>()    // 못 본 몰
        if (!purchase) Browser.status("🛒 " + ToolText.t(R.string.t_bs_mall, targets.joinToString("·"), targets.size, targets.size))
        // 1) 사이드 페이지를 병렬로 한꺼번에 연다.
        val sideHtml = ConcurrentHashMap<String, String>()
        // newFixedThreadPool rejects a size of zero, so this step and targets.first() below both
        // need at least one target.
        val pool = Executors.newFixedThreadPool(minOf(targets.size, 6))
        try {
            // 보이는 브라우저를 쓸 수 있으면 한 몰(네이버쇼핑 우선)은 메인 브라우저로 연다.
            val live = CommandSession.bound
            // A mall is read in the main browser only when the browser is visible, a session is
            // bound and tryAcquire succeeds. In that case 네이버쇼핑 is preferred if targeted,
            // otherwise the first target is used.
            val liveMall = if (!Browser.headless && live != null && live.tryAcquire())
                targets.firstOrNull { it == "네이버쇼핑" } ?: targets.first() else null
            // 사이드 페이지 전부의 총 데드라인(개별 타임아웃의 합이 아님).
            val phaseDeadline = SystemClock.elapsedRealtime() + (if (all) 75_000 else 25_000)
            // Each side task writes its page text under its own mall key, and each page gets
            // 10,000 ms. A task that fails or is cancelled leaves no entry.
            val futures = targets.filter { it != liveMall }.map { mall ->
                pool.submit { sideHtml[mall] = Browser.sideProducts(urlOf(q, mall), 10_000) }
            }
            // 메인 브라우저로 한 몰을 직접 연다.
            if (liveMall != null) {
                // This runs on the calling thread while the side tasks load. The lambdas report
                // interruption so the live readers can stop early.
                sideHtml[liveMall] = when (liveMall) {
                    "쿠팡" -> Browser.liveCoupangProducts(urlOf(q, liveMall)) { Thread.currentThread().isInterrupted }
                    "네이버쇼핑" -> Browser.liveSearchProducts(urlOf(q, liveMall), "query") { Thread.currentThread().isInterrupted }
                    else -> { Browser.open(urlOf(q, liveMall)); Browser.products() }
                }
            }
            // 사이드 결과 수확 — 데드라인이 지나면 남은 작업은 취소한다.
            for (future in futures) {
                // Recomputed for each future, so the total wait never exceeds the deadline. If the
                // first future takes 20 s of a 25 s deadline, the next gets 5 s; once the deadline
                // has passed, the value is clamped to 0 and only already finished tasks are read.
                val remaining = phaseDeadline - SystemClock.elapsedRealtime()
                try {
                    // A timeout cancels the task with interruption. A failed task is ignored, and
                    // its mall falls through to the empty-string case below.
                    future.get(remaining.coerceAtLeast(0), TimeUnit.MILLISECONDS)
                } catch (e: TimeoutException) { future.cancel(true)
                } catch (e: ExecutionException) {}
            }
        } finally { pool.shutdownNow() }
        // A mall with no map entry is passed "", which fails to parse and so lands in needVisit.
        val needVisit = targets.filter { !takeResults(query, purchase, collected, env, it, sideHtml[it] ?: "") }
        // 구매 모드: 결과가 나온 몰이 2곳 이상이면 더 열지 않고 못 본 몰은 이름만 적는다.
        // 한 곳뿐이면 나머지 몰을 직접 연다.
        val visit = if (purchase) {
            // Counts the distinct malls that produced at least one item so far.
            val gotMalls = (0 until collected.length()).map { collected.getJSONObject(it).optString("mall") }.distinct().size
            if (gotMalls >= 2) emptyList() else needVisit
        } else needVisit
        // When purchase mode skips the visits, every unvisited mall is listed by bare name with no
        // reason. Otherwise visit equals needVisit and nothing is added here.
        missed += needVisit.filter { it !in visit }
        // 2) 남은 몰은 메인 브라우저로 한 곳씩 연다. 예산이 지나면 뒤는 시간 부족으로 남는다.
        for (mall in visit) {
            // Time is measured from before the parallel phase, so that phase counts against the
            // budget. Continuing instead of breaking gives each late mall its own "(시간 부족)" entry.
            if (System.currentTimeMillis() - started > budgetMs) { missed += "$mall(시간 부족)"; continue }
            CommandSession.requirePhone()
            // Progress numbering uses the mall's position in needVisit, not in visit.
            Browser.status("🛒 " + ToolText.t(R.string.t_bs_mall, mall, needVisit.indexOf(mall) + 1, needVisit.size))
            // Open failures are ignored; the pause gives the page time to render before products
            // are read.
            runCatching { Browser.open(urlOf(q, mall)) }
            Thread.sleep(1200)
            val text = runCatching { Browser.products() }.getOrDefault("")
            // The reason is chosen from the page text, with 보안 확인 checked before 로그인 and 못 읽음 as
            // the fallback.
            if (!takeResults(query, purchase, collected, env, mall, text)) {
                val reason = when {
                    text.contains("보안 확인") -> "보안 확인"
                    text.contains("로그인") -> "로그인 필요"
                    else -> "못 읽음"
                }
                missed += "$mall($reason)"
            }
        }
        // 3) 결정적 수합 — 몰별로 라운드로빈해 한쪽이 화면을 독점하지 않게, 최대 6개만.
        val all0 = (0 until collected.length()).mapNotNull { collected.optJSONObject(it) }
        // groupBy keeps malls in the order they first appear in collected.
        val grouped = all0.groupBy { it.optString("mall") }.mapValues { it.value.toMutableList() }
        val items = JSONArray()
        var row = 0
        // For example, with A=3, B=1 and C=3 items, row 0 adds A1, B1, C1, row 1 adds A2, C2, and
        // row 2 adds A3 before the cap of 6 stops the loop.
        while (items.length() < 6 && grouped.values.any { it.size > row }) {
            for (list in grouped.values) { if (list.size > row && items.length() < 6) items.put(list[row]) }
            row++
        }
        if (items.length() > 0) {
            // 사진 보강
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                // ProductImages.fill runs on every item. The 11번가 page lookup is only a fallback
                // for an image that is still blank.
                ProductImages.fill(item)
                // 11번가 — 사진이 비어 있으면 상품 페이지에서 가져온다.
                if (item.optString("mall") == "11번가") {
                    val current = item.optString("image")
                    if (current.isBlank()) {
                        Browser.elevenStreetPhoto(item.optString("url"))?.let { item.put("image", it) }
                    }
                }
            }
            // Iterates backwards so removals do not shift unvisited indices, leaving only this
            // call's products card.
            for (i in env.cards.length() - 1 downTo 0) {
                if (env.cards.optJSONObject(i)?.optString("type") == "products") env.cards.remove(i)
            }
            val card = JSONObject().put("type", "products").put("title", query).put("items", items)
            if (purchase) {
                // Entries look like "쿠팡(시간 부족)" or bare names.
                card.put("marketPurchase", true).put("unavailable", JSONArray(missed))
                // 못 본 몰의 검색 주소를 같이 싣는다.
                card.put("unavailableLinks", JSONArray(missed.map { line ->
                    val mall = line.substringBefore("(")
                    JSONObject().put("title", mall).put("url", urlOf(q, mall))
                }))
            }
            env.cards.put(card)
        }
        // 구매 모드에서 상품을 못 찾으면 조회한 마켓의 검색 링크 카드를 남긴다.
        if (purchase && items.length() == 0) {
            env.cards.put(JSONObject()
                .put("type", "links").put("title", query + " · 조회한 마켓")
                .put("items", JSONArray(targets.map {
                    JSONObject().put("title", it + " 검색 결과 보기").put("url", urlOf(q, it))
                })))
        }
        // 4) 요약(+실패 몰).
        val out = JSONObject().put("query", query).put("products", collected).put("못_본_곳", JSONArray(missed)).toString().take(14_000)
        // Added only when a saved size line exists.
        val taste = Taste.sizeLine(env.ctx).takeIf { it.isNotEmpty() }?.let { "\n[저장된 사이즈] $it — 옷·신발이면 답 첫 줄에 그 사이즈 기준이라고 말할 것" } ?: ""
        return out + taste + if (items.length() > 0)
            "\n→ 상품 카드는 이미 보여 줬음. show_products 를 다시 부르지 말고, 찾은 결과를 한 줄로 답할 것(옷·신발이면 저장된 사이즈를 같이 말하기, 배송비·같은 모델인지 주의). 못 본 곳이 있으면 짧게"
        else "\n→ 상품을 못 찾았음. 못 본 곳을 한 줄로 알릴 것"
    }

    /**
     * Replaces the placeholder Q in the template with the encoded query. For 알리, the query sits in
     * the path, so "galaxy buds" becomes "wholesale-galaxy-buds.html"; a literal '+' typed by the
     * user was already encoded as %2B and is left untouched. The mall must be a MALLS key.
     */
    private fun urlOf(q: String, mall: String) = MALLS[mall]!!.replace("Q", if (mall == "알리") q.replace("+", "-") else q)

    /** 텍스트에서 상품 JSON 을 뽑아 collected 에 붙인다. 몰당 3개까지. 하나라도 붙였는지 반환. */
    private fun takeResults(query: String, purchase: Boolean, collected: JSONArray, env: ToolEnv, mall: String, text: String): Boolean {
        // Accepts either a bare array, or an object holding items or products; any other text
        // returns false.
        val array = runCatching { JSONArray(text.trim()) }.getOrNull()
            ?: runCatching { JSONObject(text.trim()).let { it.optJSONArray("items") ?: it.optJSONArray("products") } }.getOrNull()
            ?: return false
        // cheapest ends up as the price of the first kept item with a non-zero price, not the
        // minimum across items.
        var cheapest = 0; var taken = 0
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            if (item.optBoolean("ad")) continue
            if (item.optString("title").isBlank()) continue
            // Computed in every mode, so items from normal searches can also carry orderable=true.
            val orderable = MarketPurchase.eligible(mall, query, item)
            // 구매 모드에서는 주문 가능한 상품과, 관련 있는 네이버 카탈로그 행만 남긴다.
            val marketCatalog = mall == "네이버쇼핑" && item.optBoolean("comparisonOnly") &&
                Regex("""https://search\.shopping\.naver\.com/catalog/\d+""").matches(item.optString("url")) &&
                MarketPurchase.relevant(query, item)
            // In purchase mode, an item survives only if it is orderable or is a relevant 네이버쇼핑
            // catalog page.
            if (purchase && !orderable && !marketCatalog) continue
            if (orderable) item.put("orderable", true)
            // 다나와는 제목이 요청 모델명과 맞는 것만 받는다.
            if (mall == "다나와" && !modelMatches(query, item.optString("title"))) continue
            if (cheapest == 0) cheapest = item.optInt("price")
            item.put("mall", mall).put("source", mall)
            synchronized(collected) { collected.put(item) }
            // The cap of 3 counts only items that passed every filter.
            if (++taken >= 3) break
        }
        // Reports, for example, "쿠팡 12,900원" to the optional listener, using locale digit
        // grouping.
        if (cheapest > 0) env.onFound?.invoke(String.format("$mall %,d원", cheapest))
        return taken > 0
    }

    companion object {
        // '크림에서 OO 가격 알려줘' 같은 명시적 가격 조회 의도
        private val explicitPrice = Regex(
            """^\s*(크림|KREAM|다나와|11번가)\s*에서\s+(.{2,90}?)\s+(?:가격|시세|최저가|싼\s*(?:거|것))(?:을|를|이|가)?(?:\s*(?:얼마(?:인지|야)?|알려|확인|찾아|검색|보여|해|봐|줘|주세요|줄래|요|해줘|알려줘|[.?!]))*\s*$""",
            RegexOption.IGNORE_CASE
        )
        /**
         * Returns (mall, product). For example, "크림에서 나이키 덩크 가격 알려줘" gives ("크림", "나이키 덩크");
         * "kream" in any case is normalized to 크림.
         */
        fun explicitPriceQuery(text: String): Pair<String, String>? {
            val m = explicitPrice.matchEntire(text) ?: return null
            return m.groupValues[1].let { if (it.equals("KREAM", true)) "크림" else it } to m.groupValues[2].trim()
        }

        // 바구니 의도 — '지그재그에서 OO 검색해서 첫 번째 상품을 장바구니에 담아줘'.
        private val firstResultForCart = Regex(
            """^\s*(지그재그|에이블리)에서\s+([^\n,.?!]{1,70}?)\s*검색(?:해서|하고|한\s*뒤|한\s*후)\s*첫\s*(?:번째|번(?:째)?|상품)(?:\s*(?:상품|제품))?(?:을|를)?\s*(?:열고|열어서|골라|선택해).*?장바구니에\s*(?:담아|넣어)\s*(?:줘|주세요|줄래)?[.!?]?\s*$"""
        )
        /**
         * For example, "지그재그에서 린넨 셔츠 검색해서 첫 번째 상품을 열고 장바구니에 담아줘" gives ("지그재그", "린넨 셔츠"). A
         * product that is blank after trimming yields null.
         */
        fun firstCartQuery(text: String): Pair<String, String>? =
            firstResultForCart.matchEntire(text)?.groupValues?.let { m ->
                m[2].trim().takeIf { it.isNotEmpty() }?.let { m[1] to it }
            }

        // 패션몰 상품 상세 주소인지 스킴·호스트·경로로 판정한다.
        // userInfo·포트가 붙은 주소는 스킴/호스트가 맞아도 막는다.
        fun isFashionProduct(mall: String, url: String): Boolean {
            // An unparsable URL is rejected. An explicit port is rejected even when it is 443, and
            // hosts must match the listed names exactly.
            val uri = runCatching { URI(url) }.getOrNull() ?: return false
            if (uri.scheme != "https" || uri.userInfo != null || uri.port != -1) return false
            return when (mall) {
                "지그재그" -> uri.host in setOf("zigzag.kr", "www.zigzag.kr") &&
                    uri.path.matches(Regex("/catalog/products/\\d+/?"))
                "에이블리" -> uri.host in setOf("m.a-bly.com", "mobile.a-bly.com") &&
                    uri.path.matches(Regex("/goods/\\d+/?"))
                else -> false
            }
        }

        /** 제목이 요청된 모델명 토큰을 전부 담고 있는지.
         *  숫자로 끝나는 토큰은 뒤에 숫자가 더 이어지면 안 된다('GT3' 가 'GT30' 에 맞지 않게).
         *  버즈·에어팟 요청이면 요청에 없는 부품·단품 표기가 제목에 있을 때 거절한다. */
        fun modelMatches(query: String, title: String): Boolean {
            // Tokens are letter runs followed by digits, such as "버즈3" or "gt-3", plus edition
            // words. Letters-only words like "갤럭시" produce no token, and a query with no tokens
            // matches any title.
            val parts = Regex("[가-힣a-zA-Z]+-?\\d+[a-zA-Z]*|(?i:\\b(?:pro|max|plus|ultra|lite)\\b)|프로|울트라|플러스|라이트")
                .findAll(query).map { it.value.lowercase().replace(" ", "") }
            // Spaces are removed, so the title text "버즈 3" still matches the token "버즈3".
            val t = title.lowercase().replace(" ", "")
            val genericBundle = listOf("이어팁", "이어핏", "케이스", "단품", "보호필름", "한쪽", "유닛")
            // The accessory-word check uses the raw title. For example, "갤럭시 버즈3 프로 케이스" is
            // rejected for a query without 케이스.
            if (Regex("버즈\\s*\\d|에어팟").containsMatchIn(query))
                for (w in genericBundle) if (title.contains(w) && !query.contains(w)) return false
            return parts.all { part ->
                val core = if (part.last().isDigit())
                    // The digit lookahead stops "gt3" from matching inside "gt30", while letters
                    // after the digit are still allowed.
                    Regex.escape(part) + "(?![0-9])" else Regex.escape(part)
                core.toRegex().containsMatchIn(t)
            }
        }
    }
}
