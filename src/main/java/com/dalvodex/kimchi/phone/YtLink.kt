package com.dalvodex.kimchi.phone

import android.content.Context
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr
import java.io.IOException

/** 유튜브 링크에서 영상 ID 꺼내기와 화질 선택. */
object YtLink {

    const val OFF_MESSAGE = "이 버전에서는 유튜브 영상 받기가 꺼져 있음. youtube_transcript 요약이나 ▶ 유튜브 앱 보기를 제안"
    const val NOTICE = "개인 감상용 · 다시 올리기 금지"

    /** 현재 언어로 된 안내 문구. */
    fun notice(ctx: Context): String = tr(ctx, R.string.p_notice)

    /** 유튜브 링크(또는 11자리 영상 ID)에서 영상 ID. 링크가 아니면 null. */
    fun idOf(v: String): String? {
        val s = v.trim()
        // Any bare 11-character token of word characters or hyphens counts as an ID before the
        // host check, so "hello_world" returns itself.
        if (Regex("^[\\w-]{11}$").matches(s)) return s
        if (!Regex("(youtube\\.com|youtu\\.be|youtube-nocookie\\.com)", RegexOption.IGNORE_CASE)
                .containsMatchIn(s)) return null
        // The lookahead rejects longer tokens, so "youtu.be/abcdefghijk?t=5" yields "abcdefghijk"
        // but a 12-character path yields null.
        return Regex("(?:[?&]v=|youtu\\.be/|shorts/|/live/|embed/|/v/)([\\w-]{11})(?![\\w-])")
            .find(s)?.groupValues?.get(1)
    }

    data class Opt(val height: Int, val fps: Int, val codec: String, val idx: Int)

    /** "1280x720p30" 같은 해상도 문자열에서 높이·fps 를 꺼냄. */
    fun heightOf(res: String?): Int = Regex("(\\d{3,4})p").find(res ?: "")?.groupValues?.get(1)?.toInt() ?: 0
    /**
     * Missing fps defaults to 30; "1280x720p60" gives 60.
     */
    fun fpsOf(res: String?): Int = Regex("p(\\d{2})").find(res ?: "")?.groupValues?.get(1)?.toInt() ?: 30

    /**
     * DASH 화질 중 quality 에 가장 맞는 것을 고름.
     *   1) AVC(H.264, avc1) 우선.
     *   2) quality 이하 최대 해상도, 없으면 가장 낮은 해상도(저음질).
     *   3) 해상도가 같으면 fps 높은 쪽.
     */
    @Throws(IOException::class)
    fun pick(opts: List<Opt>, quality: String): Opt? {
        if (opts.isEmpty()) return null
        // "1080p" caps at 1080, text without digits caps at 720, and "best" has no cap.
        val cap = if (quality == "best") Int.MAX_VALUE
                  else (quality.filter { it.isDigit() }.toIntOrNull() ?: 720)
        // If no option is avc1, every codec is considered.
        val pool = opts.filter { it.codec.startsWith("avc1") }.ifEmpty { opts }
        // Height 0 from an unparsable resolution never counts as under the cap, but the fallback
        // can still return it.
        val under = pool.filter { it.height in 1..cap }
        return if (under.isNotEmpty()) under.maxWith(compareBy({ it.height }, { it.fps }))
               else pool.minBy { it.height }               // 전부 quality 보다 높음 → 가장 낮은 것
    }

    /** Content-Range "bytes a-b/total" 에서 total. 없으면 null. */
    fun totalOf(cr: String?): Long? =
        cr?.substringAfter('/', "")?.trim()?.toLongOrNull()
}
