/*
 * Holds a fixed table of groups and soloists with their members, and matches free text against it.
 * find normalizes a query with norm and tries three tiers in order: an exact team key, then a team
 * key inside the query whose remainder names one of that entry's members, then a bare member name
 * that fits exactly one entry. findOrRaw turns a miss into a hit carrying only the trimmed query.
 * about checks a text against such a hit, mentioned lists entries whose keys occur in a text, and
 * favoriteFrom feeds phrases caught by the LIKE patterns into find.
 */
package com.dalvodex.kimchi.tools.idol

/**
 * IdolNames — 그룹 · 멤버 데이터와 이름 일치 판별.
 */
object IdolNames {

    /**
     * Entry order is search order: find and mentioned scan top to bottom, so when two entries
     * share a key the earlier one wins. Solo entries carry a single member.
     */
    private val DB: List<Idol> = listOf(
        Idol("", "", listOf("", "bangtan"), parseMembers("", "", "슈가|Suga|1993-03-09", "제이홉|j-hope|1994-02-18", "지민|Jimin|1995-10-13", "", "정국|Jungkook|1997-09-01"), ""),
        Idol("", "BLACKPINK", listOf(""), parseMembers("지수|Jisoo|1995-01-03", "제니|Jennie|1996-01-16", "로제|Rosé|1997-02-11", "리사|Lisa|1997-03-27"), ""),
        Idol("", "aespa", emptyList(), parseMembers("카리나|Karina|2000-04-11", "지젤|Giselle|2000-10-30", "윈터|Winter|2001-01-01", "닝닝|Ningning|2002-10-23"), ""),
        Idol("", "NewJeans", listOf(""), parseMembers("민지|Minji|2004-05-07", "하니|Hanni|2004-10-06", "다니엘|Danielle|2005-04-11", "해린|Haerin|2006-05-15", "혜인|Hyein|2008-04-21"), ""),
        Idol("", "", emptyList(), parseMembers("", "", "", "장원영|Wonyoung|2004-08-31", "", ""), ""),
        Idol("", "LE SSERAFIM", listOf("", "lesserafim"), parseMembers("", "", "", "", ""), ""),
        Idol("", "TWICE", emptyList(), parseMembers("", "정연|Jeongyeon", "", "", "", "", "", "채영|Chaeyoung", ""), ""),
        Idol("", "", listOf("", "", "", "", ""), parseMembers("", "", "", "", ""), ""),
        Idol("", "SEVENTEEN", listOf("", ""), parseMembers("", "정한|Jeonghan", "", "", "", "", "", "", "", "", "승관|Seungkwan", "", ""), ""),
        Idol("스트레이 키즈", "Stray Kids", listOf("", ""), parseMembers("방찬|Bang Chan", "", "창빈|Changbin", "현진|Hyunjin", "", "", "승민|Seungmin", ""), ""),
        Idol("", "ENHYPEN", listOf(""), parseMembers("정원|Jungwon", "희승|Heeseung", "", "", "성훈|Sunghoon", "", ""), ""),
        Idol("투모로우바이투게더", "TOMORROW X TOGETHER", listOf("", "txt"), parseMembers("연준|Yeonjun", "", "", "", ""), ""),
        Idol("", "ITZY", emptyList(), parseMembers("", "", "", "채령|Chaeryeong", ""), ""),
        Idol("", "Red Velvet", listOf(""), parseMembers("", "", "", "", ""), ""),
        Idol("", "", emptyList(), parseMembers("", "", "", "찬열|Chanyeol", "", "", "", "첸|Chen", ""), ""),
        Idol("", "", listOf("", ""), parseMembers("태용|Taeyong", "도영|Doyoung", "", "", "해찬|Haechan", "정우|Jungwoo", "", ""), ""),
        Idol("", "NCT DREAM", listOf("", "nctdream"), parseMembers("", "", "", "", ""), ""),
        Idol("", "", listOf("nctwish"), parseMembers("", "", "", "", "", ""), ""),
        Idol("", "RIIZE", emptyList(), parseMembers("", "은석|Eunseok", "성찬|Sungchan", "", "", ""), ""),
        Idol("제로베이스원", "ZEROBASEONE", listOf("", ""), parseMembers("", "", "", "", "", "", "", "", ""), ""),
        Idol("보이넥스트도어", "BOYNEXTDOOR", listOf(""), parseMembers("", "", "", "", "", "운학|Woonhak"), ""),
        Idol("", "", emptyList(), parseMembers("", "", "", "", "", "경민|Kyungmin"), ""),
        Idol("", "ILLIT", emptyList(), parseMembers("", "", "", "", ""), ""),
        Idol("베이비몬스터", "BABYMONSTER", listOf(""), parseMembers("", "", "", "", "", "", ""), ""),
        Idol("", "", emptyList(), parseMembers("", "", "설윤|Sullyoon", "", "", ""), ""),
        Idol("키스오브라이프", "KISS OF LIFE", listOf(""), parseMembers("", "", "벨|Belle", ""), ""),
        Idol("", "ATEEZ", emptyList(), parseMembers("홍중|Hongjoong", "성화|Seonghwa", "", "여상|Yeosang", "", "", "우영|Wooyoung", ""), ""),
        Idol("", "DAY6", emptyList(), parseMembers("성진|Sungjin", "", "", ""), ""),
        Idol("", "", emptyList(), parseMembers("", "", "", ""), ""),
        Idol("", "Girls' Generation", listOf("", ""), parseMembers("", "", "", "", "", "수영|Sooyoung", "", ""), ""),
        Idol("", "BIGBANG", emptyList(), parseMembers("", "태양|Taeyang", "대성|Daesung"), ""),
        Idol("", "PLAVE", emptyList(), parseMembers("", "", "", "", ""), ""),
        Idol("큐더블유이알", "QWER", listOf("qwer"), parseMembers("", "", "", ""), ""),
        Idol("", "Hearts2Hearts", listOf(""), emptyList(), ""),
        Idol("", "", listOf(""), listOf(Member("", "", "")), "", solo = true),
        Idol("", "Lim Young Woong", listOf(""), listOf(Member("", "Lim Young Woong")), solo = true),
        Idol("", "", emptyList(), listOf(Member("", "")), solo = true),
        Idol("", "G-DRAGON", listOf("", ""), listOf(Member("", "G-Dragon")), solo = true),
    )

    // 이 단어만으로는 "특정 아이돌 언급"으로 보지 않는다(오탐 방지).
    private val COMMON = setOf("", "", "", "", "", "")

    // 1번 그룹에서 후보 구절을 꺼내는 패턴.
    private val LIKE = listOf(
        Regex(""),
        Regex(""),
        Regex(""),
    )

    /**
     * Each argument is split on the pipe into up to three fields; a missing second or third field
     * becomes empty, so "정연|Jeongyeon" gives an empty third field.
     */
    private fun parseMembers(vararg p: String): List<Member> = p.map {
        val parts = it.split("|")
        Member(parts[0], parts.getOrElse(1) { "" }, parts.getOrElse(2) { "" })
    }

    fun getDB(): List<Idol> = DB

    /** 소문자로 바꾼 뒤 정규식에 걸리는 문자를 지운다. */
    fun norm(s: String): String = s.lowercase().replace(Regex(""), "")

    /**
     * Collects the Korean name, English name and aliases, normalized, with empty results dropped
     * so they never take part in matching.
     */
    private fun teamKeys(i: Idol): List<String> = (listOf(i.ko, i.en) + i.alias).map { norm(it) }.filter { it.isNotEmpty() }

    fun find(q: String): IdolHit? {
        val nq = norm(q)
        // A query that normalizes to nothing cannot match and returns null at once.
        if (nq.length < 1) return null

        // 우선순위 1: 정확한 그룹명(완전 일치), 솔로면 그 멤버까지
        DB.firstOrNull { teamKeys(it).any { k -> k == nq } }?.let {
            // For a solo entry the hit also carries its first member; raw always keeps the trimmed
            // original query.
            return IdolHit(it, if (it.solo) it.members.firstOrNull() else null, q.trim())
        }

        // 우선순위 2: 멤버 소속 그룹 + 멤버 특정
        for (i in DB) {
            for (k in teamKeys(i)) {
                // Keys shorter than two characters are skipped in containment tests.
                if (k.length >= 2 && nq.contains(k)) {
                    // Every occurrence of the key is removed and the rest must equal a member
                    // name; for example a query of a key followed by "현진" leaves "현진", matching
                    // that entry's member.
                    val memPart = nq.replace(k, "")
                    // An empty English name is skipped, so it cannot equal an empty remainder.
                    val member = i.members.find { m -> norm(m.ko) == memPart || (m.en.isNotEmpty() && norm(m.en) == memPart) }
                    if (member != null) return IdolHit(i, member, q.trim())
                }
            }
        }

        // 우선순위 3: 그룹 없이 단독 멤버 (한 명만 일치할 때만)
        val candidates = DB.flatMap { i ->
            i.members.filter { m -> norm(m.ko) == nq || (m.en.length >= 3 && norm(m.en) == nq) }
                .map { i to it }
        }
        // Zero or several matches both fall through to null, so a name shared by two entries is
        // never guessed.
        if (candidates.size == 1) {
            val (idol, member) = candidates.single()
            return IdolHit(idol, member, q.trim())
        }

        return null
    }

    /**
     * Never returns null; a miss keeps only the trimmed text, which about then uses as its group
     * key.
     */
    fun findOrRaw(q: String): IdolHit = find(q) ?: IdolHit(null, null, q.trim())

    /**
     * Returns every entry with a key of at least two characters, outside COMMON, occurring in the
     * normalized text.
     */
    fun mentioned(text: String): List<Idol> {
        val n = norm(text)
        return DB.filter { it ->
            teamKeys(it).any { k -> k.length >= 2 && k !in COMMON && n.contains(k) }
        }
    }

    fun about(text: String, hit: IdolHit): Boolean {
        val n = norm(text)
        // Without a matched entry the normalized raw query stands in as the only group key.
        val groupKeys = hit.idol?.let { teamKeys(it) } ?: listOf(norm(hit.raw))
        val memberKeys = hit.member?.let { m -> listOf(norm(m.ko), norm(m.en)).filter { it.length >= 2 } } ?: emptyList()

        // If filtering removes every key, the unfiltered list is used, but the next line still
        // needs two characters, so COMMON words can match here.
        val useKeys = groupKeys.filter { it.length >= 2 && it !in COMMON }.ifEmpty { groupKeys }
        if (useKeys.any { it.length >= 2 && n.contains(it) }) return true

        // Member names shorter than two characters were already dropped above.
        return memberKeys.any { it !in COMMON && n.contains(it) }
    }

    fun favoriteFrom(text: String): IdolHit? {
        // Negative wording anywhere in the text rules out a favourite before any pattern runs.
        if (Regex("싫어|별로|안 좋아|관심 없").containsMatchIn(text)) return null
        for (re in LIKE) {
            for (m in re.findAll(text)) {
                // Group 1 of each match is the candidate phrase.
                val phrase = m.groupValues[1].trim().trimEnd(*charArrayOf()).trim()
                find(phrase)?.let { return it }
                val words = phrase.split(Regex(""))
                for (i in words.indices) {
                    // Tries ever shorter suffixes: for words a, b, c it tries "a b c", "b c", then
                    // "c", returning the first hit.
                    find(words.drop(i).joinToString(" "))?.let { return it }
                }
            }
        }
        // Reached when no pattern match yields a hit.
        return null
    }
}
