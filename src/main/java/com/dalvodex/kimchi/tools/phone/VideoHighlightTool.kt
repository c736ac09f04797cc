/*
 * Turns a video picked by the source argument into a short highlight clip and attaches it. run
 * resolves the source, then gets segments in one of three ways: from explicit start/end pairs,
 * from a speech transcript, or automatically through Highlight.pick. The transcript path only
 * returns a timetable so the caller can call again with segments. The chosen segments go to
 * Highlight.build, and a produced URI is registered as an attachment and shown as a card.
 */
package com.dalvodex.kimchi.tools.phone

import android.net.Uri

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.phone.AiMedia
import com.dalvodex.kimchi.phone.Attachments
import com.dalvodex.kimchi.phone.Highlight
import com.dalvodex.kimchi.phone.PhoneActions
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText

import org.json.JSONObject

/** 긴 영상에서 주요 장면을 골라 하이라이트 영상을 만들고 첨부로 등록한다. */
class VideoHighlightTool : AgentTool {
    override val name = "video_highlight"
    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "✨ 주요 장면 영상(하이라이트): 긴 영상에서 중요한 장면만 골라 짧게 이어 붙인다(폰 안에서). segments=[{start,end}](초)를 주면 그 구간들을 순서대로 이어 붙이고, 비우면 화면이 크게 바뀌거나 움직임이 많은 곳을 자동으로 고른다. by_speech=true 면 먼저 말을 받아 적은 시간표를 돌려주니(OpenAI API 키 필요) 내용상 중요한 구간을 골라 segments 로 다시 부를 것",
        JSONObject()
            .put("source", ToolKit.s("attached(기본) | latest | content://…"))
            .put("target_sec", PhoneToolKit.n("완성 길이(초, 기본 30)"))
            .put("clip_sec", PhoneToolKit.n("자동일 때 장면 하나 길이(초, 기본 3)"))
            .put(
                "segments",
                JSONObject().put("type", "array").put(
                    "items",
                    JSONObject().put("type", "object").put(
                        "properties",
                        JSONObject().put("start", PhoneToolKit.n("초"))
                            .put("end", PhoneToolKit.n("초"))
                    )
                )
            )
            .put("by_speech", PhoneToolKit.b("말 내용으로 고르기(시간표 먼저 받기)"))
            .put("mute", PhoneToolKit.b("소리 끄기"))
            .put("height", PhoneToolKit.n("세로 해상도(0=그대로)")),
        emptyList(),
    )

    /**
     * The transcript label is used only when by_speech is set and segments is missing or empty,
     * which matches run, where explicit segments win over by_speech.
     */
    override fun label(a: JSONObject): String =
        if (a.optBoolean("by_speech") && (a.optJSONArray("segments")?.length() ?: 0) == 0)
            "📝 " + ToolText.t(R.string.t_lb_113)
        else "✨ " + ToolText.t(R.string.t_lb_114)

    override fun run(env: ToolEnv, a: JSONObject): String {
        val src = PhoneActions.source(env.ctx, a.optString("source", "attached").ifBlank { "attached" }, true)
            ?: return "영상이 없음. file_pick(kind=videos)·my_video_download 로 먼저 준비"
        val uri = Uri.parse(src.uri)

        val arr = a.optJSONArray("segments")
        val use = if (arr != null && arr.length() > 0) {
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // Seconds become milliseconds by truncation, so a start of 1.25 gives 1250,
                    // and a missing start or end defaults to 0.0.
                    val s = (o.optDouble("start", 0.0) * 1000).toLong()
                    val e = (o.optDouble("end", 0.0) * 1000).toLong()
                    // A pair whose end is not after its start is dropped, so an array of only such
                    // pairs gives an empty list that stops at the check below.
                    if (e > s) add(Highlight.Seg(s, e))
                }
            }
        } else if (a.optBoolean("by_speech")) {
            // by_speech always returns here without building a video: with no lines it passes on
            // the note, and otherwise it returns the timetable cut to 6000 characters.
            val (lines, note) = AiMedia.transcribe(env.ctx, uri)
            if (lines.isEmpty()) return "$note — 대신 by_speech 없이 부르면 화면 변화로 자동으로 고름"
            return "말 시간표(초):\n" + lines.joinToString("\n") {
                "%.1f~%.1f %s".format(it.start, it.end, it.text)
            }.take(6000) + "\n→ 중요한 구간을 골라 video_highlight(segments=[{start,end},…]) 로 다시 부를 것(합계 target_sec 안팎)"
        } else {
            // target_sec is clamped to 5..300, so 600 becomes 300, while clip_sec is passed
            // unchecked.
            Highlight.pick(
                env.ctx, uri,
                a.optInt("target_sec", 30).coerceIn(5, 300),
                a.optDouble("clip_sec", 3.0)
            )
        }
        if (use.isEmpty()) return "장면을 고르지 못함(영상을 읽지 못함)"

        val r = Highlight.build(
            env.ctx, uri, use,
            a.optBoolean("mute"),
            a.optInt("height", 0)
        )
        // A null uri from build means no clip was made, and build's message becomes the result.
        val out = r.uri ?: return r.message

        // 결과 영상을 첨부로 등록하고 카드로 보여준다
        val atts = Attachments.fromUris(env.ctx, listOf(out))
        Attachments.add(env.ctx, atts)
        Attachments.freshForAi = false
        // The card caption keeps only the part of the build message before " →".
        PhoneToolKit.attsCard(env, "✨ " + ToolText.t(R.string.t_lb_114), atts, r.message.substringBefore(" →"))
        // The chosen segments are listed using Highlight.Seg's string form.
        return "${r.message} · $out\n고른 장면: " + use.joinToString(", ")
    }
}
