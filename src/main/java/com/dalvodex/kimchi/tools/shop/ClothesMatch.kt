/*
 * Turns a described clothing look into shop search queries, then scores, filters and orders the
 * returned product titles against that look. Every public step first runs the look through
 * normalize, which uses the SYN synonym groups to reduce free text to canonical words. score
 * awards weighted points for each signal the has matcher finds in a title, and rank keeps only
 * titles that match the item itself, dropping duplicates and over-budget entries. byBand,
 * bandShown and why then turn ranked results into one pick per price band and a star rating for
 * display.
 */
package com.dalvodex.kimchi.tools.shop

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.ToolText

/** Matches shop product titles against a described clothing look. */
object ClothesMatch {
    /**
     * raw is carried through untouched; a price of 0 or below falls in the check-price band and
     * sorts after priced items of equal score.
     */
    data class Item(
        val title: String,
        val price: Int, // KRW, 0 = 미상
        val mall: String,
        val raw: Any? = null,
    )

    data class Look(
        val item: String,      // 종류
        val colors: List<String> = emptyList(),
        val fit: String = "",  // 레귤러·오버핏 …
        val material: String = "", // 면·니트·가죽 …
        val style: String = "",
        val details: List<String> = emptyList(), // 디테일 단서
        val gender: String = "", // 여성 / 남성
    )

    /**
     * Each inner list is one synonym group whose first word is the canonical form; if a word
     * appeared in two groups, toMap would keep the later group's head.
     */
    private val SYN: List<List<String>> = listOf(
        listOf("블랙","검정","검은","black"),
        listOf("화이트","흰","흰색","white"),
        listOf("아이보리","크림","ivory"),
        listOf("네이비","남색","navy"),
        listOf("그레이","회색","차콜","멜란지","gray","grey"),
        listOf("베이지","샌드","beige"),
        listOf("브라운","갈색","카멜","모카","brown"),
        listOf("카키","올리브","khaki"),
        listOf("레드","빨강","빨간","red"),
        listOf("블루","파랑","파란","하늘색","스카이블루","blue"),
        listOf("핑크","분홍","pink"),
        listOf("그린","초록","green"),
        listOf("옐로우","노랑","노란","yellow"),
        listOf("퍼플","보라","라벤더","purple"),
        listOf("오렌지","주황","orange"),
        listOf("오버핏","오버사이즈","루즈핏","루즈","박시","오버"),
        listOf("슬림핏","슬림","스키니","타이트"),
        listOf("와이드","와이드핏","통바지"),
        listOf("레귤러","레귤러핏","스탠다드"),
        listOf("크롭","크롭트","숏기장"),
        listOf("롱","롱기장","맥시"),
        listOf("셔츠","남방","shirt"),
        listOf("티셔츠","티","반팔티","긴팔티","tee"),
        listOf("반팔","숏슬리브","하프슬리브"),
        listOf("긴팔","롱슬리브"),
        listOf("맨투맨","스웨트셔츠","스웻셔츠","sweatshirt"),
        listOf("후드","후디","후드티","hoodie"),
        listOf("니트","스웨터","knit"),
        listOf("가디건","카디건","cardigan"),
        listOf("자켓","재킷","jacket"),
        listOf("블레이저","blazer"),
        listOf("코트","coat"),
        listOf("패딩","다운","푸퍼","padding"),
        listOf("원피스","드레스","dress"),
        listOf("스커트","치마","skirt"),
        listOf("청바지","데님팬츠","jeans"),
        listOf("슬랙스","slacks"),
        listOf("바지","팬츠","pants"),
        listOf("조끼","베스트","vest"),
        listOf("블라우스","blouse"),
        listOf("데님","denim"),
        listOf("면","코튼","cotton"),
        listOf("린넨","리넨","linen"),
        listOf("울","모직","wool"),
        listOf("가죽","레더","leather"),
        listOf("스웨이드","suede"),
        listOf("코듀로이","골덴","corduroy"),
        listOf("트위드","tweed"),
        listOf("스트라이프","줄무늬","stripe"),
        listOf("체크","check"),
        listOf("플라워","꽃무늬","floral"),
        listOf("도트","땡땡이","dot"),
        listOf("여성","여자","우먼","women"),
        listOf("남성","남자","맨즈","men"),
    )
    /**
     * Maps each lowercased variant to its group head as written, so "black" becomes "블랙".
     */
    private val canon: Map<String, String> = SYN.flatMap { g -> g.map { it.lowercase() to g[0] } }.toMap()
    private val group: Map<String, List<String>> = SYN.associate { g -> g[0] to g.map { it.lowercase() } }

    /**
     * Unknown words come back trimmed but with their case kept.
     */
    fun canonical(word: String): String =
        canon[word.trim().lowercase()] ?: word.trim()

    // Single-character variants must not match inside a longer Hangul word.
    private fun has(title: String, word: String): Boolean {
        // Blank look fields never match, so absent signals add nothing to a score.
        if (word.isBlank()) return false
        // Latin variants must not follow a Latin letter, so "men" misses inside "women"; longer
        // Hangul variants match anywhere; single syllables such as "티" or "면" must not follow a
        // Hangul syllable.
        return variants(word).any { v ->
            if (v.length > 1 && v[0] in 'a'..'z') Regex("(?<![a-z])" + Regex.escape(v)).containsMatchIn(title)
            else if (v.length > 1) title.contains(v)
            else Regex("(?<![가-힣])" + Regex.escape(v)).containsMatchIn(title)
        }
    }

    /**
     * A word with no group matches only its own lowercased form.
     */
    private fun variants(word: String): List<String> = group[canonical(word)] ?: listOf(word.trim().lowercase())

    fun normalize(l: Look): Look {
        fun one(s: String): String {
            val x = s.trim()
            // A direct key wins first, so "흰색" maps as itself; "빨간색" is not a key, so the stripped
            // "빨간" maps to "레드".
            val stripped = x.removeSuffix("색")
            val lx = x.lowercase()
            return when {
                canon.containsKey(lx) -> canonical(x)
                // A lone "색" strips to blank and is kept as is.
                stripped.isNotBlank() -> canonical(stripped)
                else -> x
            }
        }

        // Splits on comma, slash and middle dot, then keeps at most three distinct canonical
        // words.
        fun many(list: List<String>): List<String> =
            list.flatMap { it.split(',', '/', '·') }.map(::one).filter { it.isNotBlank() }.distinct().take(3)

        // Only the last word is the item; earlier words join the details, so "블랙 오버핏 후드티" gives
        // item "후드" and details "블랙", "오버핏".
        val labels = l.item.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        return Look(
            item = one(labels.lastOrNull().orEmpty()),
            colors = many(l.colors),
            fit = one(l.fit),
            material = one(l.material),
            style = one(l.style),
            details = many(labels.dropLast(1) + l.details),
            gender = one(l.gender),
        )
    }

    /** Query 1 is specific; query 2 is a fallback. */
    fun queries(look: Look): List<String> {
        val l = normalize(look)
        // Without an item there is nothing to search for.
        if (l.item.isBlank()) return emptyList()
        val gender = l.gender.takeIf { it == "여성" || it == "남성" }
        // Regular fit is left out of the query.
        val fit = l.fit.takeIf { it.isNotBlank() && it != "레귤러" }
        val material = l.material.takeIf { it.isNotBlank() }
        val exact = listOfNotNull(gender, l.colors.firstOrNull(), fit, material)
        // With gender, color and fit already present (three terms), no detail is added.
        val detail = l.details.firstOrNull()?.takeIf { exact.size <= 2 }
        val primary = (exact + listOfNotNull(detail) + l.item).distinct().joinToString(" ")
        // Style stands in for the color when present.
        val fallback = listOfNotNull(gender, l.style.takeIf { it.isNotBlank() } ?: l.colors.firstOrNull(), l.item)
            .distinct().joinToString(" ")
        // Identical queries collapse, so the list can hold one entry.
        return listOf(primary, fallback).distinct()
    }

    /** Scores a product title against the look. */
    fun score(title: String, look: Look): Pair<Double, List<String>> {
        // Weights: item 3, first matching color 2, fit 1.5, material 1.5, style 1, up to two
        // details at 1 each; "오버핏 블랙 후디" against the look above scores 6.5.
        val l = normalize(look)
        val t = title.lowercase()
        var s = 0.0
        val why = mutableListOf<String>()
        // rank relies on this "같은 " prefix to recognise an item match.
        if (has(t, l.item)) { s += 3; why += "같은 ${l.item}" }
        l.colors.firstOrNull { has(t, it) }?.let { s += 2; why += it }
        if (has(t, l.fit)) { s += 1.5; why += l.fit }
        if (has(t, l.material)) { s += 1.5; why += l.material }
        if (has(t, l.style)) { s += 1; why += l.style }
        l.details.filter { has(t, it) }.take(2).forEach { s += 1; why += it }
        val opposite = when (l.gender) { "여성" -> "남성"; "남성" -> "여성"; else -> "" }
        // Titles naming both genders are not penalised.
        if (opposite.isNotEmpty() && has(t, opposite) && !has(t, l.gender)) s -= 2.0
        return s to why
    }

    /**
     * 29,999 falls under 3만원, 30,000 in 3~7만원, 150,000 in 15만원 넘게.
     */
    fun band(price: Int): String = when {
        price <= 0 -> "가격 확인"
        price < 30_000 -> "3만원 아래"
        price < 70_000 -> "3~7만원"
        price < 150_000 -> "7~15만원"
        else -> "15만원 넘게"
    }

    /**
     * Falls back to the Korean label when no resource text is returned.
     */
    fun bandShown(b: String): String = ToolText.tn(when (b) { "3만원 아래" -> R.string.t_cm_b_30; "3~7만원" -> R.string.t_cm_b_30_70; "15만원 넘게" -> R.string.t_cm_b_150; "7~15만원" -> R.string.t_cm_b_70_150; else -> R.string.t_cm_b_check }) ?: b

    data class Scored(val item: Item, val score: Double, val why: List<String>, val band: String)

    /** Titles equal in their first 28 non-whitespace characters count once. */
    fun rank(items: List<Item>, look: Look, budgetMax: Int = 0): List<Scored> {
        val seen = HashSet<String>()
        /**
         * Results sort by score descending, ties by lower price, with unknown prices last.
         */
        return items.mapNotNull { item ->
            if (budgetMax > 0 && item.price > budgetMax) return@mapNotNull null
            val (s, why) = score(item.title, look)
            // Require the item itself to match before ranking.
            if (why.none { it.startsWith("같은 ") }) return@mapNotNull null
            // Titles differing only in spacing or after 28 characters share a signature, so only
            // the first is kept.
            val signature = item.title.replace(Regex("\\s+"), "").take(28)
            if (!seen.add(signature)) return@mapNotNull null
            Scored(item, s, why, band(item.price))
        }.sortedWith(compareByDescending<Scored> { it.score }.thenBy { if (it.item.price > 0) it.item.price else Int.MAX_VALUE })
    }

    /**
     * Keeps the best-ranked item of each priced band in order; empty bands and the check-price
     * band are left out.
     */
    fun byBand(ranked: List<Scored>): List<Scored> =
        listOf("3만원 아래", "3~7만원", "7~15만원", "15만원 넘게").mapNotNull { b -> ranked.firstOrNull { it.band == b } }

    /** Similarity stars — max score depends on which signals exist. */
    fun why(s: Scored, look: Look): String {
        // The base 5 is item plus color; with fit but no material the maximum is 6.5, giving three
        // stars from 5.2 and two from 3.575, and style or details can push a score past it.
        val maxScore = 5 + (if (normalize(look).fit.isBlank()) 0.0 else 1.5) + (if (normalize(look).material.isBlank()) 0.0 else 1.5)
        val stars = when { s.score >= maxScore * 0.8 -> "★★★"; s.score >= maxScore * 0.55 -> "★★"; else -> "★" }
        // Shows at most four reasons after the stars.
        return "${ToolText.tn(R.string.t_cm_similar, stars) ?: "비슷함 $stars"} · ${s.why.take(4).joinToString("·")}"
    }
}
