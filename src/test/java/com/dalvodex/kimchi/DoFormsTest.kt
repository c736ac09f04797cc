package com.dalvodex.kimchi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DoFormsTest {
    @Test fun mergedFormsPresetFromTheSuggestionMapAndComposeBlanks() {
        val key = "나한테 맞는 체험단 찾아서 신청해 줘"
        val (field, home) = DoForms.slots(key)
        // "사는 곳" 은 제안 목록(S)의 첫 칸 "지금 있는 곳"을 기본값으로 받는다 — 빈칸으로 두는 칸이라 "".
        assertEquals("지금 있는 곳", DoForms.suggest(key, home).first())
        assertEquals("", DoForms.preset(key, home))
        assertEquals("지금 있는 곳", DoForms.preset("아이랑 갈 체험 찾아 줘", DoForms.Slot("지역", "text")))
        assertTrue("복사해 둔 주소 쓰기" in DoForms.suggest("이 영상 저장해 줘", DoForms.slots("이 영상 저장해 줘").single()))
        assertEquals("$key\n- 관심 분야: 화장품\n- 사는 곳: 방문형일 때 (빈칸)",
            DoForms.compose(key, listOf(field to "화장품", home to "")))
        // "k:" 키는 틀이 없어도 공용 빈칸으로 열린다.
        assertTrue(DoForms.has("k:없는 키") && DoForms.slots("k:없는 키").single().key == "무엇을")
    }
}
