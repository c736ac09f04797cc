/*
 * Keeps a list of watched web pages as one JSON array in shared preferences and gives each entry a
 * periodic WorkManager job named "pw-<id>". check is the per-entry run: it opens the URL in
 * Browser, has readPage collect candidate prices, a sold-out flag and the body text, builds a Seen
 * snapshot, asks decide for a message, and then lets remember store the snapshot as the next
 * baseline. The stored fields price, soldout, had_kw, had_gone, seen, told and needs_pick are the
 * state shared between runs. decide must read them before remember overwrites them.
 */
package com.dalvodex.kimchi

import android.content.Context

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * 대신 기다리기: 상품 페이지를 주기적으로 읽어서 조건이 충족되면 알린다.
 * kind: price(목표가) / restock(재입고) / slot(예약 빈자리) / ticket(오픈 예정 사라짐) / text(글자 나타남·사라짐).
 */
object PriceWatch {
    /**
     * The whole list lives under this one key, so every write replaces the entire array.
     */
    private const val KEY = "price_watch"
    /**
     * A new formatter is built on each access, so no SimpleDateFormat instance is shared between
     * threads.
     */
    private val fmt: SimpleDateFormat get() = SimpleDateFormat("MM/dd HH:mm", Locale.KOREA)
    /**
     * add replaces any kind outside this list with "price".
     */
    val KINDS = listOf("price", "restock", "slot", "ticket", "text")

    /** 검색 결과·목록 화면 URL을 가려낸다. 상품 URL 모양이면 목록으로 보지 않는다. */
    private val PRODUCT_URL = Regex(
        "/vp/products/|/products/\\d|/product/|/goods/|/item/|/p/\\d|product\\.html|vip\\.jsp|" +
            "prdNo=|goodsNo=|itemId=|pcode=", RegexOption.IGNORE_CASE)
    private val LIST_URL = Regex(
        "/search|dsearch|search_result|/wholesale|[?&](query|q|keyword|searchKeyword|sword|" +
            "search_key|kwd|k)=", RegexOption.IGNORE_CASE)
    /**
     * A URL counts as a list only if it matches LIST_URL and not PRODUCT_URL. For example,
     * "/search?q=cable" is a list, but "/products/123?q=x" is not.
     */
    fun isListUrl(url: String): Boolean = LIST_URL.containsMatchIn(url) && !PRODUCT_URL.containsMatchIn(url)

    /**
     * Every entry is kept in the "kimchi_prefs" file.
     */
    private fun sp(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
    /**
     * The full array is parsed on every call, and a missing key gives an empty list. The returned
     * objects are fresh parses, so changing them stores nothing until save runs.
     */
    fun all(ctx: Context): List<JSONObject> =
        JSONArray(sp(ctx).getString(KEY, "[]")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /**
     * apply() writes asynchronously and replaces the whole stored array.
     */
    private fun save(ctx: Context, items: List<JSONObject>) =
        sp(ctx).edit().putString(KEY, JSONArray(items).toString()).apply()
    @Synchronized
    private fun saveItem(ctx: Context, item: JSONObject) =
        save(ctx, all(ctx).map { if (it.optString("id") == item.optString("id")) item else it })

    /** 지켜보기 등록 → 주기 실행 예약. 확인 문구를 돌려준다. */
    fun add(ctx: Context, title: String, url: String, target: Int, now: Int, everyHours: Int,
            kind: String = "price", keyword: String = "", gone: String = "",
            openAt: Long = 0L): String {
        // Only the "http" prefix is checked. Every rejection returns a message string and stores
        // nothing.
        if (!url.startsWith("http")) return "주소(http…)가 필요해요"
        val k = kind.takeIf { it in KINDS } ?: "price"
        // 가격/재입고는 목록 화면으로 만들 수 없다.
        if (k in setOf("price", "restock") && isListUrl(url)) {
            return "⛔ 검색 결과·목록 화면은 지켜볼 수 없음(맨 위 값이 케이스·액세서리일 수 있다). " +
                   "browser_products 로 뽑은 그 상품의 url(상품 화면 주소)과 now_price 를 넣어 " +
                   "다시 부를 것"
        }
        // 글자 지켜보기는 keyword 나 gone 중 하나가 있어야 한다.
        if (k == "text" && keyword.isBlank() && gone.isBlank()) {
            return "글자 지켜보기는 keyword(나타나면) 또는 gone(사라지면)이 필요해요"
        }
        // Out-of-range intervals are clamped, so 0 becomes 1 and 72 becomes 48.
        val e = everyHours.coerceIn(1, 48)   // 1~48시간
        // The current time in milliseconds serves as the id, and it also names the work "pw-<id>"
        // and "pwo-<id>".
        val id = System.currentTimeMillis().toString()
        // Title, keyword and gone are cut to 60, 80 and 120 characters. The caller's current price
        // becomes the first baseline, and checked stays empty until the first check.
        val item = JSONObject()
            .put("id", id).put("title", title.take(60)).put("url", url)
            .put("target", target).put("kind", k)
            .put("keyword", keyword.take(80))
            // 비어 있으면 종류에 맞는 기본 문구를 쓴다.
            .put("gone", gone.take(120).ifBlank { defaultGone(k) })
            .put("open_at", openAt)           // 오픈 시각(ms)
            .put("price", now)                // 첫 관측 = 기준
            .put("soldout", false)
            .put("every", e).put("checked", "")
        // The entry is stored before its work is enqueued, so the worker can find it by id.
        save(ctx, all(ctx) + item)
        // UPDATE keeps a single periodic job per id, and its interval in hours comes from the
        // clamped every value.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "pw-$id", ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<PriceWatchWorker>(item.optInt("every").toLong(), TimeUnit.HOURS)
                .setInputData(workDataOf("id" to id)).build()
        )
        // 오픈 시각을 알면 10분 전에 한 번 더 확인한다.
        val warn = openAt - 10 * 60_000 - System.currentTimeMillis()
        // Example: an openAt one hour from now gives a 50-minute delay. If the opening is under
        // ten minutes away or already past, warn is not positive and no one-time job is made.
        if (openAt > 0 && warn > 0) {
            // REPLACE swaps any pending one-time job of the same id. The extra "open" flag is the
            // only input that differs from the periodic job.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                "pwo-$id", ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<PriceWatchWorker>()
                    .setInitialDelay(warn, TimeUnit.MILLISECONDS)
                    .setInputData(workDataOf("id" to id, "open" to true)).build()
            )
        }
        // The text kind joins both conditions with " 또는 ". For price, a target of 15000 reads
        // "15,000원 이하가 되면", and a target of 0 means any drop.
        val what = when (k) {
            "restock" -> "재입고되면"
            "slot" -> "예약 빈자리가 나면"
            "ticket" -> "티켓이 열리면" + if (openAt > 0) "(오픈 ${fmt.format(Date(openAt))}, 10분 전에도 알림)" else ""
            "text" -> listOfNotNull(
                keyword.takeIf { it.isNotBlank() }?.let { "'$it'이(가) 나타나면" },
                gone.takeIf { it.isNotBlank() }?.let { "'$it'이(가) 사라지면" }
            ).joinToString(" 또는 ")
            else -> if (target > 0) "${"%,d".format(target)}원 이하가 되면" else "가격이 내려가면"
        }
        // The interval is read back from the item, so the message shows the clamped value.
        return "🔔 대신 기다리기 등록: ${title.take(30)} · $what · ${item.optInt("every")}시간마다 확인"
    }

    // --- 감지. 종류별로 "알릴까"가 다르다 ---

    /** 페이지에서 읽은 값이 말이 되는지(목표가, 없으면 이전값 대비 규모).
     *  30% 밑이면 의심 → 이번 확인은 넘긴다. */
    fun plausible(price: Int, target: Int, before: Int): Boolean {
        // A price of 0 or less passes here, and the caller handles it.
        if (price <= 0) return true        // 품절 등 값 없음은 여기서 판단하지 않는다
        val ref = if (target > 0) target else before
        if (ref <= 0) return true          // 비교할 기준이 없으면 그대로 쓴다
        // There is no upper bound. Example: with target 20000 the floor is 6000, so 5000 is
        // rejected and 6000 passes.
        return price >= ref * 0.3
    }

    /** 기준 대비 판단. null=이번엔 알릴 게 없음. */
    fun decide(o: JSONObject, now: Seen, ctx: Context? = null): String? {
        // decide only reads o. Storing the new state is left to remember and check.
        val title = o.optString("title"); val kind = o.optString("kind", "price")
        // Uses the resource string when a Context is given, otherwise a plain "%,d원" format.
        fun won(n: Int) = ctx?.tr(R.string.b_won, "%,d".format(n)) ?: "%,d원".format(n)
        // Without a Context the built-in text is used. With one, the resource id is filled with
        // the arguments and the built-in text is used if tr gives null.
        fun T(id: Int, en: String, vararg a: Any) = if (ctx == null) en else ctx.tr(id, *a) ?: en
        val last = o.optInt("price"); val wasSoldout = o.optBoolean("soldout")
        val target = o.optInt("target")
        // seen is absent until remember runs once, so the first check only records the page's
        // state.
        val first = !o.optBoolean("seen")      // 막 등록한 첫 관측 — 모습만 새긴다
        // These three kinds always return from this block and never reach the price logic.
        if (kind == "ticket" || kind == "slot" || kind == "text") {
            val kw = o.optString("keyword")
            // 있던 gone 문구가 사라졌나. 첫 관측에는 울리지 않는다.
            val goneHit = o.optString("gone").isNotBlank() && o.optBoolean("had_gone") && !now.hasGone && !first
            return when {
                // Fires when the keyword goes from absent to present, including on the first
                // check, and stays quiet while it keeps showing. It is tested before goneHit, so
                // when both happen the keyword message wins.
                kw.isNotBlank() && now.hasKeyword && !o.optBoolean("had_kw") -> when (kind) {
                    "slot" -> T(R.string.b_pw_slot_kw, "🔔 예약 빈자리! $title · '$kw'이(가) 보여요", title, kw)
                    "ticket" -> T(R.string.b_pw_ticket_kw, "🎫 티켓 오픈! $title · '$kw'이(가) 보여요", title, kw)
                    else -> T(R.string.b_pw_text_kw, "🔔 $title · '$kw'이(가) 나타났어요", title, kw)
                }
                goneHit -> when (kind) {
                    "slot" -> T(R.string.b_pw_slot_gone, "🔔 예약 빈자리가 난 것 같아요! $title · 마감 표시가 사라졌어요", title)
                    "ticket" -> T(R.string.b_pw_ticket_gone, "🎫 티켓이 열린 것 같아요! $title · 오픈 예정 표시가 사라졌어요", title)
                    else -> T(R.string.b_pw_text_gone, "🔔 $title · '${o.optString("gone").split("|").first()}' 표시가 사라졌어요", title, o.optString("gone").split("|").first())
                }
                else -> null
            }
        }
        // Nothing was read and no sold-out state was seen, so there is nothing to compare.
        if (now.price <= 0 && !now.soldout) return null
        // 읽은 값이 기준에 비해 터무니없으면 이번 확인은 넘긴다.
        if (!plausible(now.price, target, last)) return null
        // Branch order matters. Restock comes first for every priced kind, the restock kind stops
        // after it, and the target branch needs a price of at least 1 and at most target. Example:
        // with target 20000 and told 18000, a price of 18500 is skipped and 17900 alerts.
        return when {
            // Needs the stored sold-out flag to be true and the current one false. The current
            // price is appended only when it was read.
            wasSoldout && !now.soldout -> T(R.string.b_pw_restock, "🔔 재입고! $title",
                title) + (if (now.price > 0) T(R.string.b_pw_now, " · 지금 ${won(now.price)}", won(now.price)) else "")
            kind == "restock" -> null   // 재입고 감시는 그 이벤트만 알린다 — 가격 오르내림은 조용히
            // 이미 알린 가격 이상이면 다시 알리지 않는다
            !now.soldout && target > 0 && now.price in 1..target &&
                !(o.optInt("told") > 0 && now.price >= o.optInt("told")) -> T(R.string.b_pw_target, "🔔 목표가 도달! $title · ${won(now.price)} (목표 ${won(target)})", title, won(now.price), won(target))
            // Drop mode compares with the last stored price. Example: 30000 then 29000 alerts
            // once, and because remember stores 29000 the same price stays silent next time.
            !now.soldout && target == 0 && last > 0 && now.price in 1 until last ->
                T(R.string.b_pw_drop, "🔔 가격 하락! $title · ${won(last)} → ${won(now.price)}", title, won(last), won(now.price))
            else -> null
        }
    }

    /**
     * One observation. A price of 0 means no value was read.
     */
    data class Seen(val price: Int, val soldout: Boolean,
                    val hasKeyword: Boolean, val hasGone: Boolean)

    /** 마지막으로 읽은 페이지 본문. */
    @Volatile var lastText: String = ""

    /** keyword "대기신청|소진|품절" → 그중 하나라도 있나. 구분은 파이프. */
    fun containsAny(page: String, words: String): Boolean =
        words.split("|").map { it.trim() }.filter { it.isNotEmpty() }
            .any { page.contains(it, ignoreCase = true) }

    /** 종류별 "사라지면" 기본값. slot·ticket 외에는 비어 있다. */
    fun defaultGone(kind: String): String = when (kind) {
        "slot" -> "예약 마감|예약마감|마감되었|매진|잔여 0|예약 불가|예약불가|대기 신청"
        "ticket" -> "오픈 예정|판매 예정|오픈예정|판매예정|coming soon|예매 오픈 전|티켓오픈 전"
        else -> ""
    }

    /** 여러 후보 숫자에서 지금 가격을 고른다.
     *  참조가(ref)가 있으면 0.3배~3배 밖의 값은 버리고 참조가에 가장 가까운 값을 쓴다.
     *  참조가가 없거나 남은 값이 없으면 수집 순서의 첫 값을 쓴다. */
    fun pickPrice(cands: List<Int>, ref: Int): Int {
        // Zeros from failed parses and negative values are discarded first.
        val valid = cands.filter { it > 0 }
        if (valid.isEmpty()) return 0
        if (ref <= 0) return valid.first()
        // ref * 3L is computed as a Long, so a large ref cannot overflow. With ref 10000 the
        // window is 3000 to 30000.
        val near = valid.filter { it >= ref * 0.3 && it <= ref * 3L }
        // On a tie, the earliest candidate wins. Example: for [2500, 9000, 12000] with ref 10000,
        // 2500 is dropped and 9000 (off by 1000) beats 12000. If nothing is in the window, the
        // first valid value is returned and plausible may reject it later.
        return near.minByOrNull { kotlin.math.abs(it - ref) } ?: valid.first()
    }

    /** 이번 관측을 기록해 다음 판단의 기준으로 삼는다. */
    fun remember(o: JSONObject, now: Seen) {
        // 못 읽은 값(0)은 기준으로 남기지 않는다.
        if (now.price > 0) o.put("price", now.price)
        // Sold-out state is kept when nothing was read; text flags are always overwritten, even
        // when the price was unreadable.
        if (now.price > 0 || now.soldout) o.put("soldout", now.soldout)
        // Setting seen here ends the first-observation suppression in decide.
        o.put("had_kw", now.hasKeyword).put("had_gone", now.hasGone).put("seen", true)
    }

    /**
     * Cancels the periodic job and removes the entry from the stored list.
     */
    fun remove(ctx: Context, id: String) {
        WorkManager.getInstance(ctx).cancelUniqueWork("pw-$id")
        save(ctx, all(ctx).filter { it.optString("id") != id })
    }

    /**
     * A plain enqueue with no unique name, so repeated calls queue separate runs. It also carries
     * no "open" flag.
     */
    fun checkNow(ctx: Context, id: String) {
        WorkManager.getInstance(ctx).enqueue(
            OneTimeWorkRequestBuilder<PriceWatchWorker>().setInputData(workDataOf("id" to id)).build())
    }

    /**
     * Builds a one-line summary from stored fields only and does not read the page.
     */
    fun label(o: JSONObject): String {
        val now = o.optInt("price"); val tgt = o.optInt("target")
        val kind = o.optString("kind", "price")
        if (kind == "ticket" || kind == "slot" || kind == "text") {
            // The icon is chosen by kind.
            val icon = mapOf("ticket" to "🎫 티켓", "slot" to "🗓 빈자리", "text" to "🔎 글자")[o.optString("kind")]
            val kw = o.optString("keyword")
            val opens = if (o.optLong("open_at") > 0) " · 오픈 ${fmt.format(Date(o.optLong("open_at")))}" else ""
            return "${icon} ${o.optString("title").take(28)}" +
                (if (kw.isNotBlank()) " · '$kw' 나타나면" else "") +
                " · ${o.optInt("every")}시간마다$opens" +
                (if (o.optString("checked").isNotEmpty()) " · 확인 ${o.optString("checked")}" else "")
        }
        // needs_pick is set by check for list URLs and replaces the price summary.
        if (o.optBoolean("needs_pick")) {
            return "⚠ ${o.optString("title").take(28)} · 검색 화면이라 값을 믿을 수 없음 · 상품을 다시 골라 등록해 주세요"
        }
        // Sold out overrides any stored price, and a price of 0 shows as "?".
        val nowS = if (o.optBoolean("soldout")) "품절" else if (now > 0) "%,d원".format(now) else "?"
        // A target of 0 means drop mode, shown as "하락".
        val tgtS = if (tgt > 0) "%,d원".format(tgt) else "하락"
        return "${o.optString("title").take(28)} · 지금 $nowS · 목표 $tgtS · " +
            "${o.optInt("every")}시간마다" +
            (if (o.optString("checked").isNotEmpty()) " · 확인 ${o.optString("checked")}" else "")
    }

    /**
     * Each line has the form "[id] label". An empty list gives a placeholder text.
     */
    fun listText(ctx: Context): String =
        all(ctx).mapIndexed { _, o -> "[${o.optString("id")}] ${label(o)}" }
            .joinToString("\n").ifEmpty { "(가격 알림 없음)" }

    /** 열린 페이지를 읽어 (지금 가격, 품절 여부)를 낸다. 구조화 데이터·메타 태그·화면 글자 순으로
     *  후보를 모으고, 본문은 lastText 에 남긴다.
     *  ref: 직전 기준 가격(0=기준 없음). 엉뚱한 후보를 거르는 데 쓴다. */
    fun readPage(ref: Int = 0): Pair<Int, Boolean> {
        // The script returns "c1,c2,…|true-or-false|body". Confirmed top values come first.
        // Struck-through, list and first-purchase numbers are moved to the end rather than
        // removed. The body is the whitespace-collapsed text before unit prices are stripped,
        // capped at 30000 characters.
        val raw = Browser.evalJs("""(function(){
          var c=[], soldout=false, num=function(v){return parseInt(String(v).replace(/[^\d]/g,''))||0};
          // 1) 구조화 데이터(schema.org Product)
          document.querySelectorAll('script[type="application/ld+json"]').forEach(function(s){
            try{ var d=JSON.parse(s.textContent); (Array.isArray(d)?d:[d]).forEach(function(x){
              var o=x.offers||(x['@graph']||[]).map(function(g){return g.offers}).filter(Boolean)[0]; if(!o) return;
              if(Array.isArray(o)) o=o[0];
              if(o.price||o.lowPrice) c.push(num(o.price||o.lowPrice));
              if(o.availability && /OutOfStock|SoldOut/i.test(o.availability)) soldout=true; }); }catch(e){}
          });
          // 2) 메타 태그
          var m=document.querySelector('meta[property="product:price:amount"],meta[property="og:price:amount"],meta[itemprop="price"]');
          if(m) c.push(num(m.content));
          // 3) 화면 글자: 판매가·할인가·최종가 근처
          var t=document.body.innerText.replace(/\s+/g,' ');
          var T0=t;
          // 단위 가격('100g당 483원', '1개당 924원')은 값이 아니다. 네이버 가격비교에서 이것을 값으로 읽었다
          t=t.replace(/[0-9a-zA-Z가-힣]{0,6}당\s*[\d,]+\s*원/g,' ');
          // 정가(줄 그은 값, '원가·정가 N원')는 맨 뒤로 돌린다: 지금 파는 값이 따로 있다
          var bad={}; document.querySelectorAll('del,s,strike,[class*="price-before"]').forEach(function(n){ var v=num((n.innerText||'').slice(0,20)); if(v>=100) bad[v]=1 });
          (t.slice(0,6000).match(/(?:원가|정가|정상가|소비자가|기존가)\s*([\d,]{3,})\s*원/g)||[]).forEach(function(x){ bad[num(x)]=1 });
          // 'N원 쿠폰적용가', '27% 20,900원'(할인율 바로 뒤 값)은 지금 파는 값
          // 첫구매 혜택가는 누구나 사는 값이 아니다(컬리 '2,075 원 첫구매')
          (t.slice(0,6000).match(/([\d,]{3,})\s*원\s*첫\s*구매/g)||[]).forEach(function(x){ bad[num(x)]=1 });
          // 이 둘은 화면 위쪽에 실제로 보이는 값이라 구조화 데이터보다 먼저 믿는다(29CM 은 구조화 데이터 값이 화면 값과 달랐다)
          var top=[];
          // '22,000원 48% 11,550원' 꼴(정가 → 할인율 → 지금 값)이 화면의 첫 값 자리에 있을 때만 믿는다. 아래쪽 추천 상품의 '39% 29,160원'을 읽지 않게
          var fp=t.search(/\d{1,3}(?:,\d{3})+\s*원|₩\s*\d{1,3}(?:,\d{3})+/);
          if(fp>=0){ var pm=/(\d{1,3}(?:,\d{3})+)\s*원?[^\d가-힣A-Za-z]{0,4}\d{1,2}\s*%\s*(?:₩\s*)?(\d{1,3}(?:,\d{3})+)\s*원?(?!\s*첫\s*구매)/.exec(t.slice(fp,fp+160));
            if(pm && num(pm[2])<num(pm[1])){ top.push(num(pm[2])); bad[num(pm[1])]=1 } }
          // 가격비교 화면의 '최저11,830원'
          if(fp>=0){ var lm=/최저\s*(\d{1,3}(?:,\d{3})+)\s*원/.exec(t.slice(Math.max(0,fp-10),fp+40)); if(lm) top.push(num(lm[1])) }
          // 'N원 쿠폰가·판매가'(값이 이름표 앞)는 첫 값 자리 근처에서만. 아래 추천 상품의 '…원 판매가격 5,300원'을 앞 값의 이름표로 읽지 않게(SSG)
          (t.slice(Math.max(0,fp),Math.max(0,fp)+600).match(/([\d,]{3,})\s*원\s*(?:쿠폰\s*적용가|쿠폰가|최종\s*가|할인가|판매가)(?!격)/g)||[]).slice(0,1).forEach(function(x){ top.push(num(x)) });
          (t.match(/(?:최종\s*가|할인가|판매가|쿠폰\s*적용가|와우\s*할인가|현재가|최저가)[^0-9]{0,15}([\d,]{3,})\s*원/g)||[]).slice(0,4).forEach(function(x){ c.push(num(x.replace(/^[^0-9]*/,''))) });
          // 3-1) 해외몰(알리): '72% ₩1,794'가 지금 값, 그 밖의 ₩ 숫자는 후보
          (t.slice(0,3000).match(/(?:가격인하|할인|쿠폰)\s*₩\s*[\d,]{3,}/g)||[]).forEach(function(x){ bad[num(x)]=1 });
          (t.slice(0,3000).match(/₩\s*[\d,]{3,}\s*(?:쿠폰|적립|할인)/g)||[]).forEach(function(x){ bad[num(x)]=1 });
          (t.slice(0,3000).match(/₩\s*[\d,]{3,}/g)||[]).slice(0,6).forEach(function(x){ var n=num(x); if(n>=100) c.push(n) });
          // 4) 화면 앞쪽의 '…원' 숫자들
          (t.match(/[\d]{1,3}(?:,[\d]{3})+\s*원/g)||[]).slice(0,12).forEach(function(x){ var n=num(x); if(n>=100) c.push(n) });
          if(/일시\s*품절|품절되었|재고\s*없음|sold\s*out|현재 구매할 수 없|판매\s*중지/i.test(t)) soldout=true;
          top.forEach(function(v){ delete bad[v] });   // 지금 값으로 확인된 숫자는 정가·첫구매가와 같아도 밀어내지 않는다
          c=top.concat(c); c=c.filter(function(v){return !bad[v]}).concat(c.filter(function(v){return bad[v]}));
          return c.join(',')+'|'+soldout+'|'+T0.slice(0,30000);
        })()""".trimIndent())
        // The limit of 3 keeps any "|" inside the body text within the third part.
        val parts = raw.split("|", limit = 3)
        // lastText is overwritten on every read, and check reads it right after the last readPage.
        lastText = parts.getOrElse(2) { "" }
        // Non-numeric pieces are dropped, such as the single empty string produced when there are
        // no candidates.
        val cands = parts.getOrElse(0) { "" }.split(",").mapNotNull { it.toIntOrNull() }
        // Sold out is true only for the exact string "true".
        return pickPrice(cands, ref) to (parts.getOrElse(1) { "" } == "true")
    }

    /** 한 건을 확인해 알릴 문장을 돌려준다(없으면 null). */
    fun check(ctx: Context, id: String): String? {
        // item is an object from this freshly read list, and the same object is updated and saved
        // below.
        val all = all(ctx)
        val item = all.find { it.optString("id") == id } ?: return null
        Schedules.ensureBrowser(ctx)
        // Only price and restock entries use ref and the list-URL guard.
        val priced = item.optString("kind", "price") in setOf("price", "restock")
        // 값을 고를 때의 참조가: 목표가가 있으면 목표가, 없으면 지난 값.
        val ref = when { item.optInt("target") > 0 -> item.optInt("target"); else -> item.optInt("price") }
        // Together with the fixed sleep, each check blocks its calling thread for at least 2.5
        // seconds.
        Browser.openQuiet(item.optString("url"))
        Thread.sleep(2500)
        // 가격·재입고는 목록 화면에서 읽지 않는다: 맨 위 값이 엉뚱한 상품일 수 있다.
        if (priced && PriceWatch.isListUrl(item.optString("url"))) {
            // The needs-pick notice is returned only on the first such check. Later checks return
            // null and only update checked.
            val first = !item.optBoolean("needs_pick")
            item.put("checked", fmt.format(Date())).put("needs_pick", true)
            // Only this item is written back into the freshly read list.
            saveItem(ctx, item)
            return if (first) ctx.tr(R.string.b_pw_needs_pick, item.optString("title")) else null
        }
        // 값을 못 읽었으면(0원·품절 미검출) 한 번 더 기다렸다가 다시 읽는다.
        var (price, soldout) = readPage(if (priced) ref else 0)
        // Only priced kinds retry. Text kinds read with ref 0 and take one snapshot.
        if (priced && price == 0 && !soldout) {
            Thread.sleep(3000)
            readPage(ref).let { price = it.first; soldout = it.second }
        }
        // 글자 지켜보기: 문구가 본문에 있는지 잰다.
        val page = lastText
        val kw = item.optString("keyword")
        // Both flags are false when their phrase is blank. Matching ignores case, and any one
        // pipe-separated phrase is enough.
        val hasKw = kw.isNotBlank() && PriceWatch.containsAny(page, kw)
        val gone = item.optString("gone")
        val hasGone = gone.isNotBlank() && PriceWatch.containsAny(page, gone)
        val seen = Seen(price, soldout, hasKw, hasGone)
        // decide has to see the old baseline, so it runs before remember.
        val msg = PriceWatch.decide(item, seen, ctx)
        // 목표에 닿아 알렸으면 그 가격을 기록한다.
        val target = item.optInt("target")
        // Example: with target 20000, an alert at 19000 stores told 19000. A later price of 21000
        // removes told, so a return to 19000 alerts again.
        val delivered = target > 0 && price in 1..target
        if (delivered && msg != null) item.put("told", price)   // 이 가격으론 다시 안 알림
        else if (target > 0 && price > target) item.remove("told")  // 올라갔다 내려오면 다시 울림
        // checked is updated on every completed check, whether or not a message was produced.
        item.put("checked", fmt.format(Date()))
        // remember changes item in place, so the baseline reaches storage only through the
        // saveItem call that follows.
        PriceWatch.remember(item, seen)
        saveItem(ctx, item)
        return msg
    }
}
