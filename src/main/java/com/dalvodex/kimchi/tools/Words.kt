/*
 * Translates Korean display text, such as opening-hour labels, place types, streaming and genre
 * terms, transit phrases and holiday names, into English, Simplified Chinese, Traditional Chinese
 * or Japanese by regex substitution. Each translation is a four-item list whose positions match
 * LANGS, so a single index picks the target language in every table. t runs three passes in a
 * fixed order: numeric phrase patterns, then dictionary terms from longest to shortest, then bare
 * number units. head separately translates a whole "OO행" destination label. The language comes
 * from ToolText.app through Lang.code unless a code is passed, and Korean or any unlisted code
 * leaves the text unchanged.
 */
package com.dalvodex.kimchi.tools

import com.dalvodex.kimchi.Lang

/**
 * Every list in DICT, NUM1, NUM2 and BOUND_TO must hold exactly four items in LANGS order, because
 * they are read with m[i] for i from 0 to 3; a shorter list throws IndexOutOfBoundsException for
 * the later languages.
 */
object Words {
    // 번역 대상 언어 — 순서 고정 (각 항목의 번역도 이 순서로 작성)
    private val LANGS = listOf("en", "zh-CN", "zh-TW", "ja")

    // 단어/구 사전 — 긴 항목이 먼저 치환되도록 아래 lazy에서 길이순 정렬.
    // 각 값: [영어, 간체, 번체, 일본어]
    private val DICT: Map<String, List<String>> = linkedMapOf(
        // 영업시간 상태 라벨
        "금일영업마감" to listOf("Closed for today", "今日已打烊", "今日已打烊", "本日の営業終了"),
        "곧 영업 종료" to listOf("Closing soon", "即将打烊", "即將打烊", "まもなく閉店"),
        "24시간 영업" to listOf("Open 24 hours", "24小时营业", "24小時營業", "24時間営業"),
        "24시간 진료" to listOf("Open 24 hours", "24小时接诊", "24小時看診", "24時間診療"),
        "임시 휴업" to listOf("Temporarily closed", "暂停营业", "暫停營業", "臨時休業"),
        "영업 중" to listOf("Open now", "营业中", "營業中", "営業中"),
        "영업중" to listOf("Open now", "营业中", "營業中", "営業中"),
        "영업 전" to listOf("Not open yet", "尚未营业", "尚未營業", "営業前"),
        "영업전" to listOf("Not open yet", "尚未营业", "尚未營業", "営業前"),
        "영업 종료" to listOf("Closed", "已打烊", "已打烊", "営業終了"),
        "영업종료" to listOf("Closed", "已打烊", "已打烊", "営業終了"),
        "진료 중" to listOf("Open now", "接诊中", "看診中", "診療中"),
        "진료중" to listOf("Open now", "接诊中", "看診中", "診療中"),
        "진료 종료" to listOf("Closed", "已停诊", "已停診", "診療終了"),
        "진료종료" to listOf("Closed", "已停诊", "已停診", "診療終了"),
        "정기휴무" to listOf("Regular day off", "定期休息", "定期公休", "定休日"),
        "휴무일" to listOf("Day off", "休息日", "公休日", "定休日"),
        "휴무" to listOf("Day off", "休息", "公休", "休み"),
        "브레이크타임" to listOf("Break time", "休息时间", "休息時間", "休憩中"),
        "영업시간" to listOf("Hours", "营业时间", "營業時間", "営業時間"),
        // 장소 키워드
        "약국" to listOf("Pharmacy", "药店", "藥局", "薬局"),
        "병원" to listOf("Hospital", "医院", "醫院", "病院"),
        "의원" to listOf("Clinic", "诊所", "診所", "クリニック"),
        "치과" to listOf("Dentist", "牙科", "牙科", "歯科"),
        "소아과" to listOf("Pediatrics", "儿科", "小兒科", "小児科"),
        "내과" to listOf("Internal medicine", "内科", "內科", "内科"),
        "응급실" to listOf("ER", "急诊室", "急診室", "救急外来"),
        "음식점" to listOf("Restaurant", "餐厅", "餐廳", "レストラン"),
        "한식" to listOf("Korean food", "韩餐", "韓式料理", "韓国料理"),
        "중식" to listOf("Chinese food", "中餐", "中式料理", "中華料理"),
        "일식" to listOf("Japanese food", "日料", "日式料理", "和食"),
        "양식" to listOf("Western food", "西餐", "西餐", "洋食"),
        "분식" to listOf("Snack food", "小吃", "小吃", "粉食"),
        "카페" to listOf("Cafe", "咖啡店", "咖啡廳", "カフェ"),
        "편의점" to listOf("Convenience store", "便利店", "便利商店", "コンビニ"),
        "주유소" to listOf("Gas station", "加油站", "加油站", "ガソリンスタンド"),
        "마트" to listOf("Supermarket", "超市", "超市", "スーパー"),
        "은행" to listOf("Bank", "银行", "銀行", "銀行"),
        "주차장" to listOf("Parking", "停车场", "停車場", "駐車場"),
        "관광명소" to listOf("Attraction", "景点", "景點", "観光名所"),
        "숙박" to listOf("Lodging", "住宿", "住宿", "宿泊"),
        "베이커리" to listOf("Bakery", "面包店", "麵包店", "ベーカリー"),
        "술집" to listOf("Bar", "酒吧", "酒吧", "居酒屋"),
        "지하철역" to listOf("Subway station", "地铁站", "地鐵站", "地下鉄駅"),
        // 스트리밍/OTT
        "넷플릭스 오리지널" to listOf("Netflix Original", "Netflix 原创", "Netflix 原創", "Netflix オリジナル"),
        "넷플릭스" to same("Netflix"),
        "디즈니+" to same("Disney+"),
        "티빙" to same("TVING"),
        "쿠팡플레이" to same("Coupang Play"),
        "웨이브" to same("Wavve"),
        "왓챠" to same("Watcha"),
        "애플TV" to same("Apple TV"),
        "프라임 비디오" to same("Prime Video"),
        "라프텔" to same("Laftel"),
        "감독" to listOf("Director", "导演", "導演", "監督"),
        "연출" to listOf("Director", "导演", "導演", "演出"),
        "출연" to listOf("Cast", "主演", "主演", "出演"),
        "부가 채널" to listOf("Add-on", "附加频道", "附加頻道", "追加チャンネル"),
        "구독" to listOf("Subscription", "订阅", "訂閱", "見放題"),
        "무료" to listOf("Free", "免费", "免費", "無料"),
        "대여" to listOf("Rent", "租赁", "租借", "レンタル"),
        "구매" to listOf("Buy", "购买", "購買", "購入"),
        "평점" to listOf("Rating", "评分", "評分", "評価"),
        "시즌" to listOf("Season", "季", "季", "シーズン"),
        // 장르
        "액션" to listOf("Action", "动作", "動作", "アクション"),
        "모험" to listOf("Adventure", "冒险", "冒險", "アドベンチャー"),
        "애니" to listOf("Animation", "动画", "動畫", "アニメ"),
        "코미디" to listOf("Comedy", "喜剧", "喜劇", "コメディ"),
        "범죄" to listOf("Crime", "犯罪", "犯罪", "犯罪"),
        "다큐" to listOf("Documentary", "纪录片", "紀錄片", "ドキュメンタリー"),
        "드라마" to listOf("Drama", "剧情", "劇情", "ドラマ"),
        "가족" to listOf("Family", "家庭", "家庭", "ファミリー"),
        "판타지" to listOf("Fantasy", "奇幻", "奇幻", "ファンタジー"),
        "역사" to listOf("History", "历史", "歷史", "歴史"),
        "공포" to listOf("Horror", "恐怖", "恐怖", "ホラー"),
        "음악" to listOf("Music", "音乐", "音樂", "音楽"),
        "미스터리" to listOf("Mystery", "悬疑", "懸疑", "ミステリー"),
        "로맨스" to listOf("Romance", "爱情", "愛情", "ロマンス"),
        "스릴러" to listOf("Thriller", "惊悚", "驚悚", "スリラー"),
        "전쟁" to listOf("War", "战争", "戰爭", "戦争"),
        "서부" to listOf("Western", "西部", "西部", "西部劇"),
        "키즈" to listOf("Kids", "儿童", "兒童", "キッズ"),
        "예능" to listOf("Variety", "综艺", "綜藝", "バラエティ"),
        "토크" to listOf("Talk", "脱口秀", "談話", "トーク"),
        "리얼리티" to listOf("Reality", "真人秀", "實境", "リアリティ"),
        "뉴스" to listOf("News", "新闻", "新聞", "ニュース"),
        // 교통
        "빠른환승" to listOf("Fast transfer", "快速换乘", "快速轉乘", "乗換便利"),
        "빠른하차" to listOf("Fast exit", "快速出站", "快速出站", "降車便利"),
        "오른쪽" to listOf("right", "右侧", "右側", "右側"),
        "왼쪽" to listOf("left", "左侧", "左側", "左側"),
        "최적" to listOf("Best", "最佳", "最佳", "最適"),
        "최소 환승" to listOf("Fewest transfers", "换乘最少", "轉乘最少", "乗換最少"),
        "최소시간" to listOf("Fastest", "时间最短", "時間最短", "最速"),
        "최소도보" to listOf("Least walking", "步行最少", "步行最少", "徒歩最少"),
        "최소환승" to listOf("Fewest transfers", "换乘最少", "轉乘最少", "乗換最少"),
        "최소 시간" to listOf("Fastest", "时间最短", "時間最短", "最速"),
        "최소 도보" to listOf("Least walking", "步行最少", "步行最少", "徒歩最少"),
        "마을" to listOf("Local bus", "社区巴士", "社區巴士", "マウルバス"),
        "간선" to listOf("Trunk bus", "干线巴士", "幹線巴士", "幹線バス"),
        "지선" to listOf("Branch bus", "支线巴士", "支線巴士", "支線バス"),
        "광역" to listOf("Express bus", "广域巴士", "廣域巴士", "広域バス"),
        "지하철" to listOf("Subway", "地铁", "地鐵", "地下鉄"),
        "버스" to listOf("Bus", "巴士", "公車", "バス"),
        "도보" to listOf("Walk", "步行", "步行", "徒歩"),
        "곧 도착" to listOf("Arriving soon", "即将到站", "即將到站", "まもなく到着"),
        // 공휴일
        "대체공휴일" to listOf("Substitute holiday", "补休日", "補假", "振替休日"),
        "기독탄신일" to listOf("Christmas", "圣诞节", "聖誕節", "クリスマス"),
        "성탄절" to listOf("Christmas", "圣诞节", "聖誕節", "クリスマス"),
        "1월1일" to listOf("New Year's Day", "元旦", "元旦", "元日"),
        "신정" to listOf("New Year's Day", "元旦", "元旦", "元日"),
        "설날" to listOf("Seollal (Lunar New Year)", "春节", "農曆新年", "旧正月(ソルラル)"),
        "삼일절" to listOf("Independence Movement Day", "三一节", "三一節", "三一節"),
        "노동절" to listOf("Labor Day", "劳动节", "勞動節", "メーデー"),
        "근로자의 날" to listOf("Labor Day", "劳动节", "勞動節", "メーデー"),
        "어린이날" to listOf("Children's Day", "儿童节", "兒童節", "こどもの日"),
        "부처님오신날" to listOf("Buddha's Birthday", "佛诞日", "佛誕日", "釈迦誕生日"),
        "현충일" to listOf("Memorial Day", "显忠日", "顯忠日", "顕忠日"),
        "광복절" to listOf("Liberation Day", "光复节", "光復節", "光復節"),
        "추석" to listOf("Chuseok", "中秋节", "中秋節", "秋夕(チュソク)"),
        "개천절" to listOf("National Foundation Day", "开天节", "開天節", "開天節"),
        "한글날" to listOf("Hangeul Day", "韩文日", "韓文日", "ハングルの日"),
        "제헌절" to listOf("Constitution Day", "制宪节", "制憲節", "制憲節"),
        "전국동시지방선거" to listOf("Local elections", "全国地方选举", "全國地方選舉", "全国同時地方選挙"),
        "선거일" to listOf("Election Day", "选举日", "選舉日", "選挙日"),
    )

    // 숫자 패턴 — [정규식, [영,간,번,일]]. $1,$2 = 캡처.
    private val NUM1: List<Pair<Regex, List<String>>> = listOf(
        Regex("""(\d+)분 뒤 도착""") to listOf("arrives in $1 min", "$1分钟后到站", "$1分鐘後到站", "$1分後に到着"),
        Regex("""(\d+)분 뒤 출발""") to listOf("departs in $1 min", "$1分钟后出发", "$1分鐘後出發", "$1分後に出発"),
        Regex("""(\d+)정류장 전""") to listOf("$1 stops away", "还有$1站", "還有$1站", "$1停留所前"),
        Regex("""(\d+)시간 (\d+)분""") to listOf("$1h $2m", "$1小时$2分钟", "$1小時$2分鐘", "$1時間$2分"),
        Regex("""(\d+)호선""") to listOf("Line $1", "$1号线", "$1號線", "$1号線"),
        Regex("""([0-9][0-9,]*)원""") to listOf("₩$1", "$1韩元", "$1韓元", "$1ウォン"),
        Regex("""(\S+) 방면""") to listOf("toward $1", "往$1方向", "往$1方向", "$1方面"),
    )
    /**
     * Runs after the dictionary pass, so phrases that contain numbers, such as "24시간 영업", are
     * translated as whole phrases first. The negative lookahead leaves a unit alone when a Hangul
     * syllable follows it. For example, "30분간" stays as it is, while "14분" becomes "14 min" in
     * English or "14分钟" in Simplified Chinese.
     */
    private val NUM2: List<Pair<Regex, List<String>>> = listOf(
        Regex("""(\d+)시간(?![가-힣])""") to listOf("$1h", "$1小时", "$1小時", "$1時間"),
        Regex("""(\d+)분(?![가-힣])""") to listOf("$1 min", "$1分钟", "$1分鐘", "$1分"),
        Regex("""(\d+)곳""") to listOf("$1 places", "$1处", "$1處", "$1か所"),
    )

    // 종착 패턴 "OO행" → "to OO"
    private val BOUND = Regex("""^([가-힣A-Za-z0-9]+)행$""")
    /**
     * Indexed by the same language index as LANGS. Here $1 is the captured destination name, which
     * is kept untranslated.
     */
    private val BOUND_TO = listOf("to $1", "开往$1", "開往$1", "$1行き")

    /**
     * Covers only precomposed syllables from 가 to 힣, not standalone jamo. Text with no syllable in
     * this range skips every substitution pass.
     */
    private val HANGUL = Regex("[가-힣]")

    // 단어 매칭용 lazy 정규식 (사전 길이 내림차순 → 긴 항목 우선). 앞뒤가 한글이 아닐 때만 매칭.
    private val terms: List<Pair<Regex, List<String>>> by lazy {
        // Built once, on first use. sortedByDescending is stable, so keys of equal length keep
        // their DICT order. Longer keys go first so that "넷플릭스 오리지널" is replaced before "넷플릭스"
        // could split it.
        DICT.entries
            .sortedByDescending { it.key.length }
            .map {
                // Keys such as "디즈니+" contain regex metacharacters, so each key is escaped to
                // match literally.
                val e = Regex.escape(it.key)
                // A key matches only when neither neighbour is a Hangul syllable, which keeps it
                // from hitting part of a longer word. For example, "치과" inside "치과의원" is not
                // replaced because "의" follows it, so that whole word stays in Korean.
                Regex("""(?<![가-힣])$e(?![가-힣])""") to it.value
            }
    }

    /**
     * Gives the same text for all four languages, for brand names that are written identically in
     * each.
     */
    private fun same(s: String) = listOf(s, s, s, s)

    // 현재 언어 인덱스 (LANGS 순서). 목록에 없으면(한국어 등) -1.
    private fun idx(): Int {
        // When ToolText.app is null, the code falls back to "ko", which is not in LANGS, so
        // translation is turned off.
        val code = ToolText.app?.let { Lang.code(it) } ?: "ko"
        // Returns -1 for any code not in LANGS, and callers treat that as "return the input
        // unchanged".
        return LANGS.indexOf(code)
    }

    // 현재 언어(Lang.code(app))로 번역. 한국어면 원문 그대로.
    fun t(s: String): String = t(s, idx())

    // 지정 언어 코드로 번역
    fun t(s: String, code: String): String = t(s, LANGS.indexOf(code))

    /**
     * i is a position in LANGS, or negative for no translation.
     */
    private fun t(s: String, i: Int): String {
        // Empty input, or a negative index from an unknown language code, returns the original
        // string.
        if (i < 0 || s.isEmpty()) return s
        // 한글 미포함(이미 영문 등)이면 치환 생략
        if (!HANGUL.containsMatchIn(s)) return s
        // r passes through each stage in order, and every stage works on the output of the one
        // before it.
        var r = s
        // 0) 숫자 패턴 — 캡처한 숫자/이름은 보존하며 단위만 번역
        for ((re, m) in NUM1) r = re.replace(r, m[i])
        // 1) 사전 단어/구 치환 (긴 항목 우선)
        for ((re, m) in terms) {
            // Once no Hangul is left, the remaining terms are skipped. The dictionary value is
            // escaped so that it is inserted literally, unlike the NUM replacement strings, which
            // rely on $1 and $2 group references. For example, "강남 방면" first becomes "toward 강남"
            // in NUM1, and 강남 only changes here if it is a dictionary key.
            if (HANGUL.containsMatchIn(r)) r = re.replace(r, Regex.escapeReplacement(m[i]))
        }
        // 2) 숫자 단위 번역 (예: "14분" → "14分钟")
        for ((re, m) in NUM2) r = re.replace(r, m[i])
        // Hangul that no pattern or key matched stays in the result, so the output can mix the
        // target language with Korean.
        return r
    }

    // 앞뒤 공백을 제거한 "OO행" 을 현재 언어로 번역
    fun head(s: String): String {
        // Reads the current language each time, so a change in the app language takes effect on
        // the next call.
        val i = idx()
        // BOUND is anchored to the whole trimmed string, so " 잠실행 " becomes "to 잠실" in English or
        // "잠실行き" in Japanese, while "잠실행 버스" is left as it is. When there is no match the result
        // is the trimmed string, but when the language is unlisted the untrimmed input is
        // returned.
        return if (i >= 0) BOUND.replace(s.trim(), BOUND_TO[i]) else s
    }
}
