package com.dalvodex.kimchi.tools.briefing

/**
 * 오늘 브리핑의 순수 로직 — 대기질 등급, 우산 판정, 데이터 파싱.
 */
internal object BriefParts {

    /** 한국 PM10 등급. 관측 없음(negative)은 "모름" */
    fun pm10Grade(v: Double): String = when {
        // Negative is checked first, so a missing reading never grades as 좋음. Bounds are
        // inclusive: 30 is 좋음, 30.1 is 보통.
        v < 0 -> "모름"
        v <= 30 -> "좋음"
        v <= 80 -> "보통"
        v <= 150 -> "나쁨"
        else -> "매우나쁨"
    }

    /** 한국 PM2.5 등급 */
    fun pm25Grade(v: Double): String = when {
        v < 0 -> "모름"
        v <= 15 -> "좋음"
        v <= 35 -> "보통"
        v <= 75 -> "나쁨"
        else -> "매우나쁨"
    }

    /**
     * 모름 is absent here, so its index is -1 and any known grade wins over it. On a tie the first
     * argument is returned.
     */
    private val ORDER = listOf("좋음", "보통", "나쁨", "매우나쁨")

    /** 둘 중 더 나쁜 등급 */
    fun worse(a: String, b: String): String =
        if (ORDER.indexOf(a) >= ORDER.indexOf(b)) a else b

    /** 등급별 마스크 멘트 */
    fun maskTip(grade: String): String = when (grade) {
        "나쁨" -> "마스크 챙기기"
        "매우나쁨" -> "마스크 꼭, 바깥 운동 쉬기"
        else -> ""
    }

    /**
     * 우산이 필요한가 — 오늘 강수 확률이 50% 이상이거나
     * 지금 날씨가 이미 비/눈 상태면 챙기는 쪽으로.
     */
    fun umbrella(rainProb: Int, nowWeather: String): Boolean =
        rainProb >= 50 || Regex("비|눈|소나기|뇌우|이슬비").containsMatchIn(nowWeather)

    /**
     * 날짜로 시작하는 첫 줄에서 오늘 강수 확률 % 뽑기.
     * 없거나 파싱 실패면 -1.
     */
    fun rainProbToday(weatherText: String): Int =
        weatherText.lines()
            .firstOrNull { it.contains(Regex("""^\d{4}-\d{2}-\d{2}:""")) }
            ?.let { Regex("""비 확률 (\d+)%""").find(it)?.groupValues?.get(1)?.toIntOrNull() }
            ?: -1

    /**
     * 날씨 텍스트의 첫 줄만, 없으면 빈 문자열.
     */
    fun nowWeather(weatherText: String): String =
        weatherText.lines().firstOrNull().orEmpty()
}
