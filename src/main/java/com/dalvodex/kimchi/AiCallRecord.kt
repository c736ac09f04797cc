package com.dalvodex.kimchi

import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 한국AI통신 통화 기록 한 건(GET /calls, /calls/{id})을 사람이 읽는 글로.
 * 줄 구성은 [AiTel.report] 와 같다: 상태 줄, 요약, 받아쓰기(speaker_0 = 우리 AI).
 */
object AiCallRecord {

    private val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.KOREA)

    /** 통화 상태 값 → 한국어. 모르는 값은 그대로. */
    fun status(s: String): String = when (s) {
        "queued" -> "대기 중"
        "initiated" -> "거는 중"
        "ringing" -> "신호 가는 중"
        "in-progress" -> "통화 중"
        "completed" -> "통화 끝"
        "failed" -> "걸리지 않음"
        "canceled" -> "취소됨"
        "no-answer" -> "받지 않음"
        "busy" -> "상대가 통화 중"
        else -> s
    }

    /** 통화가 생긴 시각(createdAt, ISO-8601). 없거나 읽지 못하면 null. */
    fun time(call: JSONObject): Long? =
        runCatching { OffsetDateTime.parse(call.optString("createdAt")).toInstant().toEpochMilli() }.getOrNull()

    /** 목록 한 줄: 방향 · 번호 · 시각, 다음 줄에 상태 · 통화 시간. */
    fun label(call: JSONObject): String {
        val inbound = call.optString("direction") == "inbound"
        val num = call.optString(if (inbound) "from" else "to")
        val dur = call.optInt("duration")
        return listOfNotNull(if (inbound) "📥 받은 전화" else "📤 건 전화", num.ifEmpty { null },
            time(call)?.let { fmt.format(Date(it)) }).joinToString(" · ") +
            "\n" + status(call.optString("status")) + (if (dur > 0) " · ${dur}초" else "")
    }

    /** 상세: 목록 줄 + 종료 사유 + 요약(coreSummary) + 받아쓰기(최대 60줄). */
    fun detail(call: JSONObject, sum: JSONObject?, tr: JSONObject?): String {
        val lines = mutableListOf(label(call))
        // optString gives the text "null" for a JSON null, the same case report() drops.
        val hang = call.optString("hangupCause").let { if (it.isNullOrEmpty() || it == "null") null else it }
        if (hang != null) lines += "종료 사유: $hang"
        if (sum != null) {
            val core = sum.optJSONObject("resultJson")?.let { it.optString("coreSummary").ifEmpty { it.toString().take(1500) } }.orEmpty()
            lines += if (sum.optString("status") == "completed" && core.isNotBlank()) "요약: $core"
                else "요약: ${sum.optString("status").ifEmpty { "없음" }}"
        }
        if (tr != null) {
            val segs = tr.optJSONArray("segments")
            if (tr.optString("status") == "completed" && segs != null) {
                lines += "받아쓰기:"
                for (i in 0 until minOf(segs.length(), 60)) {
                    val g = segs.getJSONObject(i)
                    lines += (if (g.optString("speaker") == "speaker_0") "AI: " else "상대: ") + g.optString("text")
                }
            } else lines += "받아쓰기: ${tr.optString("status").ifEmpty { "없음" }}"
        }
        return lines.joinToString("\n").take(6000)
    }
}
