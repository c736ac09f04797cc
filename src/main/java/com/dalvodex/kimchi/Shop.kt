/*
 * Shop holds the fixed settings for a shop booking assistant. These are the preference entry
 * names, a date format, weekday labels and an instruction text for handling phone call records. It
 * also holds a catalogue of business presets and two patterns that sort incoming texts into
 * booking-related or unrelated ones. Everything lives in one Kotlin object, built once on first
 * access and shared by every caller.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.HashSet
import java.util.Locale

/**
 * Being an object, its lists and compiled patterns are created once, the first time any member is
 * touched.
 */
object Shop {
    /**
     * These three strings name separate entries in the same preference file, so renaming one
     * leaves data saved under the old name unread.
     */
    private const val KEY = "shop_profile"
    private const val BOOK = "shop_bookings"
    private const val TALK = "shop_talks"

    /**
     * A single shared formatter writes a four-digit year, two-digit month and two-digit day joined
     * by hyphens.
     */
    private val DAY = SimpleDateFormat("yyyy-MM-dd", Locale.KOREA)

    /**
     * The order runs from Sunday to Saturday, so index 0 is Sunday and index 6 is Saturday.
     */
    val WEEK = listOf("일", "월", "화", "수", "목", "금", "토")

    /**
     * Every call opens the same private file by name, and Android hands back one cached instance
     * per name, so repeated calls see the same data.
     */
    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    /**
     * The raw string has no trimIndent, so its leading newline and indentation are part of the
     * text. It says the input is a call record, and the agreed date, time, menu, party size and
     * name are copied from it. If nothing was settled, intent is ask or other and reply is left
     * empty.
     */
    private const val CALL_RULE = """
            - 지금 입력은 문자가 아니라 가게 AI 가 받은 전화 통화 기록이다. 통화에서 손님과 정한 예약을 그대로 옮긴다(손님이 확인한 날짜·시각·메뉴·인원·성함).
            - reply 는 통화가 끝난 뒤 손님에게 보낼 확인 문자다. 통화에서 예약이 정해지지 않았으면(문의만 했거나 중간에 끊김) intent 는 ask 또는 other 로 하고 reply 는 빈칸으로 둔다."""

    /**
     * Items hold one menu per line, some without minutes or price. Overnight types use 1440
     * minutes, which is 24 × 60, one whole day. Entries given six arguments rely on Preset's
     * default for the last one.
     */
    private val PRESETS = listOf(
        // group, title, minutes, staff, items(한 줄에 메뉴 하나), label, escalate
        Preset("미용·뷰티", "미용실", 30, 1, "컷트 30분 20000원\n펌 120분 80000원\n염색 90분 70000원",
            "시술 종류"),
        Preset("미용·뷰티", "바버샵", 40, 1, "컷트 40분 25000원\n면도 20분 15000원",
            "시술 종류"),
        Preset("미용·뷰티", "네일", 60, 1, "젤네일 60분 50000원\n젤 제거 30분 10000원\n패디 70분 60000원",
            "시술 종류"),
        Preset("미용·뷰티", "속눈썹·왁싱", 60, 1, "속눈썹 연장 90분 60000원\n속눈썹 펌 60분 40000원\n왁싱 30분 30000원",
            "시술 종류"),
        Preset("미용·뷰티", "피부관리", 60, 1, "기본 관리 60분 60000원\n스페셜 관리 90분 100000원",
            "관리 종류"),
        Preset("미용·뷰티", "마사지·스파", 60, 2, "전신 60분 70000원\n전신 90분 100000원\n발 40분 40000원",
            "코스·인원", true),
        Preset("미용·뷰티", "반영구·타투", 120, 1, "눈썹 반영구 120분 200000원\n리터치 60분 50000원",
            "시술 종류"),
        Preset("미용·뷰티", "메이크업", 60, 1, "메이크업 60분 80000원\n헤어·메이크업 90분 130000원",
            "행사 종류"),

        Preset("음식점", "식당", 30, 4, "", "인원", true),
        Preset("음식점", "고깃집·회식", 30, 4, "", "인원·룸 여부", true),
        Preset("음식점", "일식·오마카세", 120, 1, "런치 오마카세 90분 60000원\n디너 오마카세 120분 120000원",
            "인원·코스", true),
        Preset("음식점", "카페·디저트", 30, 4, "", "인원", true),
        Preset("음식점", "술집·바", 30, 4, "", "인원", true),
        Preset("음식점", "케이크·주문 제작", 30, 3, "레터링 케이크 1호 35000원\n레터링 케이크 2호 45000원",
            "크기·문구·찾는 시각"),
        Preset("음식점", "단체·도시락", 60, 2, "도시락 9000원\n단체 뷔페 1인 15000원",
            "수량·받는 곳", true),

        Preset("병원·건강", "의원·내과", 15, 2, "진료 15분", "증상"),
        Preset("병원·건강", "치과", 30, 2, "검진 30분\n스케일링 30분\n치료 60분", "증상·치료 내용"),
        Preset("병원·건강", "한의원", 30, 2, "진료·침 30분\n추나 30분", "증상"),
        Preset("병원·건강", "피부과·성형", 30, 2, "상담 30분\n시술 60분", "상담·시술 종류"),
        Preset("병원·건강", "동물병원", 20, 2, "진료 20분\n예방접종 15분\n건강검진 60분", "동물 종류·증상"),
        Preset("병원·건강", "심리상담", 50, 1, "개인 상담 50분 80000원", "상담 내용"),
        Preset("병원·건강", "약국·검진", 15, 2, "", "용건"),

        Preset("운동·레슨", "필라테스·요가", 50, 6, "그룹 수업 50분\n개인 레슨 50분 70000원", "수업 종류", true),
        Preset("운동·레슨", "헬스·PT", 50, 1, "PT 50분 60000원\n체험 PT 50분 30000원", "운동 목적"),
        Preset("운동·레슨", "골프·스크린", 60, 4, "스크린 18홀 120분\n레슨 30분 40000원", "인원·종류", true),
        Preset("운동·레슨", "수영·테니스", 50, 4, "개인 레슨 50분 60000원", "레슨 종류", true),
        Preset("운동·레슨", "학원·과외", 60, 1, "상담 30분\n체험 수업 60분", "학년·과목"),
        Preset("운동·레슨", "음악·댄스 레슨", 60, 1, "개인 레슨 60분 50000원", "악기·종목"),
        Preset("운동·레슨", "공방·원데이 클래스", 120, 6, "원데이 클래스 120분 45000원", "인원", true),

        Preset("숙박·공간", "펜션·민박", 1440, 1, "", "인원·박 수", true),
        Preset("숙박·공간", "캠핑·글램핑", 1440, 4, "", "인원·박 수", true),
        Preset("숙박·공간", "파티룸·공간 대여", 60, 1, "2시간 60000원\n4시간 100000원", "인원·쓰는 시간", true),
        Preset("숙박·공간", "스터디룸·회의실", 60, 3, "4인실 60분 8000원\n8인실 60분 15000원", "인원·쓰는 시간", true),
        Preset("숙박·공간", "연습실·스튜디오 대여", 60, 2, "연습실 60분 10000원", "인원·쓰는 시간", true),
        Preset("숙박·공간", "노래방·방탈출·키즈카페", 60, 3, "", "인원", true),

        Preset("생활 서비스", "사진·스튜디오", 60, 1, "프로필 촬영 60분 150000원\n증명사진 20분 20000원\n가족사진 60분 200000원", "촬영 종류"),
        Preset("생활 서비스", "카센터·정비", 60, 2, "엔진오일 30분\n타이어 교체 60분\n점검 30분", "차종·수리 내용"),
        Preset("생활 서비스", "세차·디테일링", 60, 2, "손세차 60분 40000원\n실내 클리닝 120분 100000원", "차종"),
        Preset("생활 서비스", "반려동물 미용", 120, 2, "소형견 미용 120분 50000원\n목욕 60분 30000원", "견종·몸무게"),
        Preset("생활 서비스", "반려동물 호텔·유치원", 1440, 6, "", "견종·맡기는 기간"),
        Preset("생활 서비스", "청소·이사", 240, 1, "", "주소·평수"),
        Preset("생활 서비스", "수리·설치", 60, 2, "", "고장 내용·주소"),
        Preset("생활 서비스", "세탁·수선", 30, 3, "", "맡길 옷"),
        Preset("생활 서비스", "꽃집", 30, 3, "꽃다발 30000원\n꽃바구니 50000원", "용도·찾는 시각"),
        Preset("생활 서비스", "부동산·상담", 30, 1, "", "상담 내용"),

        Preset("그 밖", "그 밖", 60, 1, "", "용건")
    )

    // 예약과 무관한 문자(인증·광고·금융·배송 알림)를 거르는 패턴
    private val NOT = Regex("인증번호|인증\\s*코드|OTP|본인확인|\\(광고\\)|\\[광고\\]|수신거부|Web발신|국제발신|승인\\s|입금|출금|결제\\s*완료|택배|배송|운송장")

    // 예약·문의로 볼 만한 문자를 고르는 패턴
    private val YES = Regex("예약|가능|자리|되나요|될까요|할 수 있|몇\\s*시|언제|오늘|내일|모레|이번\\s*주|다음\\s*주|\\d+\\s*시|\\d+\\s*명|\\d+\\s*월|취소|변경|미뤄|당겨|문의|영업|주차|가격|얼마")

    /**
     * Each add, remove or contains is atomic on its own, and add returns false for a string
     * already present. Iterating still needs a manual lock on the set.
     */
    private val running: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

}
