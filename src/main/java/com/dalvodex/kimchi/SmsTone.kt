package com.dalvodex.kimchi

import android.content.Context
import android.net.Uri
import java.util.concurrent.ConcurrentHashMap

/**
 * 문자 어조 고정 — SMS 로 답할 때 대상 번호와 주고받은 예전 문자와 사용자가 평소 보낸 문자를
 * 말투 근거로 묶어 지침 문장을 만든다.
 */
object SmsTone {

    /** 문자에는 사용자가 말한 용건만 담는다 — 시키지 않은 약속·제안·부탁·칭찬·안부를 덧붙이지 않음. */
    const val ONLY = "문자에는 사용자가 말한 용건만 담는다. 시키지 않은 약속·제안·부탁·칭찬·안부를 덧붙이지 않는다."

    private const val FIRST = "담백한 존댓말로 쓸 것. 이모티콘·물결(~)·ㅋㅋ·'앗' 같은 말은 쓰지 않고, 아래에서는 문장 길이와 맺음말만 따른다."
    /**
     * Sms.recent output starting with this counts as no history in past().
     */
    private const val NONE = "(해당 문자 없음)"
    private val seen = ConcurrentHashMap<String, Long>()  // 번호뒤8자리 → 기록 시각

    /** 번호의 숫자 뒤 8자리 — 번호 서식 차이를 뒤 8자리로 수렴. */
    fun key(number: String): String = number.filter { it.isDigit() }.takeLast(8)

    /** 문자 본문에서 말투 예시만 골라냄 — 인증번호·광고·URL 제거, 공백 정리. */
    fun pickSamples(bodies: List<String>, max: Int = 8): List<String> =
        bodies.map { it.trim().replace(Regex("\\s+"), " ") }
            .filter { it.length in 4..120 && !it.contains(Regex("https?://|인증|\\[Web발신]|\\(광고\\)|\\d{6}")) }
            .distinct().take(max)

    /** 사용자가 폰에서 평소 보낸 문자들(최근 60건까지). 번호 무관. */
    fun mySamples(ctx: Context): List<String> {
        // Without read permission there are no samples, so mine() returns empty.
        if (!Sms.canRead(ctx)) return emptyList()
        val mine = ArrayList<String>()
        runCatching {
            // Stops after 60 rows, and query failures leave the list empty.
            ctx.contentResolver.query(
                Uri.parse("content://sms/sent"), // sent 만 → 내 발신만
                arrayOf("body"), null, null, "date DESC",
            )?.use { while (it.moveToNext() && mine.size < 60) mine.add(it.getString(0).orEmpty()) }
        }
        // Filtering runs after the 60-row cap, so fewer than 8 samples may remain even when older
        // sent messages would qualify.
        return pickSamples(mine)
    }

    /** 번호와 주고받은 최근 문자(최근 n건, 없으면 빈 문자열). */
    fun past(ctx: Context, number: String, n: Int = 12): String =
        if (key(number).length < 7 || !Sms.canRead(ctx)) ""
        else runCatching { Sms.recent(ctx, n, key(number)) }.getOrDefault("").takeIf { it.isNotBlank() && !it.startsWith(NONE) }.orEmpty()

    /** 내가 평소 보낸 문자 목록. 2건 미만이면 빈 문자열. */
    fun mine(ctx: Context): String {
        val mine = mySamples(ctx).takeIf { it.size >= 2 } ?: return ""
        return "사용자가 평소 보낸 문자(다른 사람에게 보낸 것 — 내용은 쓰지 말 것):\n" + mine.joinToString("\n") { "· $it" }
    }

    /** 이 번호에 대한 어조 고정 지침. */
    fun basis(ctx: Context, number: String, n: Int = 12): String =
        basisOf(past(ctx, number, n), mine(ctx))

    /**
     * 예전 문자에 내가 보낸 문자(보냄→)가 있으면 그 말투를, 받은 문자만 있거나 처음 연락이면
     * 담백한 존댓말을 따르도록 지침을 만든다.
     */
    fun basisOf(past: String, mine: String): String {
        // Order matters. Any sent line (보냄→) beats received-only history, which beats having only
        // the user's own samples.
        return when {
            past.contains("보냄→") -> "이 번호와 주고받은 예전 문자(최근 순):\n$past\n내가 보낸 문자(보냄→)의 말투(반말·존댓말, 호칭, 이모티콘, 문장 길이)를 그대로 따를 것."
            past.isNotEmpty() -> "이 번호에서 받은 문자만 있고 내가 보낸 적은 없다(흐름 파악용, 최근 순):\n$past\n상대 말투를 흉내 내지 말고 담백한 존댓말로 쓸 것. 이모티콘·물결(~)·ㅋㅋ·'앗' 같은 말은 쓰지 않고, 아래에서는 문장 길이와 맺음말만 따른다." + if (mine.isNotEmpty()) "\n$mine" else ""
            mine.isNotEmpty() -> "이 번호와는 처음 연락한다(예전 문자 없음). 담백한 존댓말로 쓸 것. 이모티콘·물결(~)·ㅋㅋ·'앗' 같은 말은 쓰지 않고, 아래에서는 문장 길이와 맺음말만 따른다.\n$mine"
            else -> ""   // 근거 없음
        }
    }

    /** basis 의 어조 지침에 ONLY 를 붙인다. 지침이 없으면 null. */
    fun note(ctx: Context, number: String): String? =
        (basis(ctx, number).takeIf { it.isNotEmpty() }?.let {
            // ONLY is appended only when a basis exists. With no history and no samples, note
            // returns null.
            it + "\n" + ONLY
        })

    /** 번호를 현재 시각으로 기록 — 뒤 8자리가 7자리 미만이면 무시. */
    fun markSeen(number: String) { if (key(number).length >= 7) seen[key(number)] = System.currentTimeMillis() }

    /** 3분 안에 같은 번호가 기록되었는지. */
    fun fresh(number: String): Boolean = (seen[key(number)] ?: 0L) > System.currentTimeMillis() - 3 * 60_000
}
