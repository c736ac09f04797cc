package com.dalvodex.kimchi

import kotlin.collections.emptyList
import kotlin.collections.firstOrNull
import kotlin.collections.listOf
import kotlin.collections.setOf

object DoForms {

    /**
     * kind is compared as a plain string everywhere. opts is read only for choice and time slots.
     * optional changes both the preset and the tag added in compose.
     */
    data class Slot(
        val key: String,
        val kind: String,          // text | choice | date | time | count | place
        val opts: List<String> = emptyList(),
        val optional: Boolean = false,
        val hint: String = ""
    )

    /**
     * When used as the options of a choice slot, the first entry becomes that slot's preset.
     */
    private val CITY = listOf("서울", "경기", "인천", "부산", "대구", "대전", "광주")

    /**
     * The query word becomes the slot key, so different places produce different keys.
     */
    private fun pos(query: String) = Slot(
        key = query, kind = "place",
        hint = "$query 이름 (모르면 비워 두세요. 근처 후보를 먼저 보여 드려요)"
    )

    // 요청 키별 입력 칸
    private val templates: Map<String, List<Slot>> = mapOf(
        "k:영화" to listOf(pos("영화관")),
        "k:식사" to listOf(pos("식당")),
        "k:독서실·스터디카페" to listOf(pos("독서실")),
        "k:약국" to listOf(pos("약국")),
        "k:술집" to listOf(pos("술집")),
        "k:카페" to listOf(pos("카페")),
        "k:안경원·안과" to listOf(pos("안경원")),
        "k:옷 매장" to listOf(pos("옷 매장")),
        "k:피부과·의원" to listOf(pos("병원")),
        "k:헬스장" to listOf(pos("헬스장")),
        "k:미용실" to listOf(pos("미용실")),
        "k:치과" to listOf(pos("치과")),
        "k:공부" to listOf(pos("공부할 곳"), Slot("무슨 요일", "choice", listOf("평일", "주말"), optional = true)),
        "k:집 컨디션" to listOf(pos("아파트")),
        "k:산책" to listOf(pos("산책할 곳")),
        "k:맛집" to listOf(pos("가고 싶은 곳")),
        "k:주유소" to listOf(pos("주유소")),
        "k:없는 카페" to listOf(
            Slot("지역", "choice", CITY),
            Slot("이런", "text", hint = "보고 싶은 풍경·콘셉트"),
            Slot("잘하는 것", "text", optional = true, hint = "비우면 \"없음\"")
        ),
        "k:트레일러" to listOf(Slot("영화", "text")),
        "k:주차 자리" to listOf(pos("주차장")),
        "k:콘서트" to listOf(Slot("아티스트", "text")),
        "k:전시" to listOf(Slot("찾는 전시", "text", optional = true, hint = "빈칸이면 주말 전시 추천")),
        "k:덕질" to listOf(Slot("찾는 것", "text")),
        "k:환불·환급" to listOf(Slot("금액(만원)", "count")),
        "k:등본" to listOf(Slot("대상", "text", optional = true, hint = "예: 본인, 자녀")),
        "k:HWP" to listOf(Slot("문서", "text")),
        "k:자격증 접수" to listOf(Slot("자격증", "text")),
        "k:체중" to listOf(Slot("키(cm)", "count"), Slot("목표체중(kg)", "count"), Slot("데드라인", "text")),
        "k:칼로리" to listOf(Slot("몸무게(kg)", "count")),
        "k:두 사진 얼굴 같나" to listOf(Slot("사진", "text", hint = "두 장을 같이 골라 주세요")),
        "k:카드값" to listOf(Slot("비_중심_예측_원", "count"), Slot("이번 달 누적", "text")),
        "k:고용24" to listOf(Slot("케이스", "text")),
        "k:AtoZ" to listOf(Slot("문건", "text"), Slot("대상연령", "count", optional = true, hint = "만 몇 세")),
        "k:API" to listOf(Slot("서비스 이름", "text")),
        "k:은퇴 월" to listOf(Slot("은퇴 나이", "count")),
        "k:계좌로그" to listOf(Slot("사건", "text")),
        "k:다중MCP" to listOf(Slot("쓰는 MCP들", "text")),
        "k:커밋온" to listOf(Slot("알고 싶은 날", "text")),
        "k:MCP" to listOf(Slot("MCP 서버 이름", "text")),
        "k:플라이풀" to listOf(Slot("대상", "text")),
        "k:Radware" to listOf(Slot("보호 대상", "text")),
        "k:돈언어" to listOf(Slot("계좌(PDF)", "text")),
        "k:도커실행" to listOf(Slot("이미지", "text")),
        "k:마이리얼트립" to listOf(Slot("카테고리", "text")),
        "k:Datadog" to listOf(Slot("서비스", "text")),
        "k:포파" to listOf(Slot("무엇을", "text")),
        "k:버스" to listOf(Slot("총 인원", "count")),
        "k:자동화" to listOf(Slot("반복 작업", "text")),
        "k:사이드" to listOf(Slot("나의 기술", "text")),
        "k:Gemini" to listOf(Slot("설치 대상", "text")),
        "k:비밀번호 관리" to listOf(Slot("고려 맥락", "text")),
        "k:로그 끄기" to listOf(Slot("보호 대상", "text")),
        "k:명절" to listOf(Slot("원하는 지역", "text")),
        "k:감성" to listOf(Slot("지역", "text")),
        "k:손상" to listOf(Slot("위해 대상", "text")),
        "k:마인드맵" to listOf(Slot("자신", "text")),
        "k:수면" to listOf(Slot("생활 패턴", "text")),
        "k:무리" to listOf(Slot("machine_code", "text")),
        "k:입출력" to listOf(Slot("결과", "text")),
        "k:테라폼" to listOf(Slot("환경", "text")),
        "k:메가존" to listOf(Slot("나중에 떼려는 계정", "text")),
        "k:아이센터" to listOf(Slot("전체 구독비(만원)", "count")),
        "k:닥터나우" to listOf(Slot("환자", "text")),
        "k:국회" to listOf(Slot("대상 법안 이름", "text")),
        "k:아날로그" to listOf(Slot("이상한 증상", "text")),
        "k:IP" to listOf(Slot("hostname", "text")),
        "k:쿨 웨딩" to listOf(Slot("지향", "text")),
        "k:코워크" to listOf(Slot("속한 팀", "text")),
        "k:유적지" to listOf(Slot("옛 수도 중 하나", "text")),
        "k:솔라나" to listOf(Slot("코인", "text")),
        "k:DID" to listOf(Slot("DID", "text")),
        "k:자세" to listOf(Slot("몇 살", "text")),
        "k:젯브레인스" to listOf(Slot("빈도", "text")),
        "k:예적금" to listOf(Slot("금액(만원)", "count")),
        "k:한자" to listOf(Slot("한자 1자", "text")),
        "k:종교" to listOf(Slot("목적", "text")),
        "k:요즘 미국" to listOf(Slot("지명", "text")),
        "k:독서" to listOf(Slot("몇 살·좋아하는 장르", "text")),
        "k:USB-C" to listOf(Slot("출력", "text")),
        "k:어그로" to listOf(Slot("콘텐츠의 위해 대상", "text")),
        "k:건강" to listOf(Slot("성별", "choice", listOf("남자", "여자"), optional = true, hint = "이상한 조합 알러트용")),
        "k:время" to listOf(Slot("대상", "text")),
        "k:지인" to listOf(Slot("지인의 지역", "text")),
        "k:임플란트" to listOf(Slot("견적을 담은 스크린샷", "text")),
        "k:해석" to listOf(Slot("위해 대상", "text")),
        "k:주식 그래프" to listOf(Slot("종목", "text")),
        "k:확인" to listOf(Slot("소스의 위해 대상", "text")),
        "k:로고" to listOf(Slot("공식 로고가 필요한 곳", "text")),
        "k:조상" to listOf(Slot("전시", "text")),
        "k:와이파이" to listOf(Slot("공유기 제조사", "text")),
        "k:내돈" to listOf(Slot("정리할 결제수단", "text")),
        "k:겸업" to listOf(Slot("계정", "text")),
        "k:저금통" to listOf(Slot("보호 대상", "text")),
        "k:성인" to listOf(Slot("rating", "text")),
        "k:대륙" to listOf(Slot("도넛두", "text")),
        "k:뉴욕" to listOf(Slot("기차", "text")),
        "k:인지 습관" to listOf(Slot("고려 맥락", "text")),
        "k:응급" to listOf(Slot("이벤트", "text")),
        "k:가성비" to listOf(Slot("제품 분류", "text")),
        "k:술" to listOf(Slot("건강 질문", "text")),
        "k:잠금" to listOf(Slot("대상할 기기·앱", "text")),
        "k:시험" to listOf(Slot("시험 이름", "text")),
        "k:구멍" to listOf(Slot("소스의 위해 대상", "text")),
        "k:꿀잠" to listOf(Slot("생활 패턴", "text")),
        "k:MAC" to listOf(Slot("중국어 환경이면 어떻게 하나", "text")),
        "k:기후 그래프" to listOf(Slot("파일의 안전 지대", "text")),
        "k:화장실" to listOf(Slot("계기판의 위해 대상", "text")),
        "k:블루투스" to listOf(Slot("결과", "text")),
    )

    /**
     * These are the shared slots for "k:" keys that have no entry in templates.
     */
    private val fallbackSlots = listOf(Slot("무엇을", "text", hint = "지역·이름·조건처럼 찾을 것"))

    /**
     * This is an exact match on the whole key, so a key with a unit suffix such as "금액(만원)" does
     * not match "금액" in numeric.
     */
    fun calendar(key: String): Boolean = key in setOf("생일", "음력 생일", "생년월일")

    fun numeric(key: String): Boolean = key in setOf(
        "태어난 해", "연식", "번호", "송장 번호", "버스 번호", "금액", "최대 가격", "원하는 가격", "작년 소득"
    )

    fun suggest(ask: String, sl: Slot): List<String> {
        // This is a substring test on the whole request. Any ask containing "항공권" gets airports
        // instead of train stations for both 출발 and 도착.
        val flight = "항공권" in ask
        return when {
            // Only text slots get suggestions, so choice, count, place, date and time slots always
            // get an empty list.
            sl.kind != "text" -> emptyList()
            // Branches that test the ask text must come before the plain branch for the same key,
            // or they would never match. For example, 154 must precede 155, and 161 must precede
            // 163.
            sl.key == "무엇" && "그림" in ask -> listOf("강아지", "풍경", "생일 축하 카드", "프로필 캐릭터", "로고")
            sl.key == "무엇" -> listOf("밥", "커피", "술", "영화")
            sl.key == "출발" -> if (flight) listOf("인천", "김포", "부산(김해)", "제주")
            else listOf("서울", "용산", "수서", "부산", "동대구", "대전", "광주송정")
            sl.key == "도착" -> if (flight) listOf("제주", "도쿄", "오사카", "후쿠오카", "방콕", "다낭", "타이베이")
            else listOf("부산", "동대구", "대전", "광주송정", "강릉", "전주", "서울")
            sl.key == "날짜" -> listOf("이번 주말", "다음 주말", "다음 달 초", "다음 연휴")
            sl.key == "어디" && "예약 열리는" in ask ->
                listOf("경복궁 야간관람", "화담숲", "국립공원 야영장", "자연휴양림", "명절 기차표")
            sl.key == "어디" -> listOf("제주", "부산", "강릉", "경주", "도쿄", "오사카", "후쿠오카", "다낭")
            sl.key == "기간" && "사후적립" in ask -> listOf("올해", "최근 6개월", "최근 1년")
            sl.key == "기간" && "보너스" in ask -> listOf("다음 달", "3개월 안", "6개월 안", "내년")
            sl.key == "기간" -> listOf("당일치기", "1박 2일", "2박 3일", "3박 4일", "일주일")
            // Outside these housing phrases, "지역" falls through to the suggestions map.
            sl.key == "지역" && ("LH" in ask || "청약" in ask || "집 찾고" in ask) -> CITY
            sl.key == "물건" && "잃어버린" in ask -> listOf("지갑", "휴대폰", "이어폰", "가방", "우산", "카드")
            sl.key == "물건" && ("후기" in ask || "다시 주문" in ask) -> listOf("최근 주문에서 고르기")
            sl.key == "물건" && ("최저가" in ask || "가격" in ask) ->
                listOf("방금 첨부한 사진의 물건", "에어팟", "갤럭시 버즈", "다이슨 청소기", "닌텐도 스위치")
            sl.key == "금액" && "환율" in ask -> listOf("100", "500", "1,000")
            sl.key == "사이즈" && "운동화" in ask -> listOf("230", "240", "250", "260", "270", "280")
            sl.key == "주제" && "블로그" in ask -> listOf("맛집 후기", "카페 후기", "여행기", "제품 후기")
            else -> suggestions[sl.key] ?: emptyList()
        }
    }

    /** 빈칸 기본값. 기억하는 칸이면 지난 답을 그대로 쓴다 */
    fun preset(ask: String, sl: Slot, remembered: String = ""): String? {
        // A remembered answer overrides every other rule below, even for choice, place and
        // optional slots. A blank remembered value falls through to the per-kind defaults.
        if (sl.key in REMEMBER && remembered.isNotBlank()) return remembered
        // A choice slot defaults to its first option, or to null when opts is empty.
        if (sl.kind == "choice") return sl.opts.firstOrNull()
        // Place and optional slots get an empty string rather than null, which compose then shows
        // as placeholder text.
        if (sl.kind == "place" || sl.optional) return ""
        return when {
            // Only the key "박" gets "1박". Every other count slot, whatever its unit, gets "2명".
            sl.kind == "count" -> if (sl.key == "박") "1박" else "2명"
            // A time slot's own first option wins. Without one, only the key "시각" falls back to
            // "19:00".
            sl.kind == "time" -> sl.opts.firstOrNull() ?: if (sl.key == "시각") "19:00" else null
            sl.kind == "date" -> if (sl.key == "날짜") "내일" else null
            // This branch is reached only by slot kinds other than choice, place, count, time and
            // date. It presets a value only when suggest lists "지금 있는 곳" first, and returns null
            // otherwise.
            sl.key in setOf("지역", "사는 곳", "동네", "타는 곳", "지역·단지") ->
                if (suggest(ask, sl).firstOrNull() == "지금 있는 곳") "지금 있는 곳" else null
            else -> null
        }
    }

    /**
     * Any key starting with "k:" counts as known, even without a template. slots then returns
     * fallbackSlots for it.
     */
    fun has(key: String): Boolean = key in templates || key.startsWith("k:")
    /**
     * A key with no template and no "k:" prefix yields no slots.
     */
    fun slots(key: String): List<Slot> = templates[key] ?: if (key.startsWith("k:")) fallbackSlots else emptyList()

    /**
     * Place slots reach the else branch and show their hint. pos always sets one.
     */
    private fun placeholder(slot: Slot): String = when (slot.kind) {
        "count" -> "숫자"
        "choice" -> "선택"
        "date" -> "날짜·금액 기준"
        "time" -> "예: 7시, 내일 저녁, 오후 2시"
        else -> if (slot.hint.isNotEmpty()) slot.hint else "${slot.key} 입력"
    }

    fun compose(ask: String, values: List<Pair<Slot, String>>, memo: String = ""): String {
        val lines = values.joinToString("\n") { (s, v) ->
            val value = v.ifBlank { placeholder(s) }
            // Only optional slots left blank are tagged. A blank required slot shows its
            // placeholder with no tag. For example, a blank Slot("대상", optional = true, hint = "예:
            // 본인, 자녀") gives "- 대상: 예: 본인, 자녀 (빈칸)".
            val tag = if (s.optional && v.isBlank()) " (빈칸)" else ""
            "- ${s.key}: $value$tag"
        }
        // The memo line is added only when the memo has non-blank text.
        val note = if (memo.isNotBlank()) "\n- 메모: $memo" else ""
        // With an empty values list, the result is the ask followed by a single newline.
        return "$ask\n$lines$note"
    }

    /**
     * Lookups use the exact slot key. This map is consulted only when no ask-specific branch in
     * suggest matched.
     */
    private val suggestions: Map<String, List<String>> = mapOf(
        "예산" to listOf("1박 2일", "2박 3일", "당일치기", "3박 4일"),
        "인원" to listOf("2명", "3명", "4명", "5명", "6명"),
        "날짜" to listOf("이번 주말", "다음 주말", "5월 3일", "5월 24일"),
        "어디" to listOf("서울", "제주", "부산", "강릉", "전주"),
        "지역" to listOf("성수", "잠실", "홍대", "판교"),
        "예약" to listOf("경복궁 야간관람", "픽사 특별전"),
        "보낼 곳" to listOf("결론 한 줄", "상세 계획", "체크리스트"),
        "글자수" to listOf("반 페이지", "한 페이지"),
        "누구나" to listOf("자녀 학습", "다이어트"),
        "데드라인" to listOf("이번 달", "4개월 안", "6개월 안", "내년"),
        "코인" to listOf("BNB", "SOL", "ETH"),
        "빈도" to listOf("매일", "오늘만", "1주일"),
        "위해" to listOf("보호 대상", "결제수단", "동영상"),
        "장르" to listOf("고전 문학", "자기계발서", "경제서", "장편 소설"),
        "고려 맥락" to listOf("쉬운 곳", "가족 공유"),
        "언제" to listOf("올해", "제때 퇴사"),
        "팀" to listOf("평하제우코웨이굴휴", "압맥소쓰"),
        "대상" to listOf("아이", "자녀", "외국인"),
        "정리할 결제수단" to listOf("네이버페이", "구글페이", "심플페이"),
        "단지" to listOf("인천 스타필드 시티 자문동3차", "부산 장무창리우성아파트", "춘천 레이크팰리스 운교리금대A"),
        "건강 질문" to listOf("혈압약 처방", "노안 구입"),
        "machine_code" to listOf("Llgcjiq7"),
        "빠짐" to listOf("콘텐츠의 위해 대상", "기기의 위해 대상"),
        "사고” 결과의 사회 배치가 치료” 결과의 사회 배치보다 우선하는 것에 대한 전정에서 도입한 용어" to listOf(
            "실천 공동체에 의한 사용자 안내",
            "국어연구원 정서에 따른 주의 서명",
            "용법 등급 기준 표기 표시(고)",
            "방위 GPS 정보 부가 의무",
        ),
        "은행" to listOf("하나은행", "국민은행", "신한은행", "농협", "우리은행"),
        "공연" to listOf("임영웅", "아이유", "BTS", "블랙핑크"),
        "전시" to listOf("픽사 특별전", "화제숲", "국립공원 야영장", "자연휴양림", "명절 기차표"),
        "업종" to listOf("안경원", "피부과", "헬스장", "미용실", "치과"),
        "설비" to listOf("와이파이", "세탁기", "에어컨"),
    )

    // 지난번 답을 기억해 다시 채워 주는 칸
    val REMEMBER = setOf(
        "사는 곳", "사는 구", "나이", "태어난 해", "생년월일", "차종", "연식",
        "사이즈", "학교 이름", "지역", "동네", "출발", "종목", "가수", "팀", "관심 주제", "관심 분야",
        "쓰는 카드·항공사", "브랜드", "지원 직무", "아이 나이", "습관", "회사 위치", "정류장", "버스 번호"
    )

}
