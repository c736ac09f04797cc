/*
 * Recognizes short Korean questions about calls the AI phone answered, and replies from AiTel's
 * call records. parse maps text to an Ask or null, and run turns that Ask into a Reply with spoken
 * text, one step label and optional choice cards. The choice options are phrases that parse maps
 * back to Detail or Recent. Both paths number only records whose status is "completed", so "n번"
 * always means the same call.
 */
package com.dalvodex.kimchi

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** "AI 전화가 뭐라고 해놨어?" — AI 전화 기록을 읽어 답한다. */
object AiCallDesk {

    sealed class Ask {
        object Recent : Ask()            // 최근 기록 훑기
        data class Detail(val nth: Int) : Ask()  // nth번째로 끝난 통화 본문
    }

    private val call = Regex("전화|통화")
    private val ai = Regex("AI|에이아이|비서|대신\\s*받|응답\\s*모드|070", RegexOption.IGNORE_CASE)
    private val history = Regex("기록|내역|히스토리|목록|리스트|누가|누구|왔어|왔었|있었")
    private val said = Regex("뭐라고|뭐라\\s*했|뭐랬|무슨\\s*말|내용|대화|받아쓰기|자세히")
    private val other = Regex("걸어|해\\s*줘$|예약|켜|꺼|끄|설정|지침|요금|얼마|결제|방법|어떻게\\s*해")

    fun parse(text: String): Ask? {
        val s = text.trim()
        // Trimmed text longer than 60 characters is never treated as this question.
        if (s.length > 60) return null
        if (!call.containsMatchIn(s) || !ai.containsMatchIn(s)) return null
        val asksSaid = said.containsMatchIn(s)
        // Without a "what was said" word, the text needs a history word and none of the action
        // words such as booking, settings or price.
        if (!asksSaid && (!history.containsMatchIn(s) || other.containsMatchIn(s))) return null
        // For example, "AI 전화 3번 통화 내용" gives Detail(3); a number is clamped to 1..20, and with no
        // number the result is 1.
        return if (asksSaid) Ask.Detail(s.let { nth.find(it) }?.groupValues?.get(1)?.toIntOrNull()?.coerceIn(1, 20) ?: 1)
        else Ask.Recent
    }

    private val nth = Regex("(\\d{1,2})\\s*번")

    private fun reply(say: String, step: String, vararg cards: JSONObject) =
        Reply(say, JSONArray().apply { cards.forEach { put(it) } }, listOf(step))

    private fun choices(question: String, options: List<String>) = JSONObject().put("type", "choices")
        .put("question", question).put("options", JSONArray(options)).put("recommend", 0)

    fun run(ctx: Context, ask: Ask, onStep: (String) -> Unit): Reply {
        onStep("AI 통화 기록 읽기")
        if (!AiTel.configured(ctx)) return reply(
            "이 폰에는 AI 전화가 연결돼 있지 않아서 통화 기록이 없어요. AI 전화를 연결한 폰에서 물어봐 주세요.",
            "AI 통화 기록 읽기")
        val records = runCatching { AiTel.recentCalls(ctx, 20) }.getOrNull()
            ?: return reply("AI 통화 기록을 불러오지 못했어요. 인터넷 연결을 확인하고 다시 말해 주세요.", "AI 통화 기록 읽기")
        val list = (0 until records.length()).mapNotNull { records.optJSONObject(it) }
        if (list.isEmpty()) return reply("아직 AI 통화 기록이 없어요.", "AI 통화 기록 읽기")

        if (ask is Ask.Detail) {
            // 끝난 통화만 센다
            val done = list.filter { it.optString("status") == "completed" }
            // nth is 1-based and counts only completed calls, skipping other statuses.
            val pick = done.getOrNull(ask.nth - 1)
                ?: return reply("${ask.nth}번째로 끝난 AI 통화가 없어요. 끝난 통화는 ${done.size}건이에요.",
                    "AI 통화 기록 읽기")
            val report = runCatching { AiTel.savedReport(ctx, pick.optString("callId")) }
                .getOrElse { return reply("그 통화 내용을 불러오지 못했어요.", "AI 통화 기록 읽기") }
            // Offers the next number only when another completed call exists after this one.
            val more = if (done.size > ask.nth) listOf("AI 전화 ${ask.nth + 1}번 통화 내용 보여줘") else emptyList()
            return reply(report, "AI 통화 기록 읽기",
                choices("더 볼까요?", more + listOf("AI 전화 기록 보여줘", "괜찮아")))
        }

        // 최근 기록 훑기
        val shown = list.take(8)
        var n = 0  // 끝난 통화에만 번호를 붙인다(골라서 열 수 있는 것만)
        val lines = shown.joinToString("\n\n") {
            // n grows only on completed lines, so a call labelled "2." here is Detail(2) in parse.
            val mark = if (it.optString("status") == "completed") "${++n}. " else "· "
            mark + AiCallRecord.label(it).replace("\n", "\n   ")
        }
        // At most three numbered follow-ups are offered, plus the decline option.
        val more = (1..n.coerceAtMost(3)).map { "AI 전화 ${it}번 통화 내용 보여줘" } + "괜찮아"
        val say = "최근 AI 통화 ${shown.size}건이에요.\n\n$lines" +
            if (n > 0) "\n\n무슨 말을 했는지 볼 통화를 골라 주세요." else ""
        return reply(say, "AI 통화 기록 읽기",
            *if (n > 0) arrayOf(choices("어느 통화를 볼까요?", more)) else emptyArray())
    }
}
