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
     * Shared slot with label "시각" and type "time". Unlike the per-request wake-up or briefing
     * slots, it has no preset times. Requests that want preset choices build their own time slot
     * instead.
     */
    private val TIME = Slot("시각", "time")
    /**
     * Shared count slot, used for party size in dining, movie, golf, train, flight and lodging
     * requests. Templates that need a different label build their own slot, for example "박" for
     * nights or the ski trip's own "인원".
     */
    private val PEOPLE = Slot("인원", "count")

    // 가게·병원처럼 장소를 고르는 빈칸.
    private fun place(what: String) = Slot(what, "place", hint = "$what 이름 (모르면 비워 두세요. 근처 후보를 먼저 보여 드려요)")

    /**
     * This must stay below DATE, TIME and PEOPLE. Object properties are set up in the order they
     * are written, so if this map moved above them, those entries would still be null when the map
     * is built. In mapOf a repeated key keeps only its last pair, so each request sentence must
     * appear once. Lookup is by exact string, with no trimming or spacing changes, so a key
     * differing by one space gets no slots. The order of each list is the order of the questions,
     * because slotsFor maps it in place.
     */
    private val templates: Map<String, List<Slot>> = mapOf(

        "근처 최저가 주유소 찾아 줘" to listOf(
            Slot("기름", "choice", options = listOf("휘발유", "경유", "고급휘발유", "LPG"), hint = ""),
        ),
        "근처 전기차 충전소 빈자리 찾아 줘" to listOf(
            Slot("충전", "choice", options = listOf("급속", "완속", "상관없음"), hint = ""),
        ),
        "지금 갈 수 있는 응급실 찾아 줘" to listOf(
            Slot("누가", "choice", options = listOf("어른", "아이(소아)"), hint = ""),
        ),
        "고속도로 지금 막히는지 알려 줘" to listOf(
            Slot("목적지", "text", hint = "예: 가려는 도시나 휴게소·IC"),
        ),
        "명절 기차표 예매 열리는 날 챙겨 줘" to listOf(
            Slot("명절", "choice", options = listOf("설", "추석"), hint = ""),
            Slot("노선", "choice", options = listOf("경부선", "호남선", "전라선", "강릉선", "상관없음"), hint = ""),
        ),
        "축의금 얼마 내야 할지 알려 줘" to listOf(
            Slot("경조사", "choice", options = listOf("결혼식", "장례식", "돌잔치", "개업"), hint = ""),
            Slot("사이", "choice", options = listOf("직장 동료", "친한 친구", "친척", "지인"), hint = ""),
            Slot("참석", "choice", options = listOf("직접 가요", "못 가요"), hint = ""),
        ),
        "연말정산 미리 챙겨 줘" to listOf(
            Slot("해당하는 것", "choice", options = listOf("월세 살아요", "부양가족 있어요", "기부했어요", "해당 없음"), hint = ""),
        ),
        "숨은 내 돈 찾아 줘" to listOf(
            Slot("먼저 볼 것", "choice", options = listOf("전부 차례로", "휴면예금·계좌", "보험금", "통신비 환급", "건강보험 환급금", "세금 환급금"), hint = ""),
        ),
        "내 과태료 범칙금 확인해 줘" to listOf(
            Slot("무엇", "choice", options = listOf("교통 과태료·범칙금", "하이패스 미납", "주정차 위반"), hint = ""),
        ),

        "자동차 검사랑 보험 만기 챙겨 줘" to listOf(
            Slot("검사 만료일", "text", hint = "예: 2027년 3월 10일 (모르면 비워 두세요)", required = true),
            Slot("보험 만기일", "text", hint = "모르면 비워 두세요", required = true),
        ),
        "운전면허 갱신이랑 여권 만료 챙겨 줘" to listOf(
            Slot("무엇", "choice", options = listOf("운전면허", "여권", "둘 다"), hint = ""),
            Slot("만료일", "text", hint = "모르면 비워 두세요", required = true),
        ),
        "주민등록등본 발급 도와줘" to listOf(
            Slot("서류", "choice", options = listOf("주민등록등본", "주민등록초본", "가족관계증명서", "건강보험 자격득실확인서", "소득금액증명", "납세증명서"), hint = ""),
            Slot("받는 방법", "choice", options = listOf("온라인 발급(PDF)", "프린터 출력"), hint = ""),
        ),
        "이사 전입신고 확정일자 챙겨 줘" to listOf(
            Slot("이사 날짜", "date", hint = ""),
            Slot("집", "choice", options = listOf("전세", "월세", "자가"), hint = ""),
        ),
        "맞춤법 검사해 줘" to listOf(
            Slot("글", "text", hint = "검사할 글을 붙여 넣으세요"),
        ),
        "이 약 같이 먹어도 되는지 봐 줘" to listOf(
            Slot("약 이름", "text", hint = "약 이름을 쉼표로 (약 봉투 사진을 붙여도 돼요)"),
        ),
        "통신비 줄일 방법 찾아 줘" to listOf(
            Slot("통신사", "choice", options = listOf("SKT", "KT", "LG U+", "알뜰폰"), hint = ""),
            Slot("한 달 요금", "choice", options = listOf("3만 원 이하", "3~5만 원", "5~8만 원", "8만 원 이상"), hint = ""),
            Slot("데이터", "choice", options = listOf("많이 써요", "보통", "거의 안 써요"), hint = ""),
        ),
        "K패스랑 기후동행카드 뭐가 이득인지 계산해 줘" to listOf(
            Slot("한 달 이용", "choice", options = listOf("15회 미만", "15~30회", "30~50회", "50회 이상"), hint = ""),
            Slot("주로 타는 곳", "choice", options = listOf("서울 안", "서울↔경기·인천", "그 밖 지역"), hint = ""),
            Slot("나이", "choice", options = listOf("만 19~34세", "만 35~64세", "만 65세 이상"), hint = ""),
        ),
        "실손보험 청구 도와줘" to listOf(
            Slot("보험사", "text", hint = ""),
            Slot("진료", "choice", options = listOf("통원", "입원", "약값"), hint = ""),
        ),
        "우리 아이 예방접종 챙겨 줘" to listOf(
            Slot("아이 생년월일", "text", hint = "예: 2025-03-05"),
        ),
        "예비군 민방위 훈련 일정 챙겨 줘" to listOf(
            Slot("무엇", "choice", options = listOf("예비군", "민방위"), hint = ""),
        ),
        "설 추석 명절 준비 챙겨 줘" to listOf(
            Slot("명절", "choice", options = listOf("설", "추석"), hint = ""),
            Slot("챙길 것", "choice", options = listOf("전부", "선물", "용돈·세뱃돈", "차례상 장보기", "귀성길"), hint = ""),
        ),
        "떼인 돈 받는 방법 도와줘" to listOf(
            Slot("금액", "choice", options = listOf("100만 원 이하", "100만~3천만 원", "3천만 원 초과"), hint = ""),
            Slot("증거", "choice", options = listOf("계약서·차용증 있음", "이체 내역만 있음", "문자·카톡만 있음"), hint = ""),
        ),

        "이 사업자 믿을 만한지 확인해 줘" to listOf(
            Slot("사업자번호", "text", hint = "10자리 (모르면 상호를 적어 주세요)"),
        ),
        "근처 주차장 찾아 줘" to listOf(
            Slot("어디 근처", "text", hint = "비우면 지금 있는 곳", required = true),
        ),
        "아침에 전화로 깨워 줘" to listOf(Slot("시각", "time", hint = "", options = listOf("06:00", "06:30", "07:00", "07:30", "08:00")), Slot("언제", "choice", hint = "", options = listOf("내일 한 번", "평일마다", "매일"))),
        "정한 시간에 할 일 알려 줘" to listOf(Slot("할 일", "text", hint = "예: 은행 가기"), DATE, TIME),
        "할 일 추가해 줘" to listOf(Slot("할 일", "text", hint = ""), Slot("기한", "date", hint = "", required = true)),
        "가족 생일 챙겨 줘" to listOf(Slot("누구", "text", hint = ""), Slot("생일", "text", hint = "예: 3월 5일 (음력이면 '음력' 붙이기)")),

        "가게에 대신 전화해서 물어봐 줘" to listOf(Slot("가게 종류", "choice", options = listOf("식당", "카페", "미용실", "네일·속눈썹", "세탁소", "꽃집", "정비소"), hint = ""), place("가게"), Slot("물어볼 것", "choice", options = listOf("영업시간", "예약 가능한지", "재고 있는지", "가격"))),
        "고객센터에 대신 전화해 줘" to listOf(Slot("회사", "text", hint = ""), Slot("용건", "text", hint = "")),
        "부모님께 안부 전화 걸어 줘" to listOf(Slot("누구", "choice", options = listOf("엄마", "아빠"), hint = ""), Slot("물어볼 것", "text", hint = "", required = true)),
        "놓친 전화 다시 걸어서 용건 물어봐 줘" to listOf(Slot("누구(번호)", "text", hint = "비우면 가장 최근 놓친 전화", required = true)),
        "병원에 문자로 물어봐 줘" to listOf(place("병원"), Slot("용건", "choice", options = listOf("진료 예약", "진료 가능한 시간", "검사·서류 문의", "비용 문의")), Slot("날짜", "date", hint = "", required = true), Slot("시각", "time", hint = "", required = true)),
        "가게에 문자로 물어봐 줘" to listOf(Slot("가게 종류", "choice", options = listOf("식당", "카페", "미용실", "네일·속눈썹", "세탁소", "꽃집", "정비소"), hint = ""), place("가게"), Slot("물어볼 것", "choice", options = listOf("예약 가능한지", "영업시간", "재고 있는지", "가격"))),
        "여러 사람에게 단체 문자 보내 줘" to listOf(Slot("받는 사람", "text", hint = "이름 여러 명, 쉼표로"), Slot("내용", "text", hint = "")),
        "나중에 보낼 문자 예약해 줘" to listOf(Slot("받는 사람", "text", hint = ""), Slot("내용", "text", hint = ""), DATE, TIME),
        "고맙다는 말 대신 전해 줘" to listOf(Slot("누구", "text", hint = ""), Slot("할 말", "text", hint = ""), Slot("방법", "choice", options = listOf("문자", "전화"))),
        "친구랑 약속 잡아 줘" to listOf(Slot("누구", "text", hint = ""), Slot("언제쯤", "choice", options = listOf("이번 주", "이번 주말", "다음 주")), Slot("무엇", "text", hint = "", required = true)),
        "예약한 숙소에 요청 사항 전해 줘" to listOf(Slot("숙소", "text", hint = ""), Slot("요청", "text", hint = "")),

        "식당 예약해 줘" to listOf(place("식당"), DATE, TIME, PEOPLE),
        "미용실 예약해 줘" to listOf(place("미용실"), DATE, TIME, Slot("시술", "choice", options = listOf("커트", "펌", "염색"))),
        "영화 좋은 자리로 예매해 줘" to listOf(Slot("영화", "text", hint = "비우면 지금 상영작에서 고르기", required = true), DATE, PEOPLE),
        "영화 시간표 찾아 줘" to listOf(Slot("영화", "text", hint = "", required = true), DATE),
        "렌터카 원하는 시간에 예약 도와줘" to listOf(Slot("빌릴 곳", "text", hint = ""), DATE, TIME, Slot("반납", "text", hint = "예: 다음 날 18:00")),
        "골프 티타임 찾아 줘" to listOf(Slot("지역", "text", hint = ""), DATE, PEOPLE),
        "기차표 찾아 줘" to listOf(Slot("출발", "text", hint = ""), Slot("도착", "text", hint = ""), DATE, Slot("시간대", "choice", hint = "", options = listOf("오전", "오후", "저녁", "상관없음")), PEOPLE),
        "고속버스 시간표 찾아 줘" to listOf(Slot("출발", "text", hint = ""), Slot("도착", "text", hint = ""), DATE),
        "항공권 최저가 찾아 줘" to listOf(Slot("출발", "text", hint = "예: 인천", options = emptyList()), Slot("도착", "text", hint = ""), Slot("날짜", "text", hint = "가는 날 ~ 오는 날", options = emptyList()), PEOPLE),
        "숙소 찾아 줘" to listOf(Slot("지역", "text", hint = ""), Slot("체크인", "date", hint = "", options = emptyList()), Slot("박", "count", hint = "", options = emptyList()), PEOPLE),
        "여행 일정 짜 줘" to listOf(Slot("어디", "text", hint = "", options = emptyList()), Slot("기간", "text", hint = "예: 11/21~11/23", options = emptyList())),
        "내 비행기 지연되는지 봐 줘" to listOf(Slot("편명", "text", hint = "예: KE123", options = emptyList())),
        "지금 문 연 병원 찾아 줘" to listOf(Slot("진료과", "choice", hint = "", options = listOf("상관없음", "소아과", "이비인후과", "내과", "정형외과", "피부과", "치과", "안과")), Slot("증상", "text", hint = "", required = true)),
        "이 물건 최저가 찾아 줘" to listOf(Slot("물건", "text", hint = "상품명이나 모델명", options = emptyList())),
        "쿠팡에서 물건 찾아서 담아 줘" to listOf(Slot("물건", "text", hint = "", options = emptyList())),
        "지난번 산 물건 다시 주문해 줘" to listOf(Slot("물건", "text", hint = "", options = emptyList())),
        "당근에서 매물 찾아 줘" to listOf(Slot("물건", "text", hint = "", options = emptyList()), Slot("최대 가격", "text", hint = "", options = emptyList(), required = true)),
        "다이소에서 물건 찾아 줘" to listOf(Slot("물건", "text", hint = "", options = emptyList())),
        "물건 가격 흐름 알려 줘" to listOf(Slot("물건", "text", hint = "", options = emptyList())),
        "배달 음식 비교해 줘" to listOf(Slot("메뉴", "text", hint = "", options = emptyList())),
        "관심 종목 시세 알려 줘" to listOf(Slot("종목", "text", hint = "예: 삼성전자, 테슬라", options = emptyList())),
        "관심 종목 크게 움직이면 알려 줘" to listOf(Slot("종목", "text", hint = "", options = emptyList()), Slot("기준", "choice", hint = "", options = listOf("3%", "5%", "10%"))),
        "그림 만들어 줘" to listOf(Slot("무엇", "text", hint = "", options = emptyList()), Slot("느낌", "choice", hint = "", options = listOf("사진처럼", "만화", "수채화", "3D"), required = true), Slot("모양", "choice", hint = "", options = listOf("정사각", "세로", "가로"))),
        "오늘의 운세 타로 심리테스트 봐 줘" to listOf(Slot("무엇", "choice", hint = "", options = listOf("오늘의 운세", "타로", "심리테스트"))),
        "이 문자 번역해 줘" to listOf(Slot("어느 말로", "choice", hint = "", options = listOf("영어", "일본어", "중국어"))),
        "나한테 시험 전화 걸어 줘" to listOf(Slot("언제", "choice", hint = "", options = listOf("지금 바로", "5분 뒤"))),
        "바쁠 때 전화 대신 받아 줘" to listOf(Slot("언제", "choice", hint = "", options = listOf("지금부터 1시간", "오늘 회의 시간", "직접 정하기")), Slot("받을 때 할 말", "text", hint = "예: 회의 중이라 나중에 연락드린다고", required = true)),
        "이 사람 문자 내 말투로 답해 줘" to listOf(Slot("누구", "text", hint = "이름이나 번호"), Slot("답장 방향", "choice", hint = "", options = listOf("알겠다고", "정중히 거절", "나중에 연락", "직접 적기"))),
        "이 번호 스팸인지 확인해 줘" to listOf(Slot("번호", "text", hint = "예: 010-…, 02-…")),
        "연락처에서 사람 찾아 줘" to listOf(Slot("누구", "text", hint = "이름 일부·회사·직함")),
        "단톡방 놓친 얘기 요약해 줘" to listOf(Slot("어느 방", "text", hint = "방 이름", required = true), Slot("기간", "choice", hint = "", options = listOf("오늘", "어제부터", "이번 주"))),
        "광고 메일 정리해 줘" to listOf(Slot("메일", "choice", hint = "", options = listOf("네이버", "지메일")), Slot("어떻게", "choice", hint = "", options = listOf("목록만 보여 줘", "보여 주고 지우기는 내가 고를게"))),
        "중요한 메일만 알려 줘" to listOf(Slot("메일", "choice", hint = "", options = listOf("네이버", "지메일")), Slot("기간", "choice", hint = "", options = listOf("오늘", "이번 주"))),
        "이 메일 답장 써 줘" to listOf(Slot("어떤 메일", "text", hint = "보낸 사람이나 제목", options = emptyList()), Slot("답장 방향", "choice", hint = "", options = listOf("수락", "정중히 거절", "확인 질문", "직접 적기"))),
        "내 예약 날짜 맞는지 확인해 줘" to listOf(Slot("무슨 예약", "choice", hint = "", options = listOf("숙소", "항공", "식당", "전부")), Slot("메일", "choice", hint = "", options = listOf("네이버", "지메일"))),
        "안 쓰는 사이트 탈퇴 도와줘" to listOf(Slot("어떻게", "choice", hint = "", options = listOf("가입한 곳 목록부터", "특정 사이트 하나")), Slot("사이트", "text", hint = "특정 사이트일 때", options = emptyList(), required = true)),
        "잊고 있던 구독 찾아서 해지 도와줘" to listOf(Slot("어디서 찾을까요", "choice", hint = "", options = listOf("결제 문자", "메일 영수증", "둘 다"))),
        "다른 AI에 있는 내 정보 옮겨 줘" to listOf(Slot("어느 AI", "choice", hint = "", options = listOf("ChatGPT", "제미나이", "클로드", "기타"))),
        "내 사이즈 기억해 줘" to listOf(Slot("무엇", "choice", hint = "", options = listOf("신발", "상의", "하의", "반지·기타")), Slot("사이즈", "text", hint = "예: 270, M, 30", options = emptyList())),
        "매일 아침 브리핑 해 줘" to listOf(Slot("시각", "time", hint = "", options = listOf("06:30", "07:00", "07:30", "08:00")), Slot("넣을 것", "choice", hint = "", options = listOf("날씨·일정", "날씨·일정·뉴스", "날씨·일정·뉴스·환율"))),
        "매일 아침 관심 뉴스 요약해 줘" to listOf(Slot("관심 주제", "text", hint = "예: AI, 부동산, 야구"), Slot("시각", "time", hint = "", options = listOf("07:00", "08:00", "09:00"))),
        "이 캡처 일정 캘린더에 넣어 줘" to listOf(Slot("사진", "choice", hint = "", options = listOf("방금 첨부한 사진", "갤러리 최근 사진")), Slot("알림", "choice", hint = "", options = listOf("하루 전", "1시간 전", "없음"))),
        "이번 주 일정 정리해 줘" to listOf(Slot("기간", "choice", hint = "", options = listOf("오늘", "이번 주", "다음 주"))),
        "매일 운동 습관 챙겨 줘" to listOf(Slot("습관", "text", hint = "예: 걷기 30분, 스쿼트 50개"), Slot("시각", "time", hint = "", options = listOf("07:00", "12:30", "19:00", "21:00")), Slot("요일", "choice", hint = "", options = listOf("매일", "평일", "주말"))),
        "목표 세워 줘" to listOf(Slot("목표", "text", hint = "예: 5kg 감량, 토익 800"), Slot("기간", "choice", hint = "", options = listOf("1개월", "3개월", "6개월"))),
        "출근 루틴 만들어 줘" to listOf(Slot("출근 시각", "time", hint = "", options = listOf("08:00", "08:30", "09:00", "10:00")), Slot("넣을 것", "choice", hint = "", options = listOf("날씨·교통", "날씨·교통·일정"))),
        "비 오면 아침에 알려 줘" to listOf(Slot("알려 줄 시각", "time", hint = "", options = listOf("06:30", "07:00", "07:30")), Slot("어디", "choice", hint = "", options = listOf("지금 있는 곳", "집 근처", "회사 근처"))),
        "이 물건 가격 내려가면 알려 줘" to listOf(Slot("물건", "text", hint = "상품명·모델명"), Slot("원하는 가격", "text", hint = "예: 200000", required = true)),
        "이 사진이랑 비슷한 옷 찾아 줘" to listOf(Slot("사진", "choice", hint = "", options = listOf("방금 첨부한 사진", "갤러리 최근 사진")), Slot("최대 가격", "text", hint = "", required = true)),
        "내 사이즈로 운동화 찾아 줘" to listOf(Slot("사이즈", "text", hint = "예: 270", options = emptyList()), Slot("브랜드", "text", hint = "", options = emptyList(), required = true), Slot("최대 가격", "text", hint = "", options = emptyList(), required = true)),
        "내 택배 어디쯤 왔는지 알려 줘" to listOf(Slot("송장 번호", "text", hint = "비우면 문자에서 찾기", options = emptyList(), required = true)),
        "내 기프티콘 정리해 줘" to listOf(Slot("어디서", "choice", hint = "", options = listOf("갤러리 사진", "카카오톡 선물함"))),
        "이 물건 후기 써 줘" to listOf(Slot("물건", "text", hint = "", options = emptyList()), Slot("별점", "choice", hint = "", options = listOf("5점", "4점", "3점", "2점", "1점")), Slot("한마디 느낌", "text", hint = "내가 쓴 느낌대로만 써요", options = emptyList())),
        "오늘 출석 이벤트 챙겨 줘" to listOf(Slot("어디", "choice", hint = "", options = listOf("네이버", "G마켓", "전부"))),
        "내가 받을 수 있는 정부 혜택 찾아 줘" to listOf(Slot("나이", "text", hint = "예: 34", options = emptyList()), Slot("사는 곳", "text", hint = "시·구", options = emptyList()), Slot("상황", "choice", hint = "", options = listOf("직장인", "자영업", "학생", "구직 중", "육아 중", "어르신"))),
        "이번 달 세금 신고 기한 알려 줘" to listOf(Slot("나는", "choice", hint = "", options = listOf("직장인", "자영업", "프리랜서"))),
        "근로장려금 받을 수 있는지 확인해 줘" to listOf(Slot("가구", "choice", hint = "", options = listOf("1인", "맞벌이", "홑벌이")), Slot("작년 소득", "text", hint = "대략, 만 원 단위", options = emptyList(), required = true)),
        "매달 나가는 돈 정리해 줘" to listOf(Slot("어디서", "choice", hint = "", options = listOf("결제 문자", "가계부 기록", "둘 다"))),
        "이번 달 지출 정리해 줘" to listOf(Slot("기간", "choice", hint = "", options = listOf("이번 달", "지난달"))),
        "이 영수증 정리해 줘" to listOf(Slot("사진", "choice", hint = "", options = listOf("방금 첨부한 사진", "갤러리 최근 사진"))),
        "경조사비 기록해 줘" to listOf(Slot("누구", "text", hint = "", options = emptyList()), Slot("무슨 일", "choice", hint = "", options = listOf("결혼", "장례", "돌잔치", "생일")), Slot("금액", "text", hint = "예: 100000", options = emptyList())),
        "환율 알려 줘" to listOf(Slot("통화", "choice", hint = "", options = listOf("달러", "엔", "유로", "위안")), Slot("금액", "text", hint = "예: 100", options = emptyList(), required = true)),
        "오늘 금값이랑 코스피 알려 줘" to listOf(Slot("볼 것", "choice", hint = "", options = listOf("금값·코스피", "코스피·코스닥", "금·은"))),
        "비트코인 시세랑 뉴스 알려 줘" to listOf(Slot("코인", "choice", hint = "", options = listOf("비트코인", "이더리움", "리플"))),
        "지금 내 위를 나는 비행기 보여 줘" to listOf(Slot("어디", "choice", hint = "", options = listOf("지금 있는 곳", "인천공항", "김포공항"))),
        "여행 갈 나라 경보 알려 줘" to listOf(Slot("나라", "text", hint = "", options = emptyList())),
        "공항 출국장 혼잡 알려 줘" to listOf(Slot("공항", "choice", hint = "", options = listOf("인천 1터미널", "인천 2터미널", "김포"))),
        "이번 주말 갈 만한 곳 찾아 줘" to listOf(Slot("지역", "text", hint = "예: 서울 마포", options = emptyList()), Slot("누구랑", "choice", hint = "", options = listOf("혼자", "연인", "아이", "친구", "부모님")), Slot("실내·실외", "choice", hint = "", options = listOf("상관없음", "실내", "실외"))),
        "예약 열리는 날 알려 줘" to listOf(Slot("어디", "text", hint = "예: 경복궁 야간관람, 화담숲", options = emptyList())),
        "공항 주차 자리 남았는지 봐 줘" to listOf(Slot("공항", "choice", hint = "", options = listOf("인천 1터미널", "인천 2터미널", "김포")), Slot("날짜", "date", hint = "", options = emptyList())),
        "공항버스 시간표 알려 줘" to listOf(Slot("타는 곳", "text", hint = "동네나 정류장", options = emptyList()), Slot("공항", "choice", hint = "", options = listOf("인천 1터미널", "인천 2터미널", "김포"))),
        "공항 환전소 찾아 줘" to listOf(Slot("공항", "choice", hint = "", options = listOf("인천 1터미널", "인천 2터미널", "김포")), Slot("통화", "choice", hint = "", options = listOf("달러", "엔", "유로"))),
        "가 볼 만한 곳 찾아 줘" to listOf(Slot("지역", "text", hint = "", options = emptyList()), Slot("무엇", "choice", hint = "", options = listOf("맛집", "카페", "볼거리", "전부"))),
        "항공권 가격 흐름 알려 줘" to listOf(Slot("출발", "text", hint = "예: 인천", options = emptyList()), Slot("도착", "text", hint = "", options = emptyList())),
        "회사까지 가장 빠른 길 알려 줘" to listOf(Slot("회사 위치", "text", hint = "비우면 저장해 둔 회사", options = emptyList(), required = true), Slot("이동", "choice", hint = "", options = listOf("대중교통", "자동차"))),
        "우리 집 앞 버스 언제 와" to listOf(Slot("정류장", "text", hint = "비우면 저장해 둔 집 앞", options = emptyList(), required = true), Slot("버스 번호", "text", hint = "", options = emptyList(), required = true)),
        "근처 조용한 카페 찾아 줘" to listOf(Slot("어디", "choice", hint = "", options = listOf("지금 있는 곳", "집 근처", "회사 근처")), Slot("원하는 것", "choice", hint = "", options = listOf("조용한", "콘센트 있는", "넓은", "디저트 맛있는"))),
        "아파트 실거래가 알려 줘" to listOf(Slot("지역·단지", "text", hint = "예: 마포구 공덕동, ○○아파트", options = emptyList())),
        "분리수거 날 알려 줘" to listOf(Slot("동네", "text", hint = "비우면 지금 위치", options = emptyList(), required = true)),
        "우리 동네 소식 알려 줘" to listOf(Slot("동네", "text", hint = "비우면 지금 위치", options = emptyList(), required = true)),
        "오늘 날씨 어때" to listOf(Slot("언제", "choice", hint = "", options = listOf("지금", "오늘", "내일", "이번 주")), Slot("어디", "choice", hint = "", options = listOf("지금 있는 곳", "집 근처", "회사 근처"))),
        "다음 연휴 언제야" to listOf(Slot("궁금한 것", "choice", hint = "", options = listOf("날짜만", "날짜와 연차 쓰면 쉬는 날"))),
        "오늘 점심 뭐 먹지" to listOf(Slot("끌리는 것", "choice", hint = "", options = listOf("한식", "중식", "일식", "양식", "가볍게", "상관없음")), Slot("어디", "choice", hint = "", options = listOf("지금 있는 곳", "집 근처", "회사 근처"))),
        "우리 아이 학교 급식 알려 줘" to listOf(Slot("학교 이름", "text", hint = "", options = emptyList()), Slot("언제", "choice", hint = "", options = listOf("오늘", "내일", "이번 주"))),
        "LH 임대 공고 알려 줘" to listOf(Slot("지역", "text", hint = "시·도", options = emptyList()), Slot("종류", "choice", hint = "", options = listOf("행복주택", "국민임대", "전세임대", "전부"))),
        "지금 주요 뉴스 알려 줘" to listOf(Slot("분야", "choice", hint = "", options = listOf("전체", "경제", "IT", "스포츠", "연예"))),
        "지금 문 연 약국 찾아 줘" to listOf(Slot("어디", "choice", hint = "", options = listOf("지금 있는 곳", "집 근처", "회사 근처"))),
        "올해 건강검진 챙겨 줘" to listOf(Slot("태어난 해", "text", hint = "예: 1985", options = emptyList())),
        "미세먼지 나쁘면 알려 줘" to listOf(Slot("알려 줄 시각", "time", hint = "", options = listOf("07:00", "08:00")), Slot("어디", "choice", hint = "", options = listOf("지금 있는 곳", "집 근처", "회사 근처"))),
        "이 주제로 보고서 써 줘" to listOf(Slot("주제", "text", hint = "", options = emptyList()), Slot("길이", "choice", hint = "", options = listOf("1쪽", "3쪽", "자세히")), Slot("누가 읽나요", "text", hint = "예: 팀장님, 고객", options = emptyList(), required = true)),
        "유튜브 쇼츠 계속 틀어 줘" to listOf(Slot("얼마나", "choice", hint = "", options = listOf("10분", "30분", "1시간", "멈출 때까지"))),
        "회의 녹음 시작해 줘" to listOf(Slot("어떻게", "choice", hint = "", options = listOf("지금 녹음", "녹음 파일 불러오기", "지난 회의록 보기"))),
        "오늘 회의 내용 노션에 정리해 줘" to listOf(Slot("회의 내용", "choice", hint = "", options = listOf("녹음 파일", "메모 붙여넣기", "방금 대화"))),
        "이 사진으로 블로그 글 써 줘" to listOf(Slot("주제", "text", hint = "예: 성수동 카페 후기", options = emptyList()), Slot("말투", "choice", hint = "", options = listOf("친근하게", "정보 위주", "짧게"))),
        "이 유튜브 영상 요약해 줘" to listOf(Slot("영상 주소", "text", hint = "", options = emptyList())),
        "이 기사 요약해 줘" to listOf(Slot("기사 주소", "text", hint = "", options = emptyList())),
        "이거 조사해서 정리해 줘" to listOf(Slot("무엇을", "text", hint = "", options = emptyList()), Slot("깊이", "choice", hint = "", options = listOf("한 장 요약", "자세히 비교"))),
        "면접 연습 같이 해 줘" to listOf(Slot("지원 직무", "text", hint = "", options = emptyList()), Slot("언어", "choice", hint = "", options = listOf("한국어", "영어"))),
        "주말에 볼 영화 추천해 줘" to listOf(Slot("장르", "choice", hint = "", options = listOf("상관없음", "액션", "코미디", "로맨스", "스릴러", "애니")), Slot("어디서", "choice", hint = "", options = listOf("극장", "OTT"))),
        "새 시즌 나오면 알려 줘" to listOf(Slot("작품", "text", hint = "", options = emptyList())),
        "좋아하는 가수 일정 알려 줘" to listOf(Slot("가수", "text", hint = "", options = emptyList())),
        "응원하는 팀 경기 알려 줘" to listOf(Slot("팀", "text", hint = "예: LG 트윈스, 토트넘", options = emptyList())),
        "오늘 운세 봐 줘" to listOf(Slot("생년월일", "text", hint = "예: 1990-05-03", options = emptyList())),
        "인스타 맞팔 정리해 줘" to listOf(Slot("파일", "choice", hint = "", options = listOf("내보내기 파일 있음", "파일 받는 법부터"))),
        "이 영상 저장해 줘" to listOf(Slot("영상 주소", "text", hint = "", options = emptyList())),
        "리그 순위 보여 줘" to listOf(Slot("리그", "choice", hint = "", options = listOf("KBO", "K리그", "EPL", "MLB", "NBA"))),
        "요즘 박스오피스 알려 줘" to listOf(Slot("어디", "choice", hint = "", options = listOf("한국", "미국"))),
        "OTT 인기 순위 알려 줘" to listOf(Slot("서비스", "choice", hint = "", options = listOf("넷플릭스", "티빙", "디즈니+", "쿠팡플레이"))),
        "이번 주 음악방송 라인업 알려 줘" to listOf(Slot("가수", "text", hint = "비우면 전체", options = emptyList(), required = true)),
        "나한테 맞는 체험단 찾아서 신청해 줘" to listOf(Slot("관심 분야", "text", hint = "예: 화장품, 육아용품", options = emptyList()), Slot("사는 곳", "text", hint = "방문형일 때", options = emptyList(), required = true)),
        "사라질 포인트랑 마일리지 챙겨 줘" to listOf(Slot("쓰는 카드·항공사", "text", hint = "예: 신한카드, 대한항공", options = emptyList())),
        "안 쌓인 비행 마일리지 사후적립해 줘" to listOf(Slot("항공사", "choice", hint = "", options = listOf("대한항공", "아시아나", "기타")), Slot("기간", "text", hint = "예: 올해", options = emptyList())),
        "내가 받을 문화 에너지 지원 찾아 줘" to listOf(Slot("나이", "text", hint = "", options = emptyList()), Slot("사는 곳", "text", hint = "", options = emptyList()), Slot("소득", "choice", hint = "", options = listOf("기초·차상위", "해당 없음", "모름"))),
        "놓친 한달사용 후기 찾아서 써 줘" to listOf(Slot("어디", "choice", hint = "", options = listOf("네이버쇼핑"))),
        "저장해 둔 가 볼 곳 지도로 정리해 줘" to listOf(Slot("어디 있나요", "choice", hint = "", options = listOf("캡처 사진", "링크", "인스타 저장"))),
        "내 비행기 체크인 열리면 좋은 자리 챙겨 줘" to listOf(Slot("편명", "text", hint = "", options = emptyList()), Slot("출발 날짜", "date", hint = "", options = emptyList()), Slot("원하는 자리", "choice", hint = "", options = listOf("창가", "복도", "앞쪽"))),
        "마일리지 보너스 좌석 남은 날 찾아 줘" to listOf(Slot("항공사", "choice", hint = "", options = listOf("대한항공", "아시아나")), Slot("노선", "text", hint = "예: 인천-뉴욕", options = emptyList()), Slot("기간", "text", hint = "예: 3월", options = emptyList())),
        "여행 계획 짜고 준비 도와줘" to listOf(Slot("어디", "text", hint = "", options = emptyList()), Slot("기간", "text", hint = "예: 12/20~12/24", options = emptyList()), Slot("누구랑", "choice", hint = "", options = listOf("혼자", "연인", "가족", "친구"))),
        "늦지 않게 언제 출발해야 하는지 알려 줘" to listOf(Slot("어디로", "text", hint = "", options = emptyList()), Slot("도착할 시각", "time", hint = "", options = emptyList()), Slot("이동", "choice", hint = "", options = listOf("대중교통", "자동차"))),
        "비행기 지연 보상 청구 도와줘" to listOf(Slot("편명", "text", hint = "", options = emptyList()), Slot("날짜", "date", hint = "", options = emptyList())),
        "미국 ESTA 공식 사이트로 신청 도와줘" to listOf(Slot("출국 날짜", "date", hint = "", options = emptyList())),
        "반려동물이랑 해외 가는 준비 챙겨 줘" to listOf(Slot("나라", "text", hint = "", options = emptyList()), Slot("항공사", "text", hint = "", options = emptyList()), Slot("출국 날짜", "date", hint = "", options = emptyList()), Slot("동물", "choice", hint = "", options = listOf("강아지", "고양이"))),
        "결혼식 장례식 가는 길이랑 화환 챙겨 줘" to listOf(Slot("무슨 일", "choice", hint = "", options = listOf("결혼식", "장례식")), Slot("초대 내용", "choice", hint = "", options = listOf("첨부한 사진", "문자에서 찾기"))),
        "가려는 곳 주차랑 반려견 되는지 확인해 줘" to listOf(Slot("장소", "text", hint = "", options = emptyList()), Slot("확인할 것", "choice", hint = "", options = listOf("주차", "반려견", "둘 다"))),
        "팝업스토어 예약 열리면 챙겨 줘" to listOf(Slot("팝업 이름", "text", hint = "", options = emptyList())),
        "국립공원 야영장 빈자리 나오면 알려 줘" to listOf(Slot("야영장", "text", hint = "", options = emptyList()), Slot("날짜", "date", hint = "", options = emptyList())),
        "내 복권 당첨됐는지 확인해 줘" to listOf(Slot("복권", "choice", hint = "", options = listOf("첨부한 사진", "번호 직접 적기"))),
        "팬사인회 응모 마감 챙겨 줘" to listOf(Slot("가수", "text", hint = "", options = emptyList())),
        "꽉 찬 식당 빈자리 나오면 알려 줘" to listOf(Slot("가게 종류", "choice", hint = "", options = listOf("식당", "미용실", "네일·속눈썹")), Slot("가게", "place", hint = "가게 이름 (모르면 비워 두세요. 근처 후보를 먼저 보여 드려요)", options = emptyList()), Slot("날짜", "date", hint = "", options = emptyList()), Slot("시각", "time", hint = "", options = emptyList())),
        "스키장 여행 챙겨 줘" to listOf(Slot("스키장", "text", hint = "비우면 가까운 곳 추천", options = emptyList(), required = true), Slot("가는 날", "date", hint = "", options = emptyList()), Slot("인원", "count", hint = "", options = emptyList())),
        "내 취향 영화 드라마 추천하고 어디서 보는지 알려 줘" to listOf(Slot("장르", "choice", hint = "", options = listOf("상관없음", "액션", "코미디", "로맨스", "스릴러", "다큐")), Slot("재밌게 본 작품", "text", hint = "", options = emptyList(), required = true)),
        "아이랑 갈 체험 찾아 줘" to listOf(Slot("아이 나이", "text", hint = "예: 6살", options = emptyList()), Slot("지역", "text", hint = "", options = emptyList()), Slot("날짜", "date", hint = "", options = emptyList())),
        "결혼 준비 챙겨 줘" to listOf(Slot("결혼 날짜", "date", hint = "", options = emptyList()), Slot("지금 할 것", "choice", hint = "", options = listOf("처음부터", "예식장", "스드메", "신혼여행"))),
        "부모님 음력 생신 캘린더에 넣어 줘" to listOf(Slot("누구", "choice", hint = "", options = listOf("엄마", "아빠")), Slot("음력 생일", "text", hint = "예: 음력 3월 5일", options = emptyList())),
        "내 차 리콜 대상인지 확인해 줘" to listOf(Slot("차종", "text", hint = "예: 아반떼 CN7", options = emptyList()), Slot("연식", "text", hint = "예: 2021", options = emptyList())),
        "나한테 맞는 청약 공고 알려 줘" to listOf(Slot("지역", "text", hint = "", options = emptyList()), Slot("무주택 여부", "choice", hint = "", options = listOf("무주택", "유주택")), Slot("가구", "choice", hint = "", options = listOf("1인", "신혼부부", "다자녀", "일반"))),
        "조건 맞는 집 찾고 전세사기 위험 봐 줘" to listOf(Slot("지역", "text", hint = "", options = emptyList()), Slot("종류", "choice", hint = "", options = listOf("전세", "월세", "매매")), Slot("예산", "text", hint = "예: 보증금 3억", options = emptyList())),
        "타이어 교체 가격 비교해 줘" to listOf(Slot("차종", "text", hint = "", options = emptyList()), Slot("무엇", "choice", hint = "", options = listOf("윈터타이어", "일반 타이어 교체", "보관"))),
        "대형폐기물 신청해 줘" to listOf(Slot("버릴 것", "text", hint = "예: 소파, 냉장고", options = emptyList()), Slot("사는 구", "text", hint = "비우면 지금 위치", options = emptyList(), required = true)),
        "이사 견적 여러 곳 비교해 줘" to listOf(Slot("무엇", "choice", hint = "", options = listOf("이사", "입주청소", "수리", "인테리어")), Slot("날짜", "date", hint = "", options = emptyList()), Slot("지역", "text", hint = "", options = emptyList())),
        "잃어버린 물건 찾아 줘" to listOf(Slot("물건", "text", hint = "", options = emptyList()), Slot("잃은 곳", "text", hint = "예: 2호선, 강남역 근처", options = emptyList()), Slot("잃은 날", "date", hint = "", options = emptyList())),
        "근처 체육센터 강습 신청 챙겨 줘" to listOf(Slot("종목", "choice", hint = "", options = listOf("수영", "헬스", "요가", "필라테스", "배드민턴")), Slot("어디", "choice", hint = "", options = listOf("지금 있는 곳", "집 근처", "회사 근처"))),
        "이 음식 칼로리 기록해 줘" to listOf(Slot("사진", "choice", hint = "", options = listOf("방금 첨부한 사진", "갤러리 최근 사진")), Slot("끼니", "choice", hint = "", options = listOf("아침", "점심", "저녁", "간식"))),
        "내 명의로 개통된 휴대폰 확인해 줘" to listOf(Slot("무엇부터", "choice", hint = "", options = listOf("개통 내역 확인", "새 개통 막기"))),
        "외국어 말하기 연습 해 줘" to listOf(Slot("언어", "choice", hint = "", options = listOf("영어", "일본어", "중국어")), Slot("상황", "choice", hint = "", options = listOf("여행", "면접", "식당 주문", "자유 대화"))),
        "쇼츠 만들어 줘" to listOf(Slot("재료", "choice", hint = "", options = listOf("갤러리 영상", "갤러리 사진")), Slot("주제", "text", hint = "", options = emptyList(), required = true)),
    )

    /** 이 요청 문장에 붙는 빈칸들. 틀이 없는 요청이면 빈 리스트. */
    fun slotsFor(target: String): List<AskQuestion> =
        (templates[target] ?: emptyList()).map { it.toQuestion() }

    /** 필터형 요청인가. */
    fun hasFilters(target: String): Boolean = target in FILTER_TARGETS

    /**
     * Membership is exact string equality, the same as the template lookup. This set and the
     * templates are kept separately. A sentence can be here with no template, and slotsFor then
     * returns an empty list while hasFilters still returns true. A sentence can also have a
     * template without being here. setOf keeps one copy of a repeated string, so a duplicate entry
     * does not change the result. This property is set when the object is first touched, before
     * any outside call to hasFilters, so its position below that function is fine.
     */
    private val FILTER_TARGETS = setOf("식당 예약해 줘", "미용실 예약해 줘", "맛집 원하는 시간에 예약 도와줘", "골프 티타임 찾아 줘", "고속버스 시간표 찾아 줘", "공항버스 시간표 알려 줘", "숙소 찾아 줘", "항공권 최저가 찾아 줘", "가 볼 만한 곳 찾아 줘", "항공권 가격 흐름 알려 줘", "고속버스 시간표 찾아 줘", "공항버스 시간표 알려 줘", "숙소 찾아 줘", "여행 일정 짜 줘", "오늘 점심 뭐 먹지", "지금 주요 뉴스 알려 줘", "지금 문 연 약국 찾아 줘")

    /** 장소 검색으로 넘길 때 붙이는 안내 문구. */
    fun placeHandoffNote(): String = "(이어서 매핑에서 채워 주세요)"

    /**
     * Nothing in this object checks type. A misspelled type string passes through to answerType
     * unchanged. The options list is not only for "choice". Some "time" slots use it to offer
     * preset times such as "07:00". A "text" slot may also pass emptyList(), which is the same as
     * the default. required and hint are copied as they are and are not interpreted here. Many
     * entries pass hint = "", which matches the default. Fields are vals, so one instance can be
     * shared across templates.
     */
    data class Slot(
        val label: String,
        val type: String, // text | choice | count | date | time | place
        val options: List<String> = emptyList(),
        val required: Boolean = false,
        val hint: String = "",
    )
}

/**
 * Field names change here: type becomes answerType and options becomes choices. Renaming a Slot
 * field means updating this mapping too. Every slotsFor call builds fresh AskQuestion objects, so
 * shared Slot values such as DATE never reach callers as the same instance.
 */
private fun DoForms.Slot.toQuestion(): AskQuestion =
    AskQuestion(label = label, answerType = type, choices = options, required = required, hint = hint)
