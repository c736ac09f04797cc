package com.dalvodex.kimchi

// Lookup tables of Korean option lists and the map that pairs each form topic with its list of choices.
class DoForms {

    companion object {
        /**
         * AREA is the value for "지역". Its first two entries match the leading choices of "동네" and
         * "지역·단지", which are written out separately.
         */
        private val AREA = listOf("지금 있는 곳", "집 근처", "서울", "경기", "인천", "부산", "제주")
        /**
         * CITY is not mapped directly. "사는 곳" builds a new list by putting "지금 있는 곳" in front of
         * it, giving 8 choices: "지금 있는 곳", then the seven cities in this order.
         */
        private val CITY = listOf("서울", "경기", "인천", "부산", "대구", "대전", "광주")
        /**
         * "누구" and "받는 사람" both point to this one list instance, so editing it changes the choices
         * for both topics.
         */
        private val PEOPLE_FALLBACK = listOf("엄마", "아빠", "배우자", "친구", "직장 동료")
        private val GOODS = listOf("생수", "휴지", "세제", "물티슈", "커피", "라면")
        /**
         * Each key is a form topic and its value is the ordered list of choices offered for it.
         * mapOf keeps insertion order, and if a key appears twice the later pair silently replaces
         * the earlier one. Looking up a topic not listed gives null, not an empty list.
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

    }
}
