package com.dalvodex.kimchi

import android.content.Context

/**
 * 능력 감지 — "지금 AI 가 이 요청을 실제로 할 수 있나".
 *
 * [missing] 는 요청에 필요한 능력이 빠져 있을 때 알릴 한 줄을 만들고,
 * [prompt] 는 지금 AI 가 못 하는 일(그림·사진)에 대한 안내를 AI 에 붙일 글로 만든다.
 */
object Capability {

    /** 이미지를 읽어야 하는 요청. [canSee] 가 false 면 막는다. */
    internal val VISION = setOf(
        "이 캡처 일정 캘린더에 넣어 줘", "이 사진이랑 비슷한 옷 찾아 줘",
        "내 기프티콘 정리해 줘", "이 영수증 정리해 줘", "이 사진으로 블로그 글 써 줘",
        "이 음식 칼로리 기록해 줘", "쇼츠 만들어 줘"
    )
    /** 녹음해서 소리를 들어야 하는 요청. 키(GPT·제미나이)가 모두 없어야 막힌다 — [canHear] 가 판단한다. */
    internal val AUDIO = setOf("회의 녹음 시작해 줘")
    /** 이미지를 그리는 요청. [canDraw] 가 false 면 막는다. */
    internal val DRAW = setOf("그림 만들어 줘")

    /** 지금 AI 연결이 사진·영상을 볼 수 있나. 엑사원은 못 보고, 딥시크는 flash 모델만 본다. */
    fun canSee(ctx: Context): Boolean = when (AiProviders.current(ctx)) {
        "exaone" -> false
        "deepseek" -> AiProviders.model(ctx, "deepseek").contains("flash")
        else -> true
    }

    /** 지금 녹음해서 소리를 텍스트로 옮길 수 있나. */
    fun canHear(ctx: Context): Boolean =
        Prefs.getGptKey(ctx).isNotEmpty() || AiProviders.key(ctx, "gemini").isNotEmpty()

    /** 지금 이미지를 만들 수 있나. GPT 키, OAuth 로그인, 제미나이 키 중 하나만 있으면 된다. */
    fun canDraw(ctx: Context): Boolean =
        Prefs.getGptKey(ctx).isNotEmpty() || Prefs.getOauthLoggedIn(ctx) || AiProviders.key(ctx, "gemini").isNotEmpty()

    /** 지금 이 요청에 필요한 능력이 빠져 있으면 그 사실을 한 줄로, 아니면 null. */
    fun missing(ctx: Context, koAsk: String): String? {
        // first throws if the current provider id is not in ALL; the label is looked up even when
        // nothing turns out to be missing.
        val ai = AiProviders.ALL.first { it.id == AiProviders.current(ctx) }.label
        return when {
            // Checked in this order, so only the first missing capability is reported.
            koAsk in VISION && !canSee(ctx) -> tr(ctx, R.string.cap_vision, ai)
            koAsk in AUDIO && !canHear(ctx) -> tr(ctx, R.string.cap_audio)
            koAsk in DRAW && !canDraw(ctx) -> tr(ctx, R.string.cap_draw)
            else -> null
        }
    }

    /**
     * AI 에 붙는 안내. 그림을 만들 수 없을 때의 안내가 먼저, 사진을 볼 수 없을 때의 안내가 그 뒤에 붙는다.
     * 둘 다 할 수 있으면 빈 문자열.
     */
    fun prompt(ctx: Context): String {
        // The draw note comes first, so when both apply it precedes the vision note; when neither
        // applies the result is "".
        val note = StringBuilder(drawNote(ctx))
        if (!canSee(ctx)) {
            val ai = AiProviders.ALL.first { it.id == AiProviders.current(ctx) }.label
            // Starts with a blank line like drawNote, so each note stays separate from the text
            // before it.
            note.append("\n\n[지금 AI 의 한계] 이 AI 는 사진·영상 화면을 볼 수 없고 소리도 들을 수 없다. ")
                .append("사진이 첨부되면('[사진은 이 AI 가 볼 수 없음]') 짐작해서 답하지 말고, ")
                .append("먼저 '지금 AI($ai)는 사진을 볼 수 없어요. 설정 › AI 연결에서 GPT·제미나이·클로드로 바꾸면 돼요'라고 한 줄로 알린다. ")
                .append("사진이 첨부되지 않았으면 이 이야기는 절대 꺼내지 않는다.")
        }
        return note.toString()
    }

    /** 그림을 만들 수단이 아예 없을 때만 붙는 안내. */
    private fun drawNote(ctx: Context): String {
        // An empty string adds nothing, so prompt then holds only the vision note, if any.
        if (canDraw(ctx)) return ""
        val ai = AiProviders.ALL.first { it.id == AiProviders.current(ctx) }.label
        return "\n\n[그림] 지금 연결된 AI 로는 그림을 만들 수 없다. 그림·이미지 만들기를 부탁받으면 되묻지 말고 " +
            "'지금 AI($ai)는 그림을 못 만들어요. 설정 › AI 연결에서 GPT나 제미나이를 연결하면 돼요'라고 한 줄로 알린다."
    }
}
