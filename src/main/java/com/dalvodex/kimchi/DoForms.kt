/*
 * Holds the slot templates for '해줘' requests, plus the helpers that turn them into questions,
 * candidate answers, starting values and a finished request text. A caller looks up a request
 * sentence in templates through slotsFor, which returns AskQuestion, or through slots, which
 * returns raw Slot and gives a generic fallback for any "k:" key. For each slot the caller can
 * then use suggest for candidate answers and preset for a starting value; preset itself calls
 * suggest for place-like keys. compose joins the sentence and the answered slots into one
 * multi-line string. All state is read-only maps and sets built once when the object initializes.
 * Template, filter and key-set lookups match whole strings exactly, while suggest also tests
 * substrings of the request sentence.
 */
package com.dalvodex.kimchi

/**
 * '해줘' 카테고리 — 요청 문장마다 채워야 할 빈칸(Slot) 틀을 모아 둔 곳.
 *
 *  - [slotsFor] : 요청 문장 → 채워야 할 빈칸 목록.
 *  - [hasFilters]: 장소 검색기 틀로 이어지는 필터형 요청인가.
 */
object DoForms {

    // 기본성 빈칸 — 여러 '해줘'가 공유한다(같은 질문을 매번 새로 만들지 않음).
    private val DATE = Slot("날짜", "date")
    /**
     * Shared with DATE and PEOPLE across many templates. This slot has no opts, so preset gives it
     * "19:00": its kind is time, opts.firstOrNull() is null, and its key is exactly 시각. A time
     * slot that carries opts, such as the 시각 in the wake-up-call template, gets its first option
     * "06:00" instead.
     */
    private val TIME = Slot("시각", "time")
    /**
     * preset returns "2명" for this slot because its kind is count and its key is not 박. suggest
     * returns an empty list for it, because suggest checks the kind before it looks anything up in
     * the suggestions map.
     */
    private val PEOPLE = Slot("인원", "count")

    /**
     * Suggestion list for the 지역 key, reached through S. The first entry matters. preset gives a
     * location-type slot the default "지금 있는 곳" only when suggest's first candidate is exactly that
     * string, so reordering this list changes defaults. Trace for 골프 티타임's 지역 text slot: suggest
     * has no matching branch for it and falls to suggestions, where S's AREA has replaced the
     * other 지역 list. preset then returns "지금 있는 곳".
     */
    private val AREA = listOf("지금 있는 곳", "집 근처", "서울", "경기", "인천", "부산", "제주")
    /**
     * Used in three places. It follows "지금 있는 곳" in S's 사는 곳 list. It is the whole answer list
     * suggest gives 지역 slots in LH, 청약 and 집 찾고 requests. It is also the choice opts of the k:없는
     * 카페 지역 slot, where preset picks its first entry, "서울". Because it starts with 서울 rather than
     * 지금 있는 곳, a 지역 slot in an LH request gets a null preset.
     */
    private val CITY = listOf("서울", "경기", "인천", "부산", "대구", "대전", "광주")
    /**
     * One list shared by the 누구 and 받는 사람 keys in S, so editing it changes the suggestions for
     * both keys.
     */
    private val PEOPLE_FALLBACK = listOf("엄마", "아빠", "배우자", "친구", "직장 동료")
    /**
     * Suggestions for 물건 apply only when all of suggest's request-specific 물건 branches miss: 잃어버린,
     * then 후기 or 다시 주문, then 최저가 or 가격. For example, the 물건 slot of "이 물건 가격 내려가면 알려 줘" contains
     * 가격, so it gets the branch list rather than this one.
     */
    private val GOODS = listOf("생수", "휴지", "세제", "물티슈", "커피", "라면")
    /**
     * Default suggestion lists keyed by exact slot key. This map is not read directly; it is
     * appended to suggestions, which suggest consults only in its final else branch and only for
     * text slots. Because S is added last, its entries replace same-keyed ones there: 지역 resolves
     * to AREA, and 팀 and 예산 resolve to the lists below rather than the ones in suggestions. A key
     * here yields nothing for a slot of any kind other than text, since suggest rejects those
     * kinds first.
     */
    private val S = mapOf(
        "할 일" to listOf("은행 가기", "약 먹기", "장보기", "병원 예약", "공과금 내기")
        , "누구" to PEOPLE_FALLBACK
        , "받는 사람" to PEOPLE_FALLBACK
        , "회사" to listOf("SKT", "KT", "LG U+", "쿠팡", "카드사", "은행", "삼성전자 서비스", "LG전자 서비스")
        , "용건" to listOf("요금 문의", "해지·환불", "배송 문의", "고장·AS 접수", "상담원 연결")
        , "물어볼 것" to listOf("식사는 하셨는지", "건강은 어떠신지", "필요한 것 없는지")
        , "내용" to listOf("약속 확인", "감사 인사", "안부 인사", "모임 안내", "늦는다고 알림")
        , "할 말" to listOf("고맙다고", "덕분에 잘 됐다고", "선물 잘 받았다고", "도와줘서 고맙다고")
        , "숙소" to listOf("예약 메일에서 찾기")
        , "요청" to listOf("늦은 체크인", "이른 체크인", "짐 보관", "조용한 방", "아기 침대", "주차")
        , "빌릴 곳" to listOf("제주공항", "김포공항", "서울역", "부산역", "집 근처")
        , "반납" to listOf("당일 저녁", "다음 날 같은 시각", "2일 뒤", "3일 뒤")
        , "지역" to AREA
        , "사는 곳" to listOf("지금 있는 곳") + CITY
        , "사는 구" to listOf("지금 있는 곳")
        , "동네" to listOf("지금 있는 곳", "집 근처")
        , "타는 곳" to listOf("지금 있는 곳", "집 근처", "회사 근처")
        , "지역·단지" to listOf("지금 있는 곳", "집 근처")
        , "증상" to listOf("열·기침", "배탈", "두통", "다쳤어요", "피부")
        , "물건" to GOODS
        , "최대 가격" to listOf("1만 원", "3만 원", "5만 원", "10만 원", "20만 원")
        , "원하는 가격" to listOf("지금보다 5% 싸지면", "지금보다 10% 싸지면", "지금보다 20% 싸지면")
        , "메뉴" to listOf("치킨", "피자", "짜장면", "떡볶이", "족발", "햄버거", "초밥")
        , "종목" to listOf("삼성전자", "SK하이닉스", "현대차", "테슬라", "엔비디아", "애플")
        , "받을 때 할 말" to listOf("회의 중이라 나중에 연락드린다고", "운전 중이라고", "용건만 받아 두기")
        , "번호" to listOf("가장 최근 걸려 온 번호")
        , "어떤 메일" to listOf("가장 최근 받은 메일", "안 읽은 메일 중 첫 번째")
        , "사이즈" to listOf("230", "240", "250", "260", "270", "280", "S", "M", "L", "XL")
        , "관심 주제" to listOf("AI", "경제", "부동산", "주식", "야구", "축구", "연예")
        , "습관" to listOf("걷기 30분", "달리기", "스쿼트 50개", "스트레칭", "물 2리터", "헬스")
        , "목표" to listOf("5kg 감량", "매일 운동", "영어 공부", "한 달에 책 2권", "저축")
        , "브랜드" to listOf("나이키", "아디다스", "뉴발란스", "아식스", "호카")
        , "송장 번호" to listOf("문자에서 찾기")
        , "한마디 느낌" to listOf("만족해요", "가격 대비 좋아요", "배송이 빨라요", "기대보다 별로예요", "다시 살 거예요")
        , "나이" to listOf("20대", "30대", "40대", "50대", "60대 이상")
        , "아이 나이" to listOf("3살 이하", "4~5살", "6~7살", "초등 저학년", "초등 고학년")
        , "작년 소득" to listOf("1,000만 원 이하", "2,000만 원 이하", "3,000만 원 이하", "4,000만 원 이하")
        , "금액" to listOf("3만 원", "5만 원", "10만 원", "20만 원")
        , "나라" to listOf("일본", "베트남", "태국", "미국", "대만", "필리핀", "중국")
        , "누가 읽나요" to listOf("팀장님", "고객", "교수님", "나만 볼 거예요")
        , "영상 주소" to listOf("복사해 둔 주소 쓰기")
        , "기사 주소" to listOf("복사해 둔 주소 쓰기")

        , "지원 직무" to listOf("개발자", "마케팅", "영업", "디자이너", "사무직", "간호사")
        , "가수" to listOf("BTS", "아이유", "임영웅", "세븐틴", "에스파", "뉴진스")
        , "팀" to listOf("LG 트윈스", "KIA 타이거즈", "한화 이글스", "두산 베어스", "토트넘", "축구 국가대표")
        , "관심 분야" to listOf("화장품", "맛집", "육아용품", "생활용품", "반려동물")

        , "쓰는 카드·항공사" to listOf("신한카드", "삼성카드", "현대카드", "KB국민카드", "대한항공", "아시아나")
        , "노선" to listOf("인천-도쿄", "인천-오사카", "인천-방콕", "인천-뉴욕", "인천-LA", "인천-파리")
        , "어디로" to listOf("회사", "집", "서울역", "인천공항", "김포공항")
        , "항공사" to listOf("대한항공", "아시아나", "제주항공", "진에어", "티웨이")
        , "편명" to listOf("예약 메일·문자에서 찾기")
        , "야영장" to listOf("설악산", "지리산", "덕유산", "치악산", "태안해안")
        , "스키장" to listOf("비발디파크", "하이원", "용평", "휘닉스파크", "곤지암")
        , "차종" to listOf("아반떼", "쏘나타", "그랜저", "K5", "쏘렌토", "싼타페", "모닝", "테슬라 모델 Y")
        , "연식" to listOf("2025", "2024", "2023", "2022", "2021", "2020", "2019")
        , "예산" to listOf("보증금 1억", "보증금 2억", "보증금 3억", "보증금 5억", "월세 50만 원")
        , "버릴 것" to listOf("소파", "침대 매트리스", "냉장고", "장롱", "책상", "의자")
        , "잃은 곳" to listOf("지하철", "버스", "택시", "식당·카페", "길에서")
    )

    // 가게·병원처럼 장소를 고르는 빈칸.
    private fun place(what: String) = Slot(what, "place", hint = "$what 이름 (모르면 비워 두세요. 근처 후보를 먼저 보여 드려요)")

    /**
     * Builds the same kind of place slot as place does, using named arguments. suggest never gives
     * a place slot candidates, since suggest needs kind text. preset returns an empty string for a
     * place slot. In compose, a blank answer shows this hint as its placeholder. Every place slot
     * among the "k:" templates below is built with this helper.
     */
    private fun pos(query: String) = Slot(
        key = query, kind = "place",
        hint = "$query 이름 (모르면 비워 두세요. 근처 후보를 먼저 보여 드려요)"
    )

    /**
     * This must stay below DATE, TIME, PEOPLE and CITY. Object properties are set up in the order they
     * are written, so if this map moved above them, those entries would still be null when the map
     * is built. In mapOf a repeated key keeps only its last pair, so each request sentence must
     * appear once. Lookup is by exact string, with no trimming or spacing changes, so a key
     * differing by one space gets no slots. The order of each list is the order of the questions,
     * because slotsFor maps it in place.
     */
    private val templates: Map<String, List<Slot>> = mapOf(

        "근처 최저가 주유소 찾아 줘" to listOf(
            Slot("기름", "choice", opts = listOf("휘발유", "경유", "고급휘발유", "LPG"), hint = ""),
        ),
        "근처 전기차 충전소 빈자리 찾아 줘" to listOf(
            Slot("충전", "choice", opts = listOf("급속", "완속", "상관없음"), hint = ""),
        ),
        "지금 갈 수 있는 응급실 찾아 줘" to listOf(
            Slot("누가", "choice", opts = listOf("어른", "아이(소아)"), hint = ""),
        ),
        "고속도로 지금 막히는지 알려 줘" to listOf(
            Slot("목적지", "text", hint = "예: 가려는 도시나 휴게소·IC"),
        ),
        "명절 기차표 예매 열리는 날 챙겨 줘" to listOf(
            Slot("명절", "choice", opts = listOf("설", "추석"), hint = ""),
            Slot("노선", "choice", opts = listOf("경부선", "호남선", "전라선", "강릉선", "상관없음"), hint = ""),
        ),
        "축의금 얼마 내야 할지 알려 줘" to listOf(
            Slot("경조사", "choice", opts = listOf("결혼식", "장례식", "돌잔치", "개업"), hint = ""),
            Slot("사이", "choice", opts = listOf("직장 동료", "친한 친구", "친척", "지인"), hint = ""),
            Slot("참석", "choice", opts = listOf("직접 가요", "못 가요"), hint = ""),
        ),
        "연말정산 미리 챙겨 줘" to listOf(
            Slot("해당하는 것", "choice", opts = listOf("월세 살아요", "부양가족 있어요", "기부했어요", "해당 없음"), hint = ""),
        ),
        "숨은 내 돈 찾아 줘" to listOf(
            Slot("먼저 볼 것", "choice", opts = listOf("전부 차례로", "휴면예금·계좌", "보험금", "통신비 환급", "건강보험 환급금", "세금 환급금"), hint = ""),
        ),
        "내 과태료 범칙금 확인해 줘" to listOf(
            Slot("무엇", "choice", opts = listOf("교통 과태료·범칙금", "하이패스 미납", "주정차 위반"), hint = ""),
        ),

        "자동차 검사랑 보험 만기 챙겨 줘" to listOf(
            Slot("검사 만료일", "text", hint = "예: 2027년 3월 10일 (모르면 비워 두세요)", optional = true),
            Slot("보험 만기일", "text", hint = "모르면 비워 두세요", optional = true),
        ),
        "운전면허 갱신이랑 여권 만료 챙겨 줘" to listOf(
            Slot("무엇", "choice", opts = listOf("운전면허", "여권", "둘 다"), hint = ""),
            Slot("만료일", "text", hint = "모르면 비워 두세요", optional = true),
        ),
        "주민등록등본 발급 도와줘" to listOf(
            Slot("서류", "choice", opts = listOf("주민등록등본", "주민등록초본", "가족관계증명서", "건강보험 자격득실확인서", "소득금액증명", "납세증명서"), hint = ""),
            Slot("받는 방법", "choice", opts = listOf("온라인 발급(PDF)", "프린터 출력"), hint = ""),
        ),
        "이사 전입신고 확정일자 챙겨 줘" to listOf(
            Slot("이사 날짜", "date", hint = ""),
            Slot("집", "choice", opts = listOf("전세", "월세", "자가"), hint = ""),
        ),
        "맞춤법 검사해 줘" to listOf(
            Slot("글", "text", hint = "검사할 글을 붙여 넣으세요"),
        ),
        "이 약 같이 먹어도 되는지 봐 줘" to listOf(
            Slot("약 이름", "text", hint = "약 이름을 쉼표로 (약 봉투 사진을 붙여도 돼요)"),
        ),
        "통신비 줄일 방법 찾아 줘" to listOf(
            Slot("통신사", "choice", opts = listOf("SKT", "KT", "LG U+", "알뜰폰"), hint = ""),
            Slot("한 달 요금", "choice", opts = listOf("3만 원 이하", "3~5만 원", "5~8만 원", "8만 원 이상"), hint = ""),
            Slot("데이터", "choice", opts = listOf("많이 써요", "보통", "거의 안 써요"), hint = ""),
        ),
        "K패스랑 기후동행카드 뭐가 이득인지 계산해 줘" to listOf(
            Slot("한 달 이용", "choice", opts = listOf("15회 미만", "15~30회", "30~50회", "50회 이상"), hint = ""),
            Slot("주로 타는 곳", "choice", opts = listOf("서울 안", "서울↔경기·인천", "그 밖 지역"), hint = ""),
            Slot("나이", "choice", opts = listOf("만 19~34세", "만 35~64세", "만 65세 이상"), hint = ""),
        ),
        "실손보험 청구 도와줘" to listOf(
            Slot("보험사", "text", hint = ""),
            Slot("진료", "choice", opts = listOf("통원", "입원", "약값"), hint = ""),
        ),
        "우리 아이 예방접종 챙겨 줘" to listOf(
            Slot("아이 생년월일", "text", hint = "예: 2025-03-05"),
        ),
        "예비군 민방위 훈련 일정 챙겨 줘" to listOf(
            Slot("무엇", "choice", opts = listOf("예비군", "민방위"), hint = ""),
        ),
        "설 추석 명절 준비 챙겨 줘" to listOf(
            Slot("명절", "choice", opts = listOf("설", "추석"), hint = ""),
            Slot("챙길 것", "choice", opts = listOf("전부", "선물", "용돈·세뱃돈", "차례상 장보기", "귀성길"), hint = ""),
        ),
        "떼인 돈 받는 방법 도와줘" to listOf(
            Slot("금액", "choice", opts = listOf("100만 원 이하", "100만~3천만 원", "3천만 원 초과"), hint = ""),
            Slot("증거", "choice", opts = listOf("계약서·차용증 있음", "이체 내역만 있음", "문자·카톡만 있음"), hint = ""),
        ),

        "이 사업자 믿을 만한지 확인해 줘" to listOf(
            Slot("사업자번호", "text", hint = "10자리 (모르면 상호를 적어 주세요)"),
        ),
        "근처 주차장 찾아 줘" to listOf(
            Slot("어디 근처", "text", hint = "비우면 지금 있는 곳", optional = true),
        ),
        "아침에 전화로 깨워 줘" to listOf(Slot("시각", "time", hint = "", opts = listOf("06:00", "06:30", "07:00", "07:30", "08:00")), Slot("언제", "choice", hint = "", opts = listOf("내일 한 번", "평일마다", "매일"))),
        "정한 시간에 할 일 알려 줘" to listOf(Slot("할 일", "text", hint = "예: 은행 가기"), DATE, TIME),
        "할 일 추가해 줘" to listOf(Slot("할 일", "text", hint = ""), Slot("기한", "date", hint = "", optional = true)),
        "가족 생일 챙겨 줘" to listOf(Slot("누구", "text", hint = ""), Slot("생일", "text", hint = "예: 3월 5일 (음력이면 '음력' 붙이기)")),

        "가게에 대신 전화해서 물어봐 줘" to listOf(Slot("가게 종류", "choice", opts = listOf("식당", "카페", "미용실", "네일·속눈썹", "세탁소", "꽃집", "정비소"), hint = ""), place("가게"), Slot("물어볼 것", "choice", opts = listOf("영업시간", "예약 가능한지", "재고 있는지", "가격"))),
        "고객센터에 대신 전화해 줘" to listOf(Slot("회사", "text", hint = ""), Slot("용건", "text", hint = "")),
        "부모님께 안부 전화 걸어 줘" to listOf(Slot("누구", "choice", opts = listOf("엄마", "아빠"), hint = ""), Slot("물어볼 것", "text", hint = "", optional = true)),
        "놓친 전화 다시 걸어서 용건 물어봐 줘" to listOf(Slot("누구(번호)", "text", hint = "비우면 가장 최근 놓친 전화", optional = true)),
        "병원에 문자로 물어봐 줘" to listOf(place("병원"), Slot("용건", "choice", opts = listOf("진료 예약", "진료 가능한 시간", "검사·서류 문의", "비용 문의")), Slot("날짜", "date", hint = "", optional = true), Slot("시각", "time", hint = "", optional = true)),
        "가게에 문자로 물어봐 줘" to listOf(Slot("가게 종류", "choice", opts = listOf("식당", "카페", "미용실", "네일·속눈썹", "세탁소", "꽃집", "정비소"), hint = ""), place("가게"), Slot("물어볼 것", "choice", opts = listOf("예약 가능한지", "영업시간", "재고 있는지", "가격"))),
        "여러 사람에게 단체 문자 보내 줘" to listOf(Slot("받는 사람", "text", hint = "이름 여러 명, 쉼표로"), Slot("내용", "text", hint = "")),
        "나중에 보낼 문자 예약해 줘" to listOf(Slot("받는 사람", "text", hint = ""), Slot("내용", "text", hint = ""), DATE, TIME),
        "고맙다는 말 대신 전해 줘" to listOf(Slot("누구", "text", hint = ""), Slot("할 말", "text", hint = ""), Slot("방법", "choice", opts = listOf("문자", "전화"))),
        "친구랑 약속 잡아 줘" to listOf(Slot("누구", "text", hint = ""), Slot("언제쯤", "choice", opts = listOf("이번 주", "이번 주말", "다음 주")), Slot("무엇", "text", hint = "", optional = true)),
        "예약한 숙소에 요청 사항 전해 줘" to listOf(Slot("숙소", "text", hint = ""), Slot("요청", "text", hint = "")),

        "식당 예약해 줘" to listOf(place("식당"), DATE, TIME, PEOPLE),
        "미용실 예약해 줘" to listOf(place("미용실"), DATE, TIME, Slot("시술", "choice", opts = listOf("커트", "펌", "염색"))),
        "영화 좋은 자리로 예매해 줘" to listOf(Slot("영화", "text", hint = "비우면 지금 상영작에서 고르기", optional = true), DATE, PEOPLE),
        "영화 시간표 찾아 줘" to listOf(Slot("영화", "text", hint = "", optional = true), DATE),
        "렌터카 원하는 시간에 예약 도와줘" to listOf(Slot("빌릴 곳", "text", hint = ""), DATE, TIME, Slot("반납", "text", hint = "예: 다음 날 18:00")),
        "골프 티타임 찾아 줘" to listOf(Slot("지역", "text", hint = ""), DATE, PEOPLE),
        "기차표 찾아 줘" to listOf(Slot("출발", "text", hint = ""), Slot("도착", "text", hint = ""), DATE, Slot("시간대", "choice", hint = "", opts = listOf("오전", "오후", "저녁", "상관없음")), PEOPLE),
        "고속버스 시간표 찾아 줘" to listOf(Slot("출발", "text", hint = ""), Slot("도착", "text", hint = ""), DATE),
        "항공권 최저가 찾아 줘" to listOf(Slot("출발", "text", hint = "예: 인천", opts = emptyList()), Slot("도착", "text", hint = ""), Slot("날짜", "text", hint = "가는 날 ~ 오는 날", opts = emptyList()), PEOPLE),
        "숙소 찾아 줘" to listOf(Slot("지역", "text", hint = ""), Slot("체크인", "date", hint = "", opts = emptyList()), Slot("박", "count", hint = "", opts = emptyList()), PEOPLE),
        "여행 일정 짜 줘" to listOf(Slot("어디", "text", hint = "", opts = emptyList()), Slot("기간", "text", hint = "예: 11/21~11/23", opts = emptyList())),
        "내 비행기 지연되는지 봐 줘" to listOf(Slot("편명", "text", hint = "예: KE123", opts = emptyList())),
        "지금 문 연 병원 찾아 줘" to listOf(Slot("진료과", "choice", hint = "", opts = listOf("상관없음", "소아과", "이비인후과", "내과", "정형외과", "피부과", "치과", "안과")), Slot("증상", "text", hint = "", optional = true)),
        "이 물건 최저가 찾아 줘" to listOf(Slot("물건", "text", hint = "상품명이나 모델명", opts = emptyList())),
        "쿠팡에서 물건 찾아서 담아 줘" to listOf(Slot("물건", "text", hint = "", opts = emptyList())),
        "지난번 산 물건 다시 주문해 줘" to listOf(Slot("물건", "text", hint = "", opts = emptyList())),
        "당근에서 매물 찾아 줘" to listOf(Slot("물건", "text", hint = "", opts = emptyList()), Slot("최대 가격", "text", hint = "", opts = emptyList(), optional = true)),
        "다이소에서 물건 찾아 줘" to listOf(Slot("물건", "text", hint = "", opts = emptyList())),
        "물건 가격 흐름 알려 줘" to listOf(Slot("물건", "text", hint = "", opts = emptyList())),
        "배달 음식 비교해 줘" to listOf(Slot("메뉴", "text", hint = "", opts = emptyList())),
        "관심 종목 시세 알려 줘" to listOf(Slot("종목", "text", hint = "예: 삼성전자, 테슬라", opts = emptyList())),
        "관심 종목 크게 움직이면 알려 줘" to listOf(Slot("종목", "text", hint = "", opts = emptyList()), Slot("기준", "choice", hint = "", opts = listOf("3%", "5%", "10%"))),
        "그림 만들어 줘" to listOf(Slot("무엇", "text", hint = "", opts = emptyList()), Slot("느낌", "choice", hint = "", opts = listOf("사진처럼", "만화", "수채화", "3D"), optional = true), Slot("모양", "choice", hint = "", opts = listOf("정사각", "세로", "가로"))),
        "오늘의 운세 타로 심리테스트 봐 줘" to listOf(Slot("무엇", "choice", hint = "", opts = listOf("오늘의 운세", "타로", "심리테스트"))),
        "이 문자 번역해 줘" to listOf(Slot("어느 말로", "choice", hint = "", opts = listOf("영어", "일본어", "중국어"))),
        "나한테 시험 전화 걸어 줘" to listOf(Slot("언제", "choice", hint = "", opts = listOf("지금 바로", "5분 뒤"))),
        "바쁠 때 전화 대신 받아 줘" to listOf(Slot("언제", "choice", hint = "", opts = listOf("지금부터 1시간", "오늘 회의 시간", "직접 정하기")), Slot("받을 때 할 말", "text", hint = "예: 회의 중이라 나중에 연락드린다고", optional = true)),
        "이 사람 문자 내 말투로 답해 줘" to listOf(Slot("누구", "text", hint = "이름이나 번호"), Slot("답장 방향", "choice", hint = "", opts = listOf("알겠다고", "정중히 거절", "나중에 연락", "직접 적기"))),
        "이 번호 스팸인지 확인해 줘" to listOf(Slot("번호", "text", hint = "예: 010-…, 02-…")),
        "연락처에서 사람 찾아 줘" to listOf(Slot("누구", "text", hint = "이름 일부·회사·직함")),
        "단톡방 놓친 얘기 요약해 줘" to listOf(Slot("어느 방", "text", hint = "방 이름", optional = true), Slot("기간", "choice", hint = "", opts = listOf("오늘", "어제부터", "이번 주"))),
        "광고 메일 정리해 줘" to listOf(Slot("메일", "choice", hint = "", opts = listOf("네이버", "지메일")), Slot("어떻게", "choice", hint = "", opts = listOf("목록만 보여 줘", "보여 주고 지우기는 내가 고를게"))),
        "중요한 메일만 알려 줘" to listOf(Slot("메일", "choice", hint = "", opts = listOf("네이버", "지메일")), Slot("기간", "choice", hint = "", opts = listOf("오늘", "이번 주"))),
        "이 메일 답장 써 줘" to listOf(Slot("어떤 메일", "text", hint = "보낸 사람이나 제목", opts = emptyList()), Slot("답장 방향", "choice", hint = "", opts = listOf("수락", "정중히 거절", "확인 질문", "직접 적기"))),
        "내 예약 날짜 맞는지 확인해 줘" to listOf(Slot("무슨 예약", "choice", hint = "", opts = listOf("숙소", "항공", "식당", "전부")), Slot("메일", "choice", hint = "", opts = listOf("네이버", "지메일"))),
        "안 쓰는 사이트 탈퇴 도와줘" to listOf(Slot("어떻게", "choice", hint = "", opts = listOf("가입한 곳 목록부터", "특정 사이트 하나")), Slot("사이트", "text", hint = "특정 사이트일 때", opts = emptyList(), optional = true)),
        "잊고 있던 구독 찾아서 해지 도와줘" to listOf(Slot("어디서 찾을까요", "choice", hint = "", opts = listOf("결제 문자", "메일 영수증", "둘 다"))),
        "다른 AI에 있는 내 정보 옮겨 줘" to listOf(Slot("어느 AI", "choice", hint = "", opts = listOf("ChatGPT", "제미나이", "클로드", "기타"))),
        "내 사이즈 기억해 줘" to listOf(Slot("무엇", "choice", hint = "", opts = listOf("신발", "상의", "하의", "반지·기타")), Slot("사이즈", "text", hint = "예: 270, M, 30", opts = emptyList())),
        "매일 아침 브리핑 해 줘" to listOf(Slot("시각", "time", hint = "", opts = listOf("06:30", "07:00", "07:30", "08:00")), Slot("넣을 것", "choice", hint = "", opts = listOf("날씨·일정", "날씨·일정·뉴스", "날씨·일정·뉴스·환율"))),
        "매일 아침 관심 뉴스 요약해 줘" to listOf(Slot("관심 주제", "text", hint = "예: AI, 부동산, 야구"), Slot("시각", "time", hint = "", opts = listOf("07:00", "08:00", "09:00"))),
        "이 캡처 일정 캘린더에 넣어 줘" to listOf(Slot("사진", "choice", hint = "", opts = listOf("방금 첨부한 사진", "갤러리 최근 사진")), Slot("알림", "choice", hint = "", opts = listOf("하루 전", "1시간 전", "없음"))),
        "이번 주 일정 정리해 줘" to listOf(Slot("기간", "choice", hint = "", opts = listOf("오늘", "이번 주", "다음 주"))),
        "매일 운동 습관 챙겨 줘" to listOf(Slot("습관", "text", hint = "예: 걷기 30분, 스쿼트 50개"), Slot("시각", "time", hint = "", opts = listOf("07:00", "12:30", "19:00", "21:00")), Slot("요일", "choice", hint = "", opts = listOf("매일", "평일", "주말"))),
        "목표 세워 줘" to listOf(Slot("목표", "text", hint = "예: 5kg 감량, 토익 800"), Slot("기간", "choice", hint = "", opts = listOf("1개월", "3개월", "6개월"))),
        "출근 루틴 만들어 줘" to listOf(Slot("출근 시각", "time", hint = "", opts = listOf("08:00", "08:30", "09:00", "10:00")), Slot("넣을 것", "choice", hint = "", opts = listOf("날씨·교통", "날씨·교통·일정"))),
        "비 오면 아침에 알려 줘" to listOf(Slot("알려 줄 시각", "time", hint = "", opts = listOf("06:30", "07:00", "07:30")), Slot("어디", "choice", hint = "", opts = listOf("지금 있는 곳", "집 근처", "회사 근처"))),
        "이 물건 가격 내려가면 알려 줘" to listOf(Slot("물건", "text", hint = "상품명·모델명"), Slot("원하는 가격", "text", hint = "예: 200000", optional = true)),
        "이 사진이랑 비슷한 옷 찾아 줘" to listOf(Slot("사진", "choice", hint = "", opts = listOf("방금 첨부한 사진", "갤러리 최근 사진")), Slot("최대 가격", "text", hint = "", optional = true)),
        "내 사이즈로 운동화 찾아 줘" to listOf(Slot("사이즈", "text", hint = "예: 270", opts = emptyList()), Slot("브랜드", "text", hint = "", opts = emptyList(), optional = true), Slot("최대 가격", "text", hint = "", opts = emptyList(), optional = true)),
        "내 택배 어디쯤 왔는지 알려 줘" to listOf(Slot("송장 번호", "text", hint = "비우면 문자에서 찾기", opts = emptyList(), optional = true)),
        "내 기프티콘 정리해 줘" to listOf(Slot("어디서", "choice", hint = "", opts = listOf("갤러리 사진", "카카오톡 선물함"))),
        "이 물건 후기 써 줘" to listOf(Slot("물건", "text", hint = "", opts = emptyList()), Slot("별점", "choice", hint = "", opts = listOf("5점", "4점", "3점", "2점", "1점")), Slot("한마디 느낌", "text", hint = "내가 쓴 느낌대로만 써요", opts = emptyList())),
        "오늘 출석 이벤트 챙겨 줘" to listOf(Slot("어디", "choice", hint = "", opts = listOf("네이버", "G마켓", "전부"))),
        "내가 받을 수 있는 정부 혜택 찾아 줘" to listOf(Slot("나이", "text", hint = "예: 34", opts = emptyList()), Slot("사는 곳", "text", hint = "시·구", opts = emptyList()), Slot("상황", "choice", hint = "", opts = listOf("직장인", "자영업", "학생", "구직 중", "육아 중", "어르신"))),
        "이번 달 세금 신고 기한 알려 줘" to listOf(Slot("나는", "choice", hint = "", opts = listOf("직장인", "자영업", "프리랜서"))),
        "근로장려금 받을 수 있는지 확인해 줘" to listOf(Slot("가구", "choice", hint = "", opts = listOf("1인", "맞벌이", "홑벌이")), Slot("작년 소득", "text", hint = "대략, 만 원 단위", opts = emptyList(), optional = true)),
        "매달 나가는 돈 정리해 줘" to listOf(Slot("어디서", "choice", hint = "", opts = listOf("결제 문자", "가계부 기록", "둘 다"))),
        "이번 달 지출 정리해 줘" to listOf(Slot("기간", "choice", hint = "", opts = listOf("이번 달", "지난달"))),
        "이 영수증 정리해 줘" to listOf(Slot("사진", "choice", hint = "", opts = listOf("방금 첨부한 사진", "갤러리 최근 사진"))),
        "경조사비 기록해 줘" to listOf(Slot("누구", "text", hint = "", opts = emptyList()), Slot("무슨 일", "choice", hint = "", opts = listOf("결혼", "장례", "돌잔치", "생일")), Slot("금액", "text", hint = "예: 100000", opts = emptyList())),
        "환율 알려 줘" to listOf(Slot("통화", "choice", hint = "", opts = listOf("달러", "엔", "유로", "위안")), Slot("금액", "text", hint = "예: 100", opts = emptyList(), optional = true)),
        "오늘 금값이랑 코스피 알려 줘" to listOf(Slot("볼 것", "choice", hint = "", opts = listOf("금값·코스피", "코스피·코스닥", "금·은"))),
        "비트코인 시세랑 뉴스 알려 줘" to listOf(Slot("코인", "choice", hint = "", opts = listOf("비트코인", "이더리움", "리플"))),
        "지금 내 위를 나는 비행기 보여 줘" to listOf(Slot("어디", "choice", hint = "", opts = listOf("지금 있는 곳", "인천공항", "김포공항"))),
        "여행 갈 나라 경보 알려 줘" to listOf(Slot("나라", "text", hint = "", opts = emptyList())),
        "공항 출국장 혼잡 알려 줘" to listOf(Slot("공항", "choice", hint = "", opts = listOf("인천 1터미널", "인천 2터미널", "김포"))),
        "이번 주말 갈 만한 곳 찾아 줘" to listOf(Slot("지역", "text", hint = "예: 서울 마포", opts = emptyList()), Slot("누구랑", "choice", hint = "", opts = listOf("혼자", "연인", "아이", "친구", "부모님")), Slot("실내·실외", "choice", hint = "", opts = listOf("상관없음", "실내", "실외"))),
        "예약 열리는 날 알려 줘" to listOf(Slot("어디", "text", hint = "예: 경복궁 야간관람, 화담숲", opts = emptyList())),
        "공항 주차 자리 남았는지 봐 줘" to listOf(Slot("공항", "choice", hint = "", opts = listOf("인천 1터미널", "인천 2터미널", "김포")), Slot("날짜", "date", hint = "", opts = emptyList())),
        "공항버스 시간표 알려 줘" to listOf(Slot("타는 곳", "text", hint = "동네나 정류장", opts = emptyList()), Slot("공항", "choice", hint = "", opts = listOf("인천 1터미널", "인천 2터미널", "김포"))),
        "공항 환전소 찾아 줘" to listOf(Slot("공항", "choice", hint = "", opts = listOf("인천 1터미널", "인천 2터미널", "김포")), Slot("통화", "choice", hint = "", opts = listOf("달러", "엔", "유로"))),
        "가 볼 만한 곳 찾아 줘" to listOf(Slot("지역", "text", hint = "", opts = emptyList()), Slot("무엇", "choice", hint = "", opts = listOf("맛집", "카페", "볼거리", "전부"))),
        "항공권 가격 흐름 알려 줘" to listOf(Slot("출발", "text", hint = "예: 인천", opts = emptyList()), Slot("도착", "text", hint = "", opts = emptyList())),
        "회사까지 가장 빠른 길 알려 줘" to listOf(Slot("회사 위치", "text", hint = "비우면 저장해 둔 회사", opts = emptyList(), optional = true), Slot("이동", "choice", hint = "", opts = listOf("대중교통", "자동차"))),
        "우리 집 앞 버스 언제 와" to listOf(Slot("정류장", "text", hint = "비우면 저장해 둔 집 앞", opts = emptyList(), optional = true), Slot("버스 번호", "text", hint = "", opts = emptyList(), optional = true)),
        "근처 조용한 카페 찾아 줘" to listOf(Slot("어디", "choice", hint = "", opts = listOf("지금 있는 곳", "집 근처", "회사 근처")), Slot("원하는 것", "choice", hint = "", opts = listOf("조용한", "콘센트 있는", "넓은", "디저트 맛있는"))),
        "아파트 실거래가 알려 줘" to listOf(Slot("지역·단지", "text", hint = "예: 마포구 공덕동, ○○아파트", opts = emptyList())),
        "분리수거 날 알려 줘" to listOf(Slot("동네", "text", hint = "비우면 지금 위치", opts = emptyList(), optional = true)),
        "우리 동네 소식 알려 줘" to listOf(Slot("동네", "text", hint = "비우면 지금 위치", opts = emptyList(), optional = true)),
        "오늘 날씨 어때" to listOf(Slot("언제", "choice", hint = "", opts = listOf("지금", "오늘", "내일", "이번 주")), Slot("어디", "choice", hint = "", opts = listOf("지금 있는 곳", "집 근처", "회사 근처"))),
        "다음 연휴 언제야" to listOf(Slot("궁금한 것", "choice", hint = "", opts = listOf("날짜만", "날짜와 연차 쓰면 쉬는 날"))),
        "오늘 점심 뭐 먹지" to listOf(Slot("끌리는 것", "choice", hint = "", opts = listOf("한식", "중식", "일식", "양식", "가볍게", "상관없음")), Slot("어디", "choice", hint = "", opts = listOf("지금 있는 곳", "집 근처", "회사 근처"))),
        "우리 아이 학교 급식 알려 줘" to listOf(Slot("학교 이름", "text", hint = "", opts = emptyList()), Slot("언제", "choice", hint = "", opts = listOf("오늘", "내일", "이번 주"))),
        "LH 임대 공고 알려 줘" to listOf(Slot("지역", "text", hint = "시·도", opts = emptyList()), Slot("종류", "choice", hint = "", opts = listOf("행복주택", "국민임대", "전세임대", "전부"))),
        "지금 주요 뉴스 알려 줘" to listOf(Slot("분야", "choice", hint = "", opts = listOf("전체", "경제", "IT", "스포츠", "연예"))),
        "지금 문 연 약국 찾아 줘" to listOf(Slot("어디", "choice", hint = "", opts = listOf("지금 있는 곳", "집 근처", "회사 근처"))),
        "올해 건강검진 챙겨 줘" to listOf(Slot("태어난 해", "text", hint = "예: 1985", opts = emptyList())),
        "미세먼지 나쁘면 알려 줘" to listOf(Slot("알려 줄 시각", "time", hint = "", opts = listOf("07:00", "08:00")), Slot("어디", "choice", hint = "", opts = listOf("지금 있는 곳", "집 근처", "회사 근처"))),
        "이 주제로 보고서 써 줘" to listOf(Slot("주제", "text", hint = "", opts = emptyList()), Slot("길이", "choice", hint = "", opts = listOf("1쪽", "3쪽", "자세히")), Slot("누가 읽나요", "text", hint = "예: 팀장님, 고객", opts = emptyList(), optional = true)),
        "유튜브 쇼츠 계속 틀어 줘" to listOf(Slot("얼마나", "choice", hint = "", opts = listOf("10분", "30분", "1시간", "멈출 때까지"))),
        "회의 녹음 시작해 줘" to listOf(Slot("어떻게", "choice", hint = "", opts = listOf("지금 녹음", "녹음 파일 불러오기", "지난 회의록 보기"))),
        "오늘 회의 내용 노션에 정리해 줘" to listOf(Slot("회의 내용", "choice", hint = "", opts = listOf("녹음 파일", "메모 붙여넣기", "방금 대화"))),
        "이 사진으로 블로그 글 써 줘" to listOf(Slot("주제", "text", hint = "예: 성수동 카페 후기", opts = emptyList()), Slot("말투", "choice", hint = "", opts = listOf("친근하게", "정보 위주", "짧게"))),
        "이 유튜브 영상 요약해 줘" to listOf(Slot("영상 주소", "text", hint = "", opts = emptyList())),
        "이 기사 요약해 줘" to listOf(Slot("기사 주소", "text", hint = "", opts = emptyList())),
        "이거 조사해서 정리해 줘" to listOf(Slot("무엇을", "text", hint = "", opts = emptyList()), Slot("깊이", "choice", hint = "", opts = listOf("한 장 요약", "자세히 비교"))),
        "면접 연습 같이 해 줘" to listOf(Slot("지원 직무", "text", hint = "", opts = emptyList()), Slot("언어", "choice", hint = "", opts = listOf("한국어", "영어"))),
        "주말에 볼 영화 추천해 줘" to listOf(Slot("장르", "choice", hint = "", opts = listOf("상관없음", "액션", "코미디", "로맨스", "스릴러", "애니")), Slot("어디서", "choice", hint = "", opts = listOf("극장", "OTT"))),
        "새 시즌 나오면 알려 줘" to listOf(Slot("작품", "text", hint = "", opts = emptyList())),
        "좋아하는 가수 일정 알려 줘" to listOf(Slot("가수", "text", hint = "", opts = emptyList())),
        "응원하는 팀 경기 알려 줘" to listOf(Slot("팀", "text", hint = "예: LG 트윈스, 토트넘", opts = emptyList())),
        "오늘 운세 봐 줘" to listOf(Slot("생년월일", "text", hint = "예: 1990-05-03", opts = emptyList())),
        "인스타 맞팔 정리해 줘" to listOf(Slot("파일", "choice", hint = "", opts = listOf("내보내기 파일 있음", "파일 받는 법부터"))),
        "이 영상 저장해 줘" to listOf(Slot("영상 주소", "text", hint = "", opts = emptyList())),
        "리그 순위 보여 줘" to listOf(Slot("리그", "choice", hint = "", opts = listOf("KBO", "K리그", "EPL", "MLB", "NBA"))),
        "요즘 박스오피스 알려 줘" to listOf(Slot("어디", "choice", hint = "", opts = listOf("한국", "미국"))),
        "OTT 인기 순위 알려 줘" to listOf(Slot("서비스", "choice", hint = "", opts = listOf("넷플릭스", "티빙", "디즈니+", "쿠팡플레이"))),
        "이번 주 음악방송 라인업 알려 줘" to listOf(Slot("가수", "text", hint = "비우면 전체", opts = emptyList(), optional = true)),
        "나한테 맞는 체험단 찾아서 신청해 줘" to listOf(Slot("관심 분야", "text", hint = "예: 화장품, 육아용품", opts = emptyList()), Slot("사는 곳", "text", hint = "방문형일 때", opts = emptyList(), optional = true)),
        "사라질 포인트랑 마일리지 챙겨 줘" to listOf(Slot("쓰는 카드·항공사", "text", hint = "예: 신한카드, 대한항공", opts = emptyList())),
        "안 쌓인 비행 마일리지 사후적립해 줘" to listOf(Slot("항공사", "choice", hint = "", opts = listOf("대한항공", "아시아나", "기타")), Slot("기간", "text", hint = "예: 올해", opts = emptyList())),
        "내가 받을 문화 에너지 지원 찾아 줘" to listOf(Slot("나이", "text", hint = "", opts = emptyList()), Slot("사는 곳", "text", hint = "", opts = emptyList()), Slot("소득", "choice", hint = "", opts = listOf("기초·차상위", "해당 없음", "모름"))),
        "놓친 한달사용 후기 찾아서 써 줘" to listOf(Slot("어디", "choice", hint = "", opts = listOf("네이버쇼핑"))),
        "저장해 둔 가 볼 곳 지도로 정리해 줘" to listOf(Slot("어디 있나요", "choice", hint = "", opts = listOf("캡처 사진", "링크", "인스타 저장"))),
        "내 비행기 체크인 열리면 좋은 자리 챙겨 줘" to listOf(Slot("편명", "text", hint = "", opts = emptyList()), Slot("출발 날짜", "date", hint = "", opts = emptyList()), Slot("원하는 자리", "choice", hint = "", opts = listOf("창가", "복도", "앞쪽"))),
        "마일리지 보너스 좌석 남은 날 찾아 줘" to listOf(Slot("항공사", "choice", hint = "", opts = listOf("대한항공", "아시아나")), Slot("노선", "text", hint = "예: 인천-뉴욕", opts = emptyList()), Slot("기간", "text", hint = "예: 3월", opts = emptyList())),
        "여행 계획 짜고 준비 도와줘" to listOf(Slot("어디", "text", hint = "", opts = emptyList()), Slot("기간", "text", hint = "예: 12/20~12/24", opts = emptyList()), Slot("누구랑", "choice", hint = "", opts = listOf("혼자", "연인", "가족", "친구"))),
        "늦지 않게 언제 출발해야 하는지 알려 줘" to listOf(Slot("어디로", "text", hint = "", opts = emptyList()), Slot("도착할 시각", "time", hint = "", opts = emptyList()), Slot("이동", "choice", hint = "", opts = listOf("대중교통", "자동차"))),
        "비행기 지연 보상 청구 도와줘" to listOf(Slot("편명", "text", hint = "", opts = emptyList()), Slot("날짜", "date", hint = "", opts = emptyList())),
        "미국 ESTA 공식 사이트로 신청 도와줘" to listOf(Slot("출국 날짜", "date", hint = "", opts = emptyList())),
        "반려동물이랑 해외 가는 준비 챙겨 줘" to listOf(Slot("나라", "text", hint = "", opts = emptyList()), Slot("항공사", "text", hint = "", opts = emptyList()), Slot("출국 날짜", "date", hint = "", opts = emptyList()), Slot("동물", "choice", hint = "", opts = listOf("강아지", "고양이"))),
        "결혼식 장례식 가는 길이랑 화환 챙겨 줘" to listOf(Slot("무슨 일", "choice", hint = "", opts = listOf("결혼식", "장례식")), Slot("초대 내용", "choice", hint = "", opts = listOf("첨부한 사진", "문자에서 찾기"))),
        "가려는 곳 주차랑 반려견 되는지 확인해 줘" to listOf(Slot("장소", "text", hint = "", opts = emptyList()), Slot("확인할 것", "choice", hint = "", opts = listOf("주차", "반려견", "둘 다"))),
        "팝업스토어 예약 열리면 챙겨 줘" to listOf(Slot("팝업 이름", "text", hint = "", opts = emptyList())),
        "국립공원 야영장 빈자리 나오면 알려 줘" to listOf(Slot("야영장", "text", hint = "", opts = emptyList()), Slot("날짜", "date", hint = "", opts = emptyList())),
        "내 복권 당첨됐는지 확인해 줘" to listOf(Slot("복권", "choice", hint = "", opts = listOf("첨부한 사진", "번호 직접 적기"))),
        "팬사인회 응모 마감 챙겨 줘" to listOf(Slot("가수", "text", hint = "", opts = emptyList())),
        "꽉 찬 식당 빈자리 나오면 알려 줘" to listOf(Slot("가게 종류", "choice", hint = "", opts = listOf("식당", "미용실", "네일·속눈썹")), Slot("가게", "place", hint = "가게 이름 (모르면 비워 두세요. 근처 후보를 먼저 보여 드려요)", opts = emptyList()), Slot("날짜", "date", hint = "", opts = emptyList()), Slot("시각", "time", hint = "", opts = emptyList())),
        "스키장 여행 챙겨 줘" to listOf(Slot("스키장", "text", hint = "비우면 가까운 곳 추천", opts = emptyList(), optional = true), Slot("가는 날", "date", hint = "", opts = emptyList()), Slot("인원", "count", hint = "", opts = emptyList())),
        "내 취향 영화 드라마 추천하고 어디서 보는지 알려 줘" to listOf(Slot("장르", "choice", hint = "", opts = listOf("상관없음", "액션", "코미디", "로맨스", "스릴러", "다큐")), Slot("재밌게 본 작품", "text", hint = "", opts = emptyList(), optional = true)),
        "아이랑 갈 체험 찾아 줘" to listOf(Slot("아이 나이", "text", hint = "예: 6살", opts = emptyList()), Slot("지역", "text", hint = "", opts = emptyList()), Slot("날짜", "date", hint = "", opts = emptyList())),
        "결혼 준비 챙겨 줘" to listOf(Slot("결혼 날짜", "date", hint = "", opts = emptyList()), Slot("지금 할 것", "choice", hint = "", opts = listOf("처음부터", "예식장", "스드메", "신혼여행"))),
        "부모님 음력 생신 캘린더에 넣어 줘" to listOf(Slot("누구", "choice", hint = "", opts = listOf("엄마", "아빠")), Slot("음력 생일", "text", hint = "예: 음력 3월 5일", opts = emptyList())),
        "내 차 리콜 대상인지 확인해 줘" to listOf(Slot("차종", "text", hint = "예: 아반떼 CN7", opts = emptyList()), Slot("연식", "text", hint = "예: 2021", opts = emptyList())),
        "나한테 맞는 청약 공고 알려 줘" to listOf(Slot("지역", "text", hint = "", opts = emptyList()), Slot("무주택 여부", "choice", hint = "", opts = listOf("무주택", "유주택")), Slot("가구", "choice", hint = "", opts = listOf("1인", "신혼부부", "다자녀", "일반"))),
        "조건 맞는 집 찾고 전세사기 위험 봐 줘" to listOf(Slot("지역", "text", hint = "", opts = emptyList()), Slot("종류", "choice", hint = "", opts = listOf("전세", "월세", "매매")), Slot("예산", "text", hint = "예: 보증금 3억", opts = emptyList())),
        "타이어 교체 가격 비교해 줘" to listOf(Slot("차종", "text", hint = "", opts = emptyList()), Slot("무엇", "choice", hint = "", opts = listOf("윈터타이어", "일반 타이어 교체", "보관"))),
        "대형폐기물 신청해 줘" to listOf(Slot("버릴 것", "text", hint = "예: 소파, 냉장고", opts = emptyList()), Slot("사는 구", "text", hint = "비우면 지금 위치", opts = emptyList(), optional = true)),
        "이사 견적 여러 곳 비교해 줘" to listOf(Slot("무엇", "choice", hint = "", opts = listOf("이사", "입주청소", "수리", "인테리어")), Slot("날짜", "date", hint = "", opts = emptyList()), Slot("지역", "text", hint = "", opts = emptyList())),
        "잃어버린 물건 찾아 줘" to listOf(Slot("물건", "text", hint = "", opts = emptyList()), Slot("잃은 곳", "text", hint = "예: 2호선, 강남역 근처", opts = emptyList()), Slot("잃은 날", "date", hint = "", opts = emptyList())),
        "근처 체육센터 강습 신청 챙겨 줘" to listOf(Slot("종목", "choice", hint = "", opts = listOf("수영", "헬스", "요가", "필라테스", "배드민턴")), Slot("어디", "choice", hint = "", opts = listOf("지금 있는 곳", "집 근처", "회사 근처"))),
        "이 음식 칼로리 기록해 줘" to listOf(Slot("사진", "choice", hint = "", opts = listOf("방금 첨부한 사진", "갤러리 최근 사진")), Slot("끼니", "choice", hint = "", opts = listOf("아침", "점심", "저녁", "간식"))),
        "내 명의로 개통된 휴대폰 확인해 줘" to listOf(Slot("무엇부터", "choice", hint = "", opts = listOf("개통 내역 확인", "새 개통 막기"))),
        "외국어 말하기 연습 해 줘" to listOf(Slot("언어", "choice", hint = "", opts = listOf("영어", "일본어", "중국어")), Slot("상황", "choice", hint = "", opts = listOf("여행", "면접", "식당 주문", "자유 대화"))),
        "쇼츠 만들어 줘" to listOf(Slot("재료", "choice", hint = "", opts = listOf("갤러리 영상", "갤러리 사진")), Slot("주제", "text", hint = "", opts = emptyList(), optional = true)),

        // 요청 키별 입력 칸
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

    /** 이 요청 문장에 붙는 빈칸들. 틀이 없는 요청이면 빈 리스트. */
    fun slotsFor(target: String): List<AskQuestion> =
        (templates[target] ?: emptyList()).map { it.toQuestion() }

    /** 필터형 요청인가. */
    fun hasFilters(target: String): Boolean = target in FILTER_TARGETS

    /**
     * Read only by hasFilters, through exact string membership. A request counts as a filter type
     * only if its sentence matches an entry character for character. Because this is a set, each
     * repeated sentence in the list collapses to a single entry, and membership results do not
     * change.
     */
    private val FILTER_TARGETS = setOf("식당 예약해 줘", "미용실 예약해 줘", "맛집 원하는 시간에 예약 도와줘", "골프 티타임 찾아 줘", "고속버스 시간표 찾아 줘", "공항버스 시간표 알려 줘", "숙소 찾아 줘", "항공권 최저가 찾아 줘", "가 볼 만한 곳 찾아 줘", "항공권 가격 흐름 알려 줘", "고속버스 시간표 찾아 줘", "공항버스 시간표 알려 줘", "숙소 찾아 줘", "여행 일정 짜 줘", "오늘 점심 뭐 먹지", "지금 주요 뉴스 알려 줘", "지금 문 연 약국 찾아 줘")

    /** 장소 검색으로 넘길 때 붙이는 안내 문구. */
    fun placeHandoffNote(): String = "(이어서 매핑에서 채워 주세요)"

    /**
     * slots returns this list for any "k:" key that has no template entry. For example,
     * slots("k:없는 키") gives this single free-text 무엇을 slot. slotsFor does not use it, so the same
     * key yields an empty question list there.
     */
    private val fallbackSlots = listOf(Slot("무엇을", "text", hint = "지역·이름·조건처럼 찾을 것"))

    /**
     * True only for these three exact keys, with no substring matching. The 아이 생년월일 slot of the
     * vaccination template returns false, while the 생년월일 slot of the fortune template returns
     * true. The result depends only on the key, never on the slot kind.
     */
    fun calendar(key: String): Boolean = key in setOf("생일", "음력 생일", "생년월일")

    /**
     * An exact-key test that ignores kind. 금액 is true both for the text slot in the exchange-rate
     * template and for the choice slot in the unpaid-money template. 금액(만원) is false because it is
     * a different string.
     */
    fun numeric(key: String): Boolean = key in setOf(
        "태어난 해", "연식", "번호", "송장 번호", "버스 번호", "금액", "최대 가격", "원하는 가격", "작년 소득"
    )

    /**
     * Returns candidate answers for one slot of the request ask. The when branches run top to
     * bottom and the first match wins, so each request-specific branch for a key must stay above
     * that key's general branch. The final else falls back to the suggestions map and gives an
     * empty list for an unknown key. The conditions on ask use String.contains, so they match
     * anywhere in the sentence.
     */
    fun suggest(ask: String, sl: Slot): List<String> {
        // A substring test on the request. It is true for both 항공권 requests and false for the
        // train and express-bus ones. Those requests therefore get the rail and bus station lists
        // on their 출발 and 도착 slots.
        val flight = "항공권" in ask
        return when {
            // Only free-text slots get suggestions. Every choice, date, time, count or place slot
            // returns empty here, even when suggestions holds its key. For example, the shared
            // DATE slot (kind date, key 날짜) never reaches the 날짜 branch below.
            sl.kind != "text" -> emptyList()
            // This branch must stay above the plain 무엇 branch. It is what gives the 그림 만들어 줘
            // template's 무엇 text slot its drawing subjects.
            sl.key == "무엇" && "그림" in ask -> listOf("강아지", "풍경", "생일 축하 카드", "프로필 캐릭터", "로고")
            // Any 무엇 text slot whose request lacks 그림, such as the optional 무엇 of 친구랑 약속 잡아 줘,
            // gets these outing ideas. The many choice-kind 무엇 slots never arrive here.
            sl.key == "무엇" -> listOf("밥", "커피", "술", "영화")
            // 출발 text slots appear in the train, express-bus and both 항공권 templates. flight
            // selects airports for 항공권 requests and stations for all others.
            sl.key == "출발" -> if (flight) listOf("인천", "김포", "부산(김해)", "제주")
            else listOf("서울", "용산", "수서", "부산", "동대구", "대전", "광주송정")
            // Same split as 출발. An 항공권 request gets destinations that include foreign cities; any
            // other 도착 slot gets domestic stations.
            sl.key == "도착" -> if (flight) listOf("제주", "도쿄", "오사카", "후쿠오카", "방콕", "다낭", "타이베이")
            else listOf("부산", "동대구", "대전", "광주송정", "강릉", "전주", "서울")
            // Reached only by a text slot keyed 날짜, such as the "가는 날 ~ 오는 날" field of the
            // lowest-fare flight template. Date-kind 날짜 slots were already rejected by the kind
            // check.
            sl.key == "날짜" -> listOf("이번 주말", "다음 주말", "다음 달 초", "다음 연휴")
            // "예약 열리는 날 알려 줘" contains 예약 열리는, so its 어디 text slot gets bookable venues instead of
            // the travel destinations on the next branch. Choice-kind 어디 slots, such as the
            // weather one, never get here.
            sl.key == "어디" && "예약 열리는" in ask ->
                listOf("경복궁 야간관람", "화담숲", "국립공원 야영장", "자연휴양림", "명절 기차표")
            // Any other 어디 text slot, for example the ones in the two trip-planning templates,
            // gets these destinations.
            sl.key == "어디" -> listOf("제주", "부산", "강릉", "경주", "도쿄", "오사카", "후쿠오카", "다낭")
            // The 기간 branches run from specific to general. The retro-credit mileage request
            // (사후적립) and the bonus-seat request (보너스) each get their own periods before the
            // trip-length list.
            sl.key == "기간" && "사후적립" in ask -> listOf("올해", "최근 6개월", "최근 1년")
            // 보너스 matches the bonus-seat sentence. This test sits after the 사후적립 test, so a
            // sentence containing both words would get the retro-credit periods.
            sl.key == "기간" && "보너스" in ask -> listOf("다음 달", "3개월 안", "6개월 안", "내년")
            // The remaining 기간 text slots, such as the trip-planning ones with hints like
            // 11/21~11/23, get trip lengths. Choice-kind 기간 slots were filtered out earlier.
            sl.key == "기간" -> listOf("당일치기", "1박 2일", "2박 3일", "3박 4일", "일주일")
            // For housing requests (LH, 청약, or the 집 찾고 house-search sentence), a 지역 slot gets
            // CITY. Any other 지역 text slot goes to the else branch and gets AREA from S. This
            // choice also decides preset: CITY's first entry is 서울, so those housing 지역 slots get
            // a null preset, while AREA leads to "지금 있는 곳".
            sl.key == "지역" && ("LH" in ask || "청약" in ask || "집 찾고" in ask) -> CITY
            // The order of the three 물건 branches matters only when a sentence contains more than
            // one trigger. 잃어버린 is checked first, then 후기 or 다시 주문, then 최저가 or 가격.
            sl.key == "물건" && "잃어버린" in ask -> listOf("지갑", "휴대폰", "이어폰", "가방", "우산", "카드")
            // Both the review sentence and the reorder sentence point the user to recent orders
            // instead of listing goods.
            sl.key == "물건" && ("후기" in ask || "다시 주문" in ask) -> listOf("최근 주문에서 고르기")
            // Both the lowest-price request and the price-history request match here; the
            // price-history one matches through 가격.
            sl.key == "물건" && ("최저가" in ask || "가격" in ask) ->
                listOf("방금 첨부한 사진의 물건", "에어팟", "갤럭시 버즈", "다이슨 청소기", "닌텐도 스위치")
            // Only the exchange-rate template's optional 금액 text slot gets these foreign-currency
            // amounts. The 경조사비 template's 금액 text slot falls through to S's won amounts, and
            // choice-kind 금액 slots get nothing.
            sl.key == "금액" && "환율" in ask -> listOf("100", "500", "1,000")
            // The sneaker template gets numeric shoe sizes only. The remember-my-size template's
            // 사이즈 slot falls through to S, whose list also holds S to XL.
            sl.key == "사이즈" && "운동화" in ask -> listOf("230", "240", "250", "260", "270", "280")
            // 주제 has no entry in suggestions or S. 주제 text slots outside the blog request, such as
            // the one in the report template, therefore get an empty list.
            sl.key == "주제" && "블로그" in ask -> listOf("맛집 후기", "카페 후기", "여행기", "제품 후기")
            else -> suggestions[sl.key] ?: emptyList()
        }
    }

    /** 빈칸 기본값. 기억하는 칸이면 지난 답을 그대로 쓴다 */
    fun preset(ask: String, sl: Slot, remembered: String = ""): String? {
        // A remembered answer beats every other rule, including a choice slot's first option. It
        // applies only to keys in REMEMBER, and only when the remembered value is not blank; an
        // all-space remembered value is ignored.
        if (sl.key in REMEMBER && remembered.isNotBlank()) return remembered
        // Choice slots default to their first option, or to null if opts is empty. This check runs
        // before the optional check, so an optional choice still gets a value: 그림 만들어 줘's optional
        // 느낌 slot presets to 사진처럼.
        if (sl.kind == "choice") return sl.opts.firstOrNull()
        // An empty string here, rather than null, marks place and optional slots as left blank.
        // Because this check comes first, an optional date or time slot, such as the 기한 of 할 일 추가해
        // 줘, returns "" and never reaches the date rule below.
        if (sl.kind == "place" || sl.optional) return ""
        // The remaining cases return null, meaning no default, which is distinct from the ""
        // above. A non-optional text slot whose key is not in the location set, such as 편명, ends
        // up in the final else with null.
        return when {
            // 박 becomes 1박, and every other count slot becomes 2명. Both the shared PEOPLE slot and
            // the 스키장 template's own 인원 slot therefore default to two people.
            sl.kind == "count" -> if (sl.key == "박") "1박" else "2명"
            // A time slot with opts takes its first option; 매일 아침 브리핑 gives 06:30. Without opts,
            // only the key 시각 falls back to 19:00, so 도착할 시각 in the departure-time template has no
            // default.
            sl.kind == "time" -> sl.opts.firstOrNull() ?: if (sl.key == "시각") "19:00" else null
            // Only a date slot keyed exactly 날짜 defaults to 내일. 이사 날짜, 체크인 and every other date
            // key return null.
            sl.kind == "date" -> if (sl.key == "날짜") "내일" else null
            // These location keys default to 지금 있는 곳 only when suggest would list it first. 사는 곳
            // qualifies because S puts 지금 있는 곳 before CITY, and 타는 곳 and 지역·단지 lists also start
            // with it. Optional slots with these keys never get here, because they already
            // returned "" above. A 지역 slot in an LH request also fails, since suggest returns CITY
            // for it.
            sl.key in setOf("지역", "사는 곳", "동네", "타는 곳", "지역·단지") ->
                if (suggest(ask, sl).firstOrNull() == "지금 있는 곳") "지금 있는 곳" else null
            else -> null
        }
    }

    /**
     * Matches slots: any string with the k: prefix counts as known even without a template,
     * because slots then supplies fallbackSlots. A plain request sentence counts only when it is
     * an exact template key. FILTER_TARGETS is not consulted.
     */
    fun has(key: String): Boolean = key in templates || key.startsWith("k:")
    /**
     * Returns the raw Slot list. slotsFor, by contrast, maps to AskQuestion and gives an empty
     * list for an untemplated k: key. Lookup order is the exact template first, then the k:
     * fallback, else an empty list. So k:공부 returns its two templated slots, while k:없는 키 returns
     * fallbackSlots.
     */
    fun slots(key: String): List<Slot> = templates[key] ?: if (key.startsWith("k:")) fallbackSlots else emptyList()

    /**
     * The text compose shows in place of a blank answer. Text, place and any other kind use the
     * slot's hint, or "<key> 입력" when the hint is empty. For example, the customer-center
     * template's 회사 slot, whose hint is "", becomes 회사 입력, while a place slot built by place or
     * pos shows its long hint.
     */
    private fun placeholder(slot: Slot): String = when (slot.kind) {
        "count" -> "숫자"
        "choice" -> "선택"
        "date" -> "날짜·금액 기준"
        "time" -> "예: 7시, 내일 저녁, 오후 2시"
        else -> if (slot.hint.isNotEmpty()) slot.hint else "${slot.key} 입력"
    }

    /**
     * Builds the finished request text: ask on the first line, then one "- key: value" line for
     * each pair in the given order, then an optional memo line. Example: compose("할 일 추가해 줘", [(할
     * 일, "장보기"), (기한, "")]) yields three lines: 할 일 추가해 줘, then - 할 일: 장보기, then - 기한: 날짜·금액 기준
     * (빈칸). The last line uses the date placeholder and the tag because 기한 is optional and blank.
     */
    fun compose(ask: String, values: List<Pair<Slot, String>>, memo: String = ""): String {
        // An empty values list makes lines an empty string. The result is then ask followed by a
        // trailing newline, and with a memo there is an empty line before the memo line.
        val lines = values.joinToString("\n") { (s, v) ->
            val value = v.ifBlank { placeholder(s) }
            // The (빈칸) tag marks only optional slots that were left blank; a blank required slot
            // gets the placeholder with no tag. isBlank treats all-space answers as blank, both
            // here and in ifBlank above.
            val tag = if (s.optional && v.isBlank()) " (빈칸)" else ""
            "- ${s.key}: $value$tag"
        }
        // The leading newline puts the memo on its own line after the last slot line. A blank or
        // all-space memo adds nothing.
        val note = if (memo.isNotBlank()) "\n- 메모: $memo" else ""
        return "$ask\n$lines$note"
    }

    /**
     * Lookups use the exact slot key. This map is consulted only when no ask-specific branch in
     * suggest matched. S is added last, so on a key both hold S's list wins.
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
    ) + S

    // 지난번 답을 기억해 다시 채워 주는 칸
    val REMEMBER = setOf(
        "사는 곳", "사는 구", "나이", "태어난 해", "생년월일", "차종", "연식",
        "사이즈", "학교 이름", "지역", "동네", "출발", "종목", "가수", "팀", "관심 주제", "관심 분야",
        "쓰는 카드·항공사", "브랜드", "지원 직무", "아이 나이", "습관", "회사 위치", "정류장", "버스 번호"
    )

    /**
     * The form definition behind every template. Parameter order is key, kind, opts, optional,
     * hint, so a third positional argument sets opts: Slot("지역", "choice", CITY) in k:없는 카페 sets
     * its choices. kind is a plain string compared exactly in suggest, preset and placeholder. A
     * kind outside the listed six therefore gets no suggestions, the hint placeholder, and a null
     * preset unless it is optional or remembered.
     */
    data class Slot(
        val key: String,
        val kind: String,          // text | choice | date | time | count | place
        val opts: List<String> = emptyList(),
        val optional: Boolean = false,
        val hint: String = ""
    )
}

/** 빈칸 하나를 묻는 질문(slotsFor의 결과). */
data class AskQuestion(
    val label: String,
    val answerType: String,
    val choices: List<String>,
    val required: Boolean,
    val hint: String,
)

/**
 * Field names change here: key becomes label, kind becomes answerType and opts becomes choices.
 * Renaming a Slot field means updating this mapping too. Every slotsFor call builds fresh AskQuestion objects, so
 * shared Slot values such as DATE never reach callers as the same instance.
 */
private fun DoForms.Slot.toQuestion(): AskQuestion =
    AskQuestion(label = key, answerType = kind, choices = opts, required = !optional, hint = hint)
