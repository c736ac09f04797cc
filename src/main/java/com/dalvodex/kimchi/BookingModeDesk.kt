package com.dalvodex.kimchi

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * kimchi: 예약 모드 데스크.
 *
 * 채팅으로 들어온 짧은 말에서 예약 모드 켜기·끄기·현황 보기 요청을 알아보고,
 * 점포 프로필을 고친 뒤 결과 문구와 다음 선택지 카드를 돌려준다.
 */
object BookingModeDesk {

    /** [parse] 가 알아본 요청의 분류다. */
    enum class Ask { ON, OFF, BOARD }

    /** 예약 모드 요청을 알아보는 키워드들. */
    private val mode = Regex("""예약\s*모드|가게\s*모드""")
    private val off = Regex("꺼|끄|그만|해제")
    private val on = Regex("켜|시작|해\\s*줘|해줘|설정")
    private val board = Regex(
        "^(?:오늘|내일|이번\\s*주)?\\s*(?:가게\\s*)?(?:손님\\s*)?예약\\s*(?:현황|장부|목록|리스트|손님|몇\\s*건|들어온\\s*거)"
    )
    private val show = Regex("보여|알려|현황|뭐\\s*있|몇\\s*건|상태")

    /**
     * [text] 를 예약 모드 요청으로 풀이하면 [Ask], 아니면 null 을 돌려준다. 40자가 넘는 말은
     * 보지 않는다. [shopOn] 일 때는 '예약 모드' 라는 말이 없어도 예약 현황 질문을 보드 보기로 받는다.
     */
    fun parse(text: String, shopOn: Boolean): Ask? {
        val t = text.trim()
        // Texts longer than 40 characters after trimming are never read as mode requests.
        if (t.length > 40) return null
        return when {
            // Only the phrase 예약 모드 or 가게 모드 opens the keyword branches. A bare mention with no
            // verb falls through to BOARD.
            mode.containsMatchIn(t) -> when {
                // OFF is tested first because 해제해줘 also matches the on pattern through 해줘. Show is
                // tested before on, so a wording like 예약 모드 설정 보여줘 opens the board.
                off.containsMatchIn(t) -> Ask.OFF
                show.containsMatchIn(t) -> Ask.BOARD
                on.containsMatchIn(t) -> Ask.ON
                else -> Ask.BOARD
            }
            // Without the mode phrase, a text counts only if it begins with a board question,
            // because the pattern is anchored at the start.
            shopOn && board.containsMatchIn(t) -> Ask.BOARD
            else -> null
        }
    }

    private fun reply(say: String, step: String, vararg cards: JSONObject) =
        Reply(say, JSONArray().apply { cards.forEach { put(it) } }, listOf(step))

    private fun choices(question: String, options: List<String>) = JSONObject()
        .put("type", "choices").put("question", question)
        .put("options", JSONArray(options)).put("recommend", 0)

    /**
     * [ask] 를 실행하고, 결과 문구와 다음 선택지 카드를 담은 답을 돌려준다.
     */
    fun run(ctx: Context, ask: Ask, onStep: (String) -> Unit): Reply {
        onStep("예약 모드")
        val profile = Shop.profile(ctx)
        return when (ask) {
            Ask.OFF -> {
                // put changes profile in place and returns it, so later reads of profile in this
                // call see the new flag.
                Shop.saveProfile(ctx, profile.put("on", false))
                CallGuideSync.pushAsync(ctx, true)
                reply(
                    "예약 모드를 껐어요. 이제 손님 전화·문자를 예약으로 받지 않아요. 받아 둔 예약은 그대로 있어요.",
                    "예약 모드",
                    choices(
                        "더 할 일이 있나요?",
                        listOf(
                            "예약 현황 보여줘",
                            "괜찮아",
                        ),
                    ),
                )
            }
            Ask.ON -> {
                Shop.saveProfile(ctx, profile.put("on", true))
                CallGuideSync.pushAsync(ctx, true)
                val line1 = if (AiTel.configured(ctx)) "전화는 못 받을 때 AI가 가게 이름으로 받아 예약을 적어요."
                else "전화 예약은 AI 전화를 연결하면 받을 수 있어요. 지금은 문자 예약만 받아요."
                val line2 =
                    if (Shop.auto(ctx)) "답장은 바로 보내요." else "답장은 초안만 만들고 사장님이 눌러야 나가요."
                val name = profile.optString("name").ifBlank { "가게 이름 없음" }
                val kind = profile.optString("kind").ifBlank { "업종 없음" }
                // optString falls back to 10:00 only when the key is absent. A stored blank hour
                // stays blank, unlike name and kind.
                val open = profile.optString("open", "10:00")
                val close = profile.optString("close", "20:00")
                reply(
                    "예약 모드를 켰어요. 손님 문자의 예약을 받아 장부에 적어요. $line1 $line2\n$name · $kind · $open~$close",
                    "예약 모드",
                    choices("이어서 할까요?",
                        listOf("예약 현황 보여줘", "괜찮아")),
                )
            }
            // recommend -1 replaces the 0 set by choices.
            Ask.BOARD -> reply(
                (if (Shop.on(ctx)) "예약 모드가 켜져 있어요." else "예약 모드는 꺼져 있어요.") +
                    "\n\n" + Shop.board(ctx),
                "예약 모드",
                choices(
                    "이어서 할까요?",
                    listOf(
                        if (Shop.on(ctx)) "예약 모드 꺼줘" else "예약 모드 켜줘",
                        "괜찮아",
                    ),
                ).put("recommend", -1)
            )
        }
    }
}
