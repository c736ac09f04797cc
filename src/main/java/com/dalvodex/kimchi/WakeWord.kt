package com.dalvodex.kimchi

// 호출어(김치야 등)를 찾아 그 뒤에 이어지는 말을 돌려준다.
object WakeWord {
    private val CALL = Regex("""(?:^|\s)(?:김\s?치|킴\s?치|김\s?취)\s?(?:야|아|여|요|양)(?=$|[\s,.!?~])""")
    // 외국어 호출어는 문장 맨 앞에서만 받는다.
    private val CALL_INTL = Regex(
        """(?i)^(?:hey\s+|ok\s+)?(?:kimchi|kim\s?chi|キムチ|きむち|泡菜|辛奇)""" +
            """(?:ちゃん|さん|呀|啊)?(?=$|[\s,.!?~、。，！？])""",
    )

    fun match(said: String): String? {
        val s = said.trim()
        val m = CALL.find(s) ?: CALL_INTL.find(s) ?: return null
        // Example: "김치야, 불 켜줘" yields "불 켜줘"; the comma after the call word is stripped.
        return s.substring(m.range.last + 1).trim().trimStart(',', '.', '!', '?', '~', ' ').trim()
    }

    // 연속 무응답 횟수 → 대기 간격(ms).
    fun backoff(silentRounds: Int): Long =
        when { silentRounds < 5 -> 150L; silentRounds < 20 -> 800L; else -> 3000L }

    // 화면이 켜져 있거나 충전 중일 때만 듣는다. 충전 중이 아니면 배터리가 15%를 넘어야 한다.
    fun shouldListen(screenOn: Boolean, charging: Boolean, battery: Int): Boolean =
        (screenOn || charging) && (charging || battery > 15)
}
