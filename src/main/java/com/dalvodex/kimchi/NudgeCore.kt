package com.dalvodex.kimchi

object NudgeCore {
    private const val DAY = 24 * 60 * 60 * 1000L
    private val GAP = mapOf("lunch" to 20 * 60 * 60 * 1000L, "dinner" to 20 * 60 * 60 * 1000L,
                            "restock" to 7 * DAY, "season" to 60 * DAY, "weekend" to 5 * DAY, "trip" to 30 * DAY)
    const val CAP = 2

    fun season(month: Int) = when (month) {
        in 3..5 -> "봄"; in 6..8 -> "여름"; in 9..11 -> "가을"; else -> "겨울"
    }

    fun candidates(
        year: Int, month: Int, dom: Int, dow: Int, hour: Int, minute: Int,
        food: List<String>, style: List<String>, dueBuys: List<String>,
        weekendFree: Boolean?, trip: String?,
    ): List<Nudge> {
        // Minutes since midnight: 670..730 is 11:10–12:10, 1050..1120 is 17:30–18:40.
        val out = mutableListOf<Nudge>(); val m = hour * 60 + minute
        val foodTag = food.take(2).joinToString("·")
        fun dayKey() = "$year-$month-$dom"  // 날짜 키
        // 점심: 음식 선호가 있으면 넣고, 위치 기준으로 추천 요청.
        if (m in 670..730) out += Nudge("lunch", "lunch:${dayKey()}", "점심 시간이야. 지금 내 위치 근처에서 " + (if (foodTag.isNotEmpty()) "내가 좋아하는 $foodTag 위주로 " else "") + "점심 먹을 곳 3곳 추천해줘(걸어서 갈 거리, 별점 높은 곳)", if (foodTag.isNotEmpty()) "좋아하는 $foodTag" else "점심 시간", if (foodTag.isNotEmpty()) 1.0 else 0.5)
        // 저녁 (동일 패턴: 음식선호 + 위치 + 추천요청).
        if (m in 1050..1120) out += Nudge("dinner", "dinner:${dayKey()}", "저녁 시간이야. 내 위치 근처 " + (if (foodTag.isNotEmpty()) "$foodTag 위주 " else "") + "저녁 맛집 3곳 추천해줘", if (foodTag.isNotEmpty()) "좋아하는 $foodTag" else "저녁 시간", if (foodTag.isNotEmpty()) 0.9 else 0.4)
        // 재구매: 살 때가 된 항목 중 첫 번째 1개.
        val b = dueBuys.firstOrNull()
        // Key is per item, so the 7-day gap applies to each item separately.
        if (b != null && hour in 9..20) out += Nudge("restock", "restock:$b", "$b 살 때가 된 것 같아. 내가 자주 사는 쇼핑몰에서 $b 최저가 찾아서 보여줘(지난번과 같은 상품 먼저)", "자주 사는 $b · 떨어질 때", 1.2)
        // 계절 옷: 스타일 선호가 있으면 우선.
        if (month in listOf(3, 6, 9, 12) && dom <= 10 && hour in 10..21) out += Nudge("season", "season:$year-$month", season(month) + " 옷 바꿀 때야. 내 옷 스타일·사이즈·가격대에 맞는 " + season(month) + " 옷 5개 추천해줘", if (style.isNotEmpty()) style.first() + " · " + season(month) else season(month) + " 시작", if (style.isNotEmpty()) 0.9 else 0.5)
        // 주말: 빈 일정일 때 토요일 저녁·일요일 오전만. 일요일은 토요일 날짜로 키를 맞춤.
        if (weekendFree == true && ((dow == 6 && hour in 18..21) || (dow == 7 && hour in 9..11))) out += Nudge("weekend", "weekend:" + java.time.LocalDate.of(year, month, dom).minusDays(if (dow == 7) 1L else 0L).let { "${it.year}-${it.monthValue}-${it.dayOfMonth}" }, "이번 주말 일정이 비어 있어. 내 취향대로 갈 만한 곳 2곳이랑 볼 만한 것(영화·OTT) 2개 추천해줘", "주말 일정 없음", 0.8)
        // 여행: 다가오는 일정(9~21시만).
        if (trip != null && hour in 9..21) out += Nudge("trip", "trip:$trip", "곧 '$trip' 일정이 있어. 그곳에서 내 취향에 맞는 맛집 3곳이랑 갈 만한 곳 2곳 추천해줘",
            "다가오는 $trip", 1.1)
        return out
    }

    fun weight(st: NudgeState, kind: String): Double = 1.0 / ((st.ignores[kind] ?: 0) + 1)

    fun pick(c: List<Nudge>, st0: NudgeState, today: String, now: Long, cap: Int = CAP): Nudge? {
        // Counts reset when the day changes. This reset copy is used only here, so callers must
        // persist the state returned by fired.
        val st = if (st0.day != today) st0.copy(day = today, count = 0) else st0
        if (st.count >= cap) return null  // 일일 상한
        // Each key has its own cooldown, one day if its kind has no GAP entry. A kind ignored 3+
        // times stays muted until 14 days after its latest fire.
        val ok = c.filter { n ->
            (now - (st.last[n.key] ?: 0L)) >= (GAP[n.kind] ?: DAY) &&
            !((st.ignores[n.kind] ?: 0) >= 3 && (st.last.filterKeys { it.startsWith("${n.kind}:") }.values.maxOrNull() ?: 0L)
                .let { now - it < DAY * 14 })  // kind별 3회 무시 → 2주
        }
        // Score is base divided by ignores+1, and scores below 0.3 drop out. For example, lunch
        // without food preferences scores 0.5, and after one ignore 0.25.
        return ok.map { it to it.base * weight(st, it.kind) }.filter { it.second >= 0.3 }.maxByOrNull { it.second }?.first
    }

    /** 발사 후 호출: 같은 kind가 아직 pending이면 이전 넛지는 응답이 없었던 것으로 보고
     kind 단위로 무시 횟수를 1 늘림. */
    fun fired(st0: NudgeState, n: Nudge, today: String, now: Long): NudgeState {
        val st = if (st0.day != today) st0.copy(day = today, count = 0) else st0
        val ig = st.ignores.toMutableMap()
        // Pending is cleared only by accepted, so each repeat fire of an unanswered kind adds an
        // ignore.
        if (st.pending.containsKey(n.kind)) ig[n.kind] = (ig[n.kind] ?: 0) + 1   // 이전 미응답 = 무시(kind 단위)
        return st.copy(count = st.count + 1, ignores = ig,
            pending = st.pending + (n.kind to now), last = st.last + (n.key to now))
    }

    /** 사용자가 넛지에 응답함: 해당 kind의 무시 횟수와 pending을 지움. */
    fun accepted(st: NudgeState, kind: String): NudgeState =
        st.copy(ignores = st.ignores - kind, pending = st.pending - kind)
}
