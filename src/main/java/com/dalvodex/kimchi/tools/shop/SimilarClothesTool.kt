/*
 * Finds clothes resembling a photo in two calls. With no item, it queues the photo for the model's
 * vision on the next turn. With item and attributes, it builds queries with ClothesMatch.queries
 * and loads each chosen mall's search page in the shared Browser. Parsed products go into one
 * pool, which ClothesMatch ranks before the cards are put into env.cards. lastWhy is instance
 * state that search writes just before returning null and that run reads right after, so searches
 * must stay sequential.
 */
package com.dalvodex.kimchi.tools.shop

import android.net.Uri

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.ProductImages
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.phone.Attachments
import com.dalvodex.kimchi.phone.MediaIo
import com.dalvodex.kimchi.phone.PhoneActions
import com.dalvodex.kimchi.phone.Vision
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText

import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

/** 사진 속 옷과 "비슷한" 옷을 무신사·29CM·지그재그·에이블리·쿠팡·네이버쇼핑에서 찾아 카드로. */
class SimilarClothesTool : AgentTool {
    override val name = "similar_clothes"

    /**
     * Schema helper for a string-array parameter, used for colors, details and malls.
     */
    private fun arr(desc: String): JSONObject =
        JSONObject().put("type", "array").put("items", JSONObject().put("type", "string")).put("description", desc)

    /**
     * The malls description is built from MALLS keys each time schema() runs, so adding a map
     * entry also updates the listed choices.
     */
    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "\uD83D\uDC57 좋아하는 옷 사진과 비슷한 옷 찾기(무신사·29CM·지그재그·에이블리·쿠팡·네이버쇼핑). " +
            "'이 옷이랑 비슷한 거', '이런 스타일 옷 찾아줘'. " +
            "먼저 item 없이 source 만 주면 사진을 보여 준다 → 사진을 보고 item·colors·fit·material·style·details·gender 를 한국어 쇼핑 단어로 넣어 다시 부른다. " +
            "결과 카드(비슷한 순·가격대별)는 도구가 바로 만든다(show_products 다시 안 해도 됨). 1~2분 걸린다",
        JSONObject()
            .put("source", ToolKit.s("사진: attached(📎 첨부, 기본) | latest(갤러리 최신) | content://…"))
            .put("item", ToolKit.s("옷 종류 한 단어(셔츠·니트·가디건·자켓·코트·원피스·스커트·청바지·슬랙스 등)"))
            .put("colors", arr("주된 색 1~2개(네이비·베이지 등)"))
            .put("fit", ToolKit.s("핏(오버핏·슬림핏·와이드·크롭·레귤러)"))
            .put("material", ToolKit.s("소재(면·린넨·니트·데님·울·가죽·코듀로이 등)"))
            .put("style", ToolKit.s("스타일(캐주얼·미니멀·스트릿·빈티지·포멀·러블리 등)"))
            .put("details", arr("눈에 띄는 디테일(카라·브이넥·스트라이프·체크·단추·프린트 등)"))
            .put("gender", ToolKit.s("여성 | 남성 | 공용"))
            .put("budget_max", JSONObject().put("type", "integer").put("description", "이 값(원) 넘는 건 뺀다. 없으면 0"))
            .put("malls", arr("고를 몰(비우면 전부): ${MALLS.keys.joinToString(",")}")),
        emptyList())

    // '보안 확인' 페이지 등으로 못 읽히면 그 몰은 건너뛰고
    // (왜 빠졌는지는 결과에 적는다) 다른 몰을 돌린다.
    private val MALLS = linkedMapOf(
        "무신사" to "https://www.musinsa.com/search/goods?keyword=Q",
        "29CM" to "https://www.29cm.co.kr/store/search?keyword=Q",
        "지그재그" to "https://zigzag.kr/search?keyword=Q",
        "에이블리" to "https://mobile.a-bly.com/search/search-result?query=Q",
        "쿠팡" to "https://www.coupang.com/np/search?q=Q",
        "네이버쇼핑" to "https://msearch.shopping.naver.com/search/all?query=Q")

    /**
     * Before item is known the label is generic; afterwards it appends the first color and the
     * item, dropping blanks, e.g. colors ["네이비"], item "셔츠" gives "… · 네이비 셔츠".
     */
    override fun label(a: JSONObject) =
        if (a.optString("item").isBlank()) "\uD83D\uDC57 " + ToolText.t(R.string.t_lb_050)
        else "\uD83D\uDC57 ${ToolText.t(R.string.t_lb_051)} \u00b7 ${(a.optJSONArray("colors")?.optString(0) ?: "").let { listOf(it, a.optString("item")).filter { x -> x.isNotBlank() }.joinToString(" ") }}"

    override fun run(env: ToolEnv, a: JSONObject): String {
        // optString yields "" and absent arrays become empty lists, so a missing field never stops
        // the search.
        val look = ClothesMatch.Look(
            item = a.optString("item"),
            colors = a.optJSONArray("colors")?.let { j -> (0 until j.length()).map { j.optString(it) } } ?: emptyList(),
            fit = a.optString("fit"),
            material = a.optString("material"),
            style = a.optString("style"),
            details = a.optJSONArray("details")?.let { j -> (0 until j.length()).map { j.optString(it) } } ?: emptyList(),
            gender = a.optString("gender"))
        // A blank item marks the first phase; a blank or missing source falls back to "attached".
        if (look.item.isBlank()) return showPhoto(env, a.optString("source", "attached").ifBlank { "attached" })

        val queries = ClothesMatch.queries(look)
        // Unknown mall names are dropped, and if none remain, every mall is used in map order,
        // e.g. ["쿠팡","x"] gives ["쿠팡"] but ["x"] gives all six.
        val picked = a.optJSONArray("malls")?.let { j -> (0 until j.length()).map { j.optString(it) } }
            ?.filter { it in MALLS }?.ifEmpty { null } ?: MALLS.keys.toList()

        val pool = ArrayList<ClothesMatch.Item>()
        val failed = ArrayList<String>()
        // step numbers the malls for the progress text "step of picked.size".
        var step = 0
        for (mall in picked) {
            step++
            var got = 0
            for (q in queries) {
                Browser.status("\uD83D\uDC57 " + ToolText.t(R.string.t_bs_clothes, mall, q, step, picked.size))
                // A null result ends this mall's remaining queries, but the mall is listed as
                // failed only when earlier queries brought nothing, tagged with the reason search
                // just stored.
                val found = search(mall, q) ?: run { if (got == 0) failed.add("$mall($lastWhy)"); break }
                pool.addAll(found)
                got += found.size
                // The check runs after a whole batch is added, so one mall can give more than 6,
                // e.g. 5 then 8 makes 13.
                if (got >= 6) break // 한 몰에서 후보는 모였다
            }
        }
        // A missing budget_max is passed as 0.
        val ranked = ClothesMatch.rank(pool, look, a.optInt("budget_max", 0))
        // With nothing ranked, it reports the queries, pool size and failed malls instead of
        // cards.
        if (ranked.isEmpty()) return JSONObject()
            .put("검색어", JSONArray(queries)).put("모은_상품", pool.size).put("못_본_곳", JSONArray(failed))
            .toString() + "\n→ 비슷한 옷을 못 찾았음. 지어내지 말고 검색어를 넓혀(색·핏 빼고 종류만) 한 번 더 부르거나 '못 찾았어요'라고 한 줄로"

        // 비슷한 순 카드 한 장 + 가격대별 번들(2개 이상 갈릴 때만)
        val top = ranked.take(5)
        env.cards.put(card(ToolText.t(R.string.t_sc_similar), top, look))
        // The band bundle is added only when byBand returns two or more entries.
        val bands = ClothesMatch.byBand(ranked)
        if (bands.size >= 2) env.cards.put(card(ToolText.t(R.string.t_sc_bands), bands, look, true))

        // Counts ranked items per band for the summary, e.g. "band 3개 · band 2개".
        val here = ranked.groupBy { it.band }.entries.joinToString(" \u00b7 ") { "${it.key} ${it.value.size}개" }
        return "비슷한 옷 카드 보여 줬음(검색어: ${queries.joinToString(" / ")}, 비슷한 것 ${ranked.size}개: $here)" +
            (if (failed.isNotEmpty()) "\n못 본 곳: ${failed.joinToString(", ")}" else "") +
            "\n→ 말은 한두 줄: 사진 옷 특징 한 줄 + 못 본 곳 있으면 한 줄. 상품을 글로 다시 늘어놓지 않는다"
    }

    // 사진을 대화에 붙여 다음 턴에 vision 으로 본다 — 옷 종류·색·핏을 읽는 건 모델의 눈
    private fun showPhoto(env: ToolEnv, src: String): String {
        // Without a resolvable photo, it tells how to pick one instead of searching.
        val att = PhoneActions.source(env.ctx, src, false)
            ?: return "볼 옷 사진이 없음. 📱 폰 → 🖼 사진·영상 으로 고르거나 file_pick(kind=images) 하게 한다"
        val data = MediaIo.dataUrl(env.ctx, Uri.parse(att.uri))
            ?: return "사진을 읽지 못했음"
        Vision.add("옷 사진 ${att.name}", data)
        Attachments.freshForAi = false
        return "옷 사진을 다음 메시지에 붙였음. 사진 속 옷 한 벌(가장 크게 보이는 것)을 보고 " +
            "similar_clothes 를 item·colors·fit·material·style·details·gender 를 넣어 다시 부를 것"
    }

    private var lastWhy = ""

    private fun search(mall: String, q: String): List<ClothesMatch.Item>? {
        // Each template's single "Q" is replaced by the UTF-8 encoded query; the !! relies on run
        // passing only keys of MALLS.
        val url = MALLS[mall]!!.replace("Q", URLEncoder.encode(q, "UTF-8"))
        // An open failure is ignored; the later page read decides success.
        runCatching { Browser.open(url) }
        // 목록이 늦게 채워질 수 있어 기다렸다가, 비어 있으면 한 번 더 본다
        Thread.sleep(2200)
        // The first read comes after 2.2 seconds, and an unparsable or empty list gets one retry 2
        // seconds later, so a query costs about 2.2 to 4.2 seconds.
        var raw = runCatching { Browser.products() }.getOrDefault("")
        var arr = parse(raw)
        if (arr == null || arr.length() == 0) { Thread.sleep(2000); raw = runCatching { Browser.products() }.getOrDefault(""); arr = parse(raw) }
        if (arr == null || arr.length() == 0) {
            // The failure reason is taken from the raw page text, with "보안 확인" checked before
            // "로그인".
            lastWhy = when {
                raw.contains("보안 확인") -> "보안 확인"   // 봇 차단 페이지 — 다른 몰로
                raw.contains("로그인") -> "로그인 필요"
                else -> "못 읽음"
            }
            return null
        }
        val out = ArrayList<ClothesMatch.Item>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Adding "source" changes the parsed object, which later becomes the card's base.
            if (o.optBoolean("ad")) continue // 광고 칸은 섞지 않는다
            o.put("source", mall)
            out.add(ClothesMatch.Item(o.optString("title"), o.optInt("price"), mall, o))
            // At most 8 non-ad products are kept per query; non-object entries are skipped.
            if (out.size >= 8) break // 한 쿼리에서 옷 상품 8개면 충분
        }
        return out
    }

    /**
     * Accepts a top-level array, or an object holding "items", else "products"; any other text
     * gives null.
     */
    private fun parse(raw: String): JSONArray? =
        runCatching { JSONArray(raw.trim()) }.getOrNull()
            ?: runCatching { JSONObject(raw.trim()).optJSONArray("items") ?: JSONObject(raw.trim()).optJSONArray("products") }.getOrNull()

    // 결과 카드 한 장(products 형식) — 도구가 직접 만든다
    private fun card(title: String, ranked: List<ClothesMatch.Scored>, look: ClothesMatch.Look, withBand: Boolean = false): JSONObject {
        val items = JSONArray()
        for (s in ranked) {
            // A copy through toString keeps the removals and note off the pooled item's raw
            // object; a raw value that is not a JSONObject becomes an empty item.
            val it = JSONObject(s.item.raw.takeIf { r -> r is JSONObject }?.toString() ?: "{}")
            it.remove("id"); it.remove("ad")
            // With withBand the note starts with the band label, followed by ClothesMatch's reason
            // text.
            it.put("note", (if (withBand) "${ClothesMatch.bandShown(s.band)} · " else "") + ClothesMatch.why(s, look))
            ProductImages.fill(it)
            items.put(it)
        }
        // Built as a "products" card so the tool shows results without a separate show_products
        // call.
        return JSONObject().put("type", "products").put("title", title).put("items", items)
    }
}
