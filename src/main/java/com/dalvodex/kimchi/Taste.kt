/*
 * Stores taste entries as a JSON array in shared preferences and keeps a separate map of purchase
 * timestamps per item for restock reminders. Writes go through note, which reads the list with
 * own, merges the value through TasteCore and saves it again. Size values are first split into
 * per-axis entries. On each call, all builds a combined view: the stored entries, then the mall
 * ranking, movie taste from memories, followed teams and stocks, and entries derived from memos.
 * sizeLine, text and promptBlock all read that combined view. forget also deletes the source
 * record that the entry came from.
 */
package com.dalvodex.kimchi

import android.content.Context
import com.dalvodex.kimchi.tools.data.DataWatch
import com.dalvodex.kimchi.tools.movie.RecoAsk
import org.json.JSONArray
import org.json.JSONObject

/**
 * 취향 저장소 — 항목을 쌓고, 합치고, 확인하고, 잊는다.
 * 쇼핑몰·영화·관심·메모 기록은 all()에서 함께 합쳐 보여준다.
 */
object Taste {
    private const val KEY = "taste_v1"                // 취향 항목 목록 (JSON 배열)
    private const val BUYS = "taste_buys"            // {품목: [구매 시각 ms, ...]}

    private fun sp(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    /**
     * If the stored JSON fails to parse, the result is an empty list instead of an error. Legacy
     * "size" entries are converted on every read: they take the first axis pair from
     * TasteCore.sizes, or fall back to field "top". The next save then writes the converted form.
     */
    fun own(ctx: Context): List<TItem> = runCatching {
        val arr = JSONArray(sp(ctx).getString(KEY, "[]"))
        MutableList(arr.length()) { TItem.of(arr.getJSONObject(it)) }
    }.getOrElse { emptyList() }.map {   // 옛 'size' 항목은 세부 치수 축으로 옮긴다
        if (it.field == "size") TasteCore.sizes(it.value).firstOrNull()
            ?.let { (f, v) -> it.copy(field = f, value = v) } ?: it.copy(field = "top")
        else it
    }

    /**
     * Only the 300 newest entries by timestamp are written back, so older entries are dropped
     * without notice once the list grows past that.
     */
    private fun save(ctx: Context, l: List<TItem>) =
        sp(ctx).edit().putString(KEY, JSONArray(l.sortedByDescending { it.at }
            .take(300).map { it.json() }).toString()).apply()

    /** 취향 기록의 진입점. 사이즈는 축으로 쪼개고 같은 축은 합쳐진다. */
    @Synchronized
    fun note(ctx: Context, field: String, value: String, sure: Boolean = false,
             src: String = "", neg: Boolean = false, w: Double = 1.0) {
        // Splitting applies when the raw field is a size axis or "size", or when TasteCore.field
        // maps it to an axis. If nothing parses and the field is itself an axis, the trimmed raw
        // value is kept under that axis. A plain "size" that yields no pair falls through to the
        // generic path.
        val pairs = if (field.lowercase() in TasteCore.SIZE_FIELDS + "size"
                        || TasteCore.field(field) in TasteCore.SIZE_FIELDS)
            TasteCore.sizes(value).ifEmpty {
                if (field.lowercase() in TasteCore.SIZE_FIELDS)
                    listOf(field.lowercase() to value.trim()) else emptyList() }
        else emptyList()
        if (pairs.isNotEmpty()) {
            for ((f, v) in pairs)
                // Each pair re-reads own before merging, so later pairs merge against the earlier
                // ones already saved. This path returns early, so no purchase time is recorded.
                save(ctx, TasteCore.merge(own(ctx), f, v, sure, src, System.currentTimeMillis(), w, neg))
            return
        }
        val f = TasteCore.field(field)
        save(ctx, TasteCore.merge(own(ctx), f, value, sure, src, System.currentTimeMillis(), w, neg))
        // A purchase time is recorded only when the normalized field is "buy".
        if (f == "buy") bought(ctx, value)                       // 사는 품목은 구매 시각도 같이 기록
    }

    fun confirm(ctx: Context, field: String, value: String) =
        save(ctx, TasteCore.confirm(own(ctx), field, value))

    /** 항목을 잊는다 — 출처 기록까지 따라가서 지운다 */
    fun forget(ctx: Context, t: TItem) {
        // ext shows which outside source produced a combined entry. Entries that were only stored
        // have none of these values and skip this step.
        when (t.ext) {
            "mall" -> ShopPrefs.forget(ctx, t.value)
            "follow" -> DataWatch.unfollow(ctx, t.value)
            "movie" -> Store(ctx).let { store -> store.saveMemories(store.memories().filterNot { mem ->
                (mem.startsWith("\uD83C\uDFAC") &&
                    TasteCore.norm(mem.substringAfter(":")) == TasteCore.norm(t.value)) ||
                (t.src == "내 OTT" && mem.startsWith("\uD83D\uDCFA"))
            }) }
            "memo" -> Store(ctx).let { store -> store.saveMemories(store.memories().filterNot { it == t.src }) }
        }
        // The stored entry is removed even after the source cleanup. For "buy" entries, the item's
        // purchase history is removed as well, so it stops appearing in dueBuys.
        save(ctx, TasteCore.forget(own(ctx), t.field, t.value))
        if (t.field == "buy") {
            val j = buys(ctx); j.remove(t.value)
            sp(ctx).edit().putString(BUYS, j.toString()).apply()
        }
    }

    // ── 소모품 리마인드 ──
    private fun buys(ctx: Context) = runCatching {
        JSONObject(sp(ctx).getString(BUYS, "{}"))
    }.getOrElse { JSONObject() }

    /** 구매 시각을 기록 — 하루에 한 번만, 최근 8개까지 */
    private fun bought(ctx: Context, item: String) {
        val j = buys(ctx)
        val arr = j.optJSONArray(item) ?: JSONArray()
        val now = System.currentTimeMillis()
        // Only the last timestamp is compared. For example, with purchases at 10:00 and 20:00 on
        // the same day, the gap is under 86,400,000 ms, so nothing is appended.
        if (arr.length() == 0 || now - arr.optLong(arr.length() - 1) > 86_400_000L)
            arr.put(now)                                          // 하루 안의 반복 구매는 한 번으로 친다
        // The oldest timestamps are dropped from the front, which leaves the 8 most recent.
        while (arr.length() > 8) arr.remove(0)
        j.put(item, arr)
        sp(ctx).edit().putString(BUYS, j.toString()).apply()
    }

    /** 보충 시점이 지난 소모품 */
    fun dueBuys(ctx: Context, now: Long = System.currentTimeMillis()): List<String> {
        val j = buys(ctx)
        return j.keys().asSequence().filter { item ->
            val arr = j.optJSONArray(item) ?: return@filter false
            // optLong yields 0 for entries that are not numbers.
            val ts = (0 until arr.length()).map { arr.optLong(it) }
            TasteCore.restockDue(ts, now)
        }.toList()
    }

    /** 사이즈 한 줄 요약 — 추정 값에는 ~ 표시 */
    fun sizeLine(ctx: Context): String = all(ctx)
        .filter { it.field in TasteCore.SIZE_FIELDS && !it.neg }
        .let { all ->
            TasteCore.SIZE_FIELDS.mapNotNull { f ->
                all.filter { it.field == f }.takeIf { it.isNotEmpty() }
                    ?.let { list ->
                        TasteCore.FIELDS[f]!!.substringAfter(' ') + " " +
                            list.joinToString(", ") { it.value + if (it.sure) "" else "~" }
                    }
            }
        }.joinToString(" · ")

    /** 고른 상품에서 브랜드·가격대를 추정 취향으로 쌓는다 */
    fun fromProduct(ctx: Context, p: JSONObject) {
        // Any failure is swallowed. A blank brand or price band is skipped, and the price band
        // carries half the weight of the brand.
        runCatching {
            TasteCore.brandOf(p.optString("title"), p.optString("brand"))
                .ifBlank { null }?.let { note(ctx, "brand", it, src = "고른 상품", w = 1.0) }
            TasteCore.priceBand(p.optInt("price")).ifBlank { null }
                ?.let { note(ctx, "price", it, src = "고른 상품", w = 0.5) }
        }
    }

    // ── 저장된 취향과 다른 기록을 한꺼번에 합치기 ──
    fun all(ctx: Context): List<TItem> {
        val now = System.currentTimeMillis()
        val out = own(ctx).toMutableList()
        fun add(t: TItem) {                                       // 같은 축·같은 정규화 값이면 건너뛴다
            // The first entry wins. Stored entries are added first, so they take precedence over
            // derived ones with the same field and normalized value.
            if (out.none { it.field == t.field && TasteCore.norm(it.value) == TasteCore.norm(t.value) }) out.add(t)
        }
        // 쇼핑몰 기록 상위 5곳 — 5회 이상이면 확실로
        runCatching { ShopPrefs.ranking(ctx).take(5).forEach { (m, c) ->
            add(TItem("mall", m, c.toDouble(), c >= 5, "쇼핑몰 기록", now, c, ext = "mall"))
        } }
        // 저장된 메모
        val mems = runCatching { Store(ctx).memories() }.getOrElse { emptyList() }
        // 영화 취향 — 내 OTT는 가중치 3.0으로 시작
        runCatching { RecoAsk.taste(mems).let { t ->
            t.myOtt.forEach { add(TItem("movie", it, 3.0, true, "내 OTT", now, ext = "movie")) }
            // Only the last six liked titles and the last three disliked ones are used. The
            // disliked ones are marked negative.
            t.liked.takeLast(6).forEach { add(TItem("movie", it, 2.0, true, "좋아함", now, ext = "movie")) }
            t.disliked.takeLast(3).forEach { add(TItem("movie", it, 1.0, true, "별로", now, neg = true, ext = "movie")) }
        } }
        // 관심 등록한 팀·종목 — 처음부터 확실(sure)
        runCatching { DataWatch.all(ctx).forEach { w ->
            val f = when (w.optString("what")) { "team" -> "team"; "stock" -> "stock"; else -> null }
            // Watch entries whose "what" is neither team nor stock are ignored.
            if (f != null) add(TItem(f, w.optString("name"), 3.0, true, "관심", now, ext = "follow"))
        } }
        // 취향 축으로 분류되는 메모
        mems.forEach { m ->
            TasteCore.memoField(m)?.let { f ->
                val v = if (f in TasteCore.SIZE_FIELDS) TasteCore.sizes(m).firstOrNull { it.first == f }?.second
                        ?: TasteCore.memoShort(m) else TasteCore.memoShort(m)
                // The full memo text is kept as src, because forget's "memo" branch deletes the
                // memory that matches src exactly.
                add(TItem(f, v, 2.0, true, m, now, ext = "memo"))
            }
        }
        return out
    }

    /** 프롬프트에 넣을 취향 블록 — 추정·싫어함 표기 포함 */
    fun promptBlock(ctx: Context): String {
        // Any exception from all or promptLine leads to the "no profile yet" line.
        val line = runCatching { TasteCore.promptLine(all(ctx), System.currentTimeMillis()) }.getOrNull().orEmpty()
        if (line.isEmpty()) return "취향 프로필: 아직 없음(대화·고른 것에서 taste_note 로 알아서 쌓는다)"
        return "취향 프로필(~ 는 추정, ✕ 는 싫어함): $line"
    }

    /** 축별 취향 텍스트 — 점수순 + 추정 표시 */
    fun text(ctx: Context, field: String = ""): String {
        val now = System.currentTimeMillis()
        val all = all(ctx)
        // A blank field covers every FIELDS key in map order. Otherwise only the normalized field
        // is listed, and each field shows at most 8 values ranked by score.
        val fields = if (field.isBlank()) TasteCore.FIELDS.keys else listOf(TasteCore.field(field))
        return fields.mapNotNull { f ->
            all.filter { it.field == f }.sortedByDescending { TasteCore.score(it, now) }
                .takeIf { it.isNotEmpty() }
                ?.let { TasteCore.FIELDS[f] + ": " +
                    it.take(8).joinToString(", ") {
                        (if (it.neg) "✕" else "") + it.value + if (it.sure) "" else "(추정)" } }
        }.joinToString("\n").ifEmpty { "아직 쌓인 취향 없음" }
    }
}
