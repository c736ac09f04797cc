/*
 * TasteCore keeps a list of TItem records learned from user text and condenses them into a prompt
 * summary. field() and memoField() route raw text to a field key, and sizes() pulls size values
 * out of a sentence. merge() folds one value into the list, and slotOf()/brandIn() decide whether
 * a size replaces an older one. score(), top() and promptLine() rank values by decayed weight.
 * Every function is stateless and never mutates its input list, so callers must keep the list each
 * call returns.
 */
package com.dalvodex.kimchi

// 취향 항목(TItem) 목록을 학습·정리하고 프롬프트용 한 줄로 요약한다.
object TasteCore {

    /**
     * Milliseconds per day (24*60*60*1000), so score() and restockDue() treat TItem.at and
     * purchase times as epoch milliseconds.
     */
    private const val DAY = 86_400_000L
    // 시간감쇠 반감기(일).
    private const val HALF_LIFE_DAYS = 120.0
    // 같은 값을 이 횟수만큼 들으면 확정(sure)으로 본다.
    const val SURE_AT = 3

    // 필드 키 → 라벨. 라벨의 첫 공백 뒤는 field() 키워드이자 promptLine 머리말.
    val FIELDS = linkedMapOf(
        "food" to "", "brand" to "", "shoe" to "", "top" to "",
        "bottom" to "", "" to "",
        "price" to "", "mall" to "",
        "style" to "", "movie" to "",
        "music" to "", "travel" to "",
        "team" to "", "stock" to "",
        "life" to "", "buy" to "",
    )

    // 값마다 슬롯(브랜드|종류)을 갖는 사이즈 필드.
    val SIZE_FIELDS = setOf("shoe", "top", "bottom", "")
    /**
     * Order matters: brandIn() returns the first entry contained in the text, so earlier entries
     * win when several appear.
     */
    private val BRANDS = listOf(
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "",
    )
    private val TOP_SZ = Regex("", RegexOption.IGNORE_CASE)

    // 필드 이름이나 자유 문장을 필드 키로 바꾼다.
    fun field(raw: String): String {
        // Exact keys are checked before any keyword matching, so a real key is never rerouted.
        val k = raw.trim().lowercase()
        if (k in FIELDS) return k
        if (k == "size") return "top" // 레거시 단일 size 슬롯.
        // 라벨 키워드가 문장에 들어 있으면 그 필드.
        FIELDS.entries.firstOrNull { (_, label) -> label.substringAfter(' ').split(*charArrayOf()).any { it.isNotBlank() && raw.contains(it) } }?.key
            ?.let { return it }
        // The fallback patterns are tried in this order and the first match decides, so a sentence
        // matching several goes to the earliest.
        if (Regex("").containsMatchIn(raw)) return "shoe"
        if (Regex("\ubc14\uc9c0|\ud5c8\ub9ac|\uccad\ubc14\uc9c0|\ud32c\uce20").containsMatchIn(raw)) return "bottom"
        if (Regex("\uc0ac\uc774\uc988|\uce58\uc218|\ud2f0\uc154\uce20|\uc154\uce20").containsMatchIn(raw)) return "top"
        if (Regex("\uc2dd\ub2f9|\ub9db\uc9d1|\uc694\ub9ac|\uba54\ub274").containsMatchIn(raw)) return "food"
        if (Regex("", RegexOption.IGNORE_CASE).containsMatchIn(raw)) return "movie"
        if (Regex("").containsMatchIn(raw)) return "music"
        if (Regex("").containsMatchIn(raw)) return "travel"
        if (Regex("").containsMatchIn(raw)) return "style"
        if (Regex("").containsMatchIn(raw)) return "life"
        if (Regex("").containsMatchIn(raw)) return "stock"
        if (Regex("").containsMatchIn(raw)) return "mall"
        // Text that matches nothing is filed as food rather than rejected.
        return "food"
    }

    // 비교용 키: 소문자화 후 패턴에 맞는 부분을 지운다.
    fun norm(v: String) = Regex("").replace(v.lowercase(), "")

    // 값 하나를 학습: 같은 슬롯의 다른 값은 교체, 같은 값은 누적, 긍정/부정이 바뀌면 새로 센다.
    fun merge(list: List<TItem>, field: String, value: String, sure: Boolean, src: String, now: Long, w: Double = 1.0, neg: Boolean = false): List<TItem> {
        // Values are trimmed and capped at 40 chars before comparison; a blank value leaves the
        // list unchanged.
        val v = value.trim().take(40)
        if (v.isEmpty()) return list
        val key = norm(v)
        // Only size fields have a slot; for them a different value in the same brand|kind slot
        // replaces the old item outright, with n reset to 1 and the new weight.
        val slot = slotOf(field, v)
        if (slot != null) {
            val old = list.firstOrNull { it.field == field && slotOf(field, it.value) == slot }
            if (old != null && norm(old.value) != key) {
                // 확정된 값은 확정되지 않은 새 값으로 덮지 않는다.
                if (old.sure && !sure) return list
                // Identity comparison swaps exactly the matched instance even if an equal item
                // exists elsewhere.
                return list.map { if (it === old) TItem(field, v, w, sure, src, now, 1, neg) else it }
            }
        }
        // Without a slot replacement, items match on field plus normalized value; no match appends
        // a fresh item with n = 1.
        val hit = list.firstOrNull { it.field == field && norm(it.value) == key }
            ?: return list + TItem(field, v, w, sure, src, now, 1, neg)
        val flipped = hit.neg != neg
        // A polarity flip restarts counting. Example: hit n=2, w=2.0, positive; a positive merge
        // with w=1 gives n=3, w=3.0, sure=true, while a negative one gives n=1, w=1.0 and sure
        // from the argument.
        val n = if (flipped) 1 else hit.n + 1
        // The existing source is kept unless the new value is sure or the old source is empty.
        val updated = hit.copy(
            w = if (flipped) w else hit.w + w,
            sure = if (flipped) sure else hit.sure || sure || n >= SURE_AT,
            src = if (!sure && hit.src.isNotEmpty()) hit.src else src,
            at = now,
            n = n,
            neg = neg,
        )
        return list.map { if (it === hit) updated else it }
    }

    // 텍스트에 든 첫 브랜드(일부는 표기를 통일). 없으면 빈 문자열.
    fun brandIn(text: String): String {
        // Matching is case-insensitive substring search; a few hits are rewritten to one fixed
        // spelling.
        val hit = BRANDS.firstOrNull { text.contains(it, ignoreCase = true) } ?: return ""
        return when (hit.lowercase()) {
            "adidas" -> ""
            "nike" -> ""
            "new balance" -> ""
            else -> hit
        }
    }

    // 사이즈 필드 값의 슬롯 키 '<브랜드>|<종류>'. 사이즈 필드가 아니면 null.
    fun slotOf(field: String, v: String): String? {
        // Non-size fields get no slot, so merge() accumulates their values instead of replacing
        // them.
        if (field !in SIZE_FIELDS) return null
        val brand = brandIn(v)
        val kind = when (field) {
            "bottom" -> if ("" in v) "" else ""
            "" -> when {
                "" in v -> ""
                Regex("\uce58\uc218|\uc791\uac8c|\ud06c\uac8c").containsMatchIn(v) -> ""
                else -> ""
            }
            else -> field
        }
        // With no brand found the key starts with '|', so all brandless values of one kind share a
        // slot.
        return "$brand|$kind"
    }

    // 문장에서 (필드, 사이즈) 쌍을 뽑는다.
    fun sizes(text: String): List<Pair<String, String>> {
        // All extraction below runs on this cleaned copy.
        val clean = Regex("").replace(text, " ")
        val out = mutableListOf<Pair<String, String>>()
        // One brand is detected per sentence and attached to every size found in it.
        val brand = brandIn(clean)
        val shoeWord = Regex("").containsMatchIn(clean)
        // 신발: 200~320 사이 5 단위 숫자.
        for (m in Regex("").findAll(clean)) {
            val n = m.groupValues[1].toInt()
            val sel = m.groupValues[2]
            // A shoe size must be a multiple of 5 in 200..320 (265 passes, 263 fails) and also
            // have a shoe word, a non-empty second group, or a brand with no clothing word.
            val isShoe = n in 200..320 && n % 5 == 0 &&
                (shoeWord || sel.length > 0 || brand.length > 0 && !Regex("\uc0c1\uc758|\ud558\uc758|\ubc14\uc9c0|\ud5c8\ub9ac").containsMatchIn(clean))
            if (isShoe) out += "shoe" to sizesWithB(brand, n.toString())
        }
        val bm = Regex("", RegexOption.IGNORE_CASE).find(clean)
        if (bm != null) {
            val w = bm.groupValues[1].uppercase()
            // Captured sizes starting with a digit get a prefix; letter sizes are used as
            // captured.
            out += "bottom" to sizesWithB(brand, if (w.first().isDigit()) "" + w else w)
        }
        // 상의: 단서 뒤 가까이(8자 이내)에 나온 사이즈만.
        val tm = Regex("").find(clean)
        if (tm != null) {
            val sm = TOP_SZ.find(clean, tm.range.first)
            // The size must start within 8 chars after the cue ends: cue ending at 5 with size at
            // 12 gives 7 and is kept, a size at 15 gives 10 and is dropped.
            if (sm != null && sm.range.first - tm.range.last <= 8) {
                out += "top" to sizesWithB(brand, sm.groupValues[1].uppercase())
            }
        }
        // At most one of these two branches adds a pair.
        if (Regex("").containsMatchIn(clean)) {
            out += "" to ""
        } else if (Regex("").containsMatchIn(clean)) {
            out += "" to ""
        }
        when {
            // Only the first matching fit-feedback branch adds a pair.
            Regex("\uc791\uc558|\uc791\uc544\uc11c|\uc791\uc74c|\uaf49 \uaef4|\ub07c\uc5b4\uc11c|\ub07c\uc5c8").containsMatchIn(clean) -> out += "" to sizesWithB(brand, "")
            Regex("\ucef8\uc5b4|\ucef8\uc74c|\ucee4\uc11c|\ud5d0\ub801|\ucee4\uc694|\ucef8\ub2e4").containsMatchIn(clean) -> out += "" to sizesWithB(brand, "")
            Regex("\ub109\ub109|\uc624\ubc84\ud54f|\ub8e8\uc988|\uc5ec\uc720 ?\uc788\uac8c").containsMatchIn(clean) -> out += "" to ""
            Regex("").containsMatchIn(clean) -> out += "" to ""
        }
        // Duplicate pairs from overlapping matches are removed.
        return out.distinct()
    }

    /**
     * A brand, when present, precedes the size with one space.
     */
    private fun sizesWithB(brand: String, size: String) = if (brand.length > 0) "$brand $size" else size

    // 같은 브랜드 항목을 우선, 없으면 브랜드 없는 항목 중 확정·횟수가 큰 것의 값(브랜드 접두어 제외).
    fun sizeFor(list: List<TItem>, field: String, brand: String = ""): String? {
        // Negative items never supply a size.
        val rel = list.filter { it.field == field && !it.neg }
        val sameB = brandIn(brand)
        // A same-brand item, first in list order, wins only if the given brand resolves to a known
        // one. Otherwise brandless items are ranked by sure*10 + n, so a sure n=1 (11) beats an
        // unsure n=8 (8).
        val rec = rel.firstOrNull { sameB.length > 0 && brandIn(it.value) == sameB }
            ?: rel.filter { brandIn(it.value).length == 0 }.maxByOrNull { (if (it.sure) 10 else 0) + it.n }
        // The resolved brand prefix is stripped so only the size remains.
        return rec?.value?.removePrefix(sameB)?.trim()
    }

    // 사용자가 맞다고 한 값을 확정으로 표시.
    fun confirm(list: List<TItem>, field: String, value: String): List<TItem> = list.map { it -> if (it.field == field && norm(it.value) == norm(value)) it.copy(sure = true) else it }

    // 해당 값을 목록에서 지운다.
    fun forget(list: List<TItem>, field: String, value: String): List<TItem> = list.filterNot { it.field == field && norm(it.value) == norm(value) }

    // 가중치 × 반감기 감쇠, 확정이면 1.5배.
    fun score(t: TItem, now: Long): Double {
        // Future timestamps clamp to zero days. Example: w=2, 120 days old, sure gives 2*0.5*1.5 =
        // 1.5; 240 days, unsure, w=2 gives 0.5.
        val days = ((now - t.at).coerceAtLeast(0L)) / DAY.toDouble()
        return t.w * Math.pow(0.5, days / HALF_LIFE_DAYS) * (if (t.sure) 1.5 else 1.0)
    }

    // 필드 안에서 점수 높은 순 상위 k개.
    fun top(list: List<TItem>, field: String, now: Long, k: Int = 4, neg: Boolean = false): List<TItem> = list.filter { it.field == field && it.neg == neg }.sortedByDescending { score(it, now) }.take(k)

    // 가격을 구간 문자열로.
    fun priceBand(price: Int): String = when {
        // Non-positive prices fall in the first band.
        price <= 0 -> ""
        price < 10_000 -> ""
        // Integer division buckets prices: 35,000 gives 3, 350,000 gives 30 and 3,500,000 gives
        // 300, each placed between fixed text.
        price < 100_000 -> "" + (price / 10_000) + ""
        price < 1_000_000 -> "" + ((price / 100_000) * 10) + ""
        else -> "" + (price / 1_000_000) * 100 + ""
    }

    // 주어진 브랜드, 없으면 상품명에서 브랜드를 추정.
    fun brandOf(title: String, brand: String = ""): String {
        // An explicit brand wins, trimmed and capped at 20 chars.
        if (brand.isNotBlank()) return brand.trim().take(20)
        Regex("").find(title)?.let { m ->
            val b = m.groupValues[1].trim()
            // The pattern's candidate is rejected if it contains a digit or any listed word.
            if (!b.contains(Regex("\ubb34\ub8cc|\ud2b9\uac00|\ub2f9\uc77c|\ub85c\ucf13|\uacf5\uc2dd|\ub2e8\ub3c5|\uc138\uc77c|\\d"))) return b
        }
        val first = Regex("").split(title.trim()).firstOrNull().orEmpty().trim(*charArrayOf())
        // The first title token is used only if it is 2..15 chars with no digit, '+', '%' or
        // listed word; otherwise no brand.
        return if (first.length in 2..15 && !first.contains(Regex("\\d|[+%]|\ubb34\ub8cc|\ud2b9\uac00|1\\+1|\uc815\ud488|\uad6d\ub0b4|\uacf5\uc2dd|\uc2e0\uc0c1|\ub0a8\uc131|\uc5ec\uc131|\ub0a8\uc790|\uc5ec\uc790"))) first else ""
    }

    // 필드별 상위 값을 프롬프트용 한 줄로. 미확정 값에는 '~'를 붙인다.
    fun promptLine(list: List<TItem>, now: Long, max: Int = 500): String {
        val out = mutableListOf<String>()
        // Fields appear in FIELDS insertion order, and only those with items produce a segment.
        for ((field, label) in FIELDS) {
            val sure = top(list, field, now, 4, false).map { if (it.sure) it.value else "${it.value}~" }
            // Up to 3 negative values follow the up to 4 positive ones, each with a fixed prefix.
            val neg = top(list, field, now, 3, true).map { "" + it.value }
            val all = sure + neg
            if (all.isNotEmpty()) out += "${label.substringAfter(' ')}: ${all.joinToString(", ")}"
        }
        if (out.isEmpty()) return ""
        // The length cap can cut mid-value.
        return out.joinToString(" / ").take(max)
    }

    // 구매 간격(하루 초과분)의 평균 기준으로 다시 살 때가 됐는지.
    fun restockDue(times: List<Long>, now: Long): Boolean {
        // Sorting makes the result independent of input order.
        val p = times.sorted()
        if (p.size < 2) return false
        // Gaps of a day or less are ignored, so same-day repeat purchases do not shrink the
        // cadence.
        val gaps = p.zipWithNext { a, b -> b - a }.filter { it > DAY }
        if (gaps.isEmpty()) return false
        val cadence = gaps.average()
        val sinceLast = now - p.last()
        // Due between 0.9x and 3x the mean gap: buys on days 0, 10 and 20 give a 10-day cadence,
        // due from day 29 through day 50.
        return sinceLast >= 0.9 * cadence && sinceLast <= 3 * cadence
    }

    // 메모를 24자 이내의 짧은 값으로 줄인다.
    fun memoShort(m: String): String {
        val s = m.trim().trimEnd(*charArrayOf())
        // The value after the last colon is preferred, then the pattern's group, then the whole
        // memo.
        val t = if (s.contains(':')) s.substringAfterLast(':') else Regex("").find(s)?.groupValues?.get(1) ?: s
        // 문장 끝 어미 제거.
        val norm = t.trim().replace(Regex("(\uc785\ub2c8\ub2e4|\uc774\uc5d0\uc694|\uc608\uc694|\uc774\ub2e4|\ub2e4|\uc57c|\uc774\uc57c|\uc784|\ud568)$"), "").trim()
        val head = Regex("").split(s).first()
        // Results of 3 chars or fewer get the memo's leading word prepended when the extra
        // conditions hold.
        val enrich = if (norm.length <= 3 && Regex("").containsMatchIn(s) && !head.startsWith("") && head != "" && head != "") "$head $norm" else norm
        // A blank result falls back to the trimmed memo, and the output is capped at 24 chars.
        return enrich.ifBlank { s }.take(24)
    }

    // 메모가 어느 필드에 해당하는지. 모르면 null.
    fun memoField(m: String): String? = when {
        m.startsWith("") || m.startsWith("") -> null
        // Branches are checked in order; size memos take the field of the first pair sizes()
        // finds, or top when it finds none.
        Regex("").containsMatchIn(m) -> sizes(m).firstOrNull()?.first ?: "top"
        Regex("\uc54c\ub808\ub974\uae30|\ubabb \uba39|\uc548 \uba39|\uc88b\uc544\ud558\ub294 \uc74c\uc2dd|\ub9db\uc9d1|\uba39\ub294|\ub9e4\uc6b4|\ucc44\uc2dd|\uc74c\uc2dd").containsMatchIn(m) -> "food"
        Regex("").containsMatchIn(m) -> "brand"
        Regex("").containsMatchIn(m) -> "style"
        Regex("\uc74c\uc545|\ub178\ub798|\uac00\uc218|\ud50c\ub808\uc774\ub9ac\uc2a4\ud2b8").containsMatchIn(m) -> "music"
        Regex("\uc5ec\ud589|\uac00 \ubcf4\uace0|\uac00\uace0 \uc2f6").containsMatchIn(m) -> "travel"
        Regex("\ucd9c\uadfc|\ud1f4\uadfc|\uc6b4\ub3d9|\ud5ec\uc2a4|\ub7ec\ub2dd|\uc790\ub294|\uc77c\uc5b4\ub098|\uae30\uc0c1").containsMatchIn(m) -> "life"
        Regex("\uc8fc\ub85c .+\uc5d0\uc11c \uc0b0\ub2e4|\uc1fc\ud551\ubab0").containsMatchIn(m) -> "mall"
        else -> null
    }
}
