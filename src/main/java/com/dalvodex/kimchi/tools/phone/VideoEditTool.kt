/*
 * Edits a video on the device and swaps the result in for the original attachment. run resolves
 * the source, turns the second-based range into milliseconds, optionally fills subtitles by
 * transcription, clamps speed, and calls VideoEdit.run. Only on success does it replace the
 * attachment, post a card and return a summary that includes the new uri. Subtitle times are read
 * against the trimmed clip.
 */
package com.dalvodex.kimchi.tools.phone

import android.net.Uri

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.phone.AiMedia
import com.dalvodex.kimchi.phone.Attachments
import com.dalvodex.kimchi.phone.PhoneActions
import com.dalvodex.kimchi.phone.VideoEdit
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText

import org.json.JSONObject

/**
 * 영상 편집 — 구간 자르기·무음·세로 해상도·배속·자막, 자막은 AI 로 받아써서 자동으로 달 수도 있다.
 * 편집된 영상이 기존 첨부를 대신한다.
 */
class VideoEditTool : AgentTool {
    override val name = "video_edit"

    override fun schema(): JSONObject = ToolKit.fn(name,
        "🎬 영상 편집(폰 안에서, 시간이 걸림): start_sec~end_sec 구간만 남기기, mute=소리 끄기, " +
        "height=세로 해상도(720·480 등), speed=속도(0.5~3), subtitles=[{start,end,text}] 자막 넣기" +
        "(시간은 자른 뒤 영상 기준 초), auto_subtitles=true 면 영상 속 말을 받아 적어 자막으로" +
        "(OpenAI, 1분쯤), sub_pos=bottom|top|center. 결과는 Movies/Kimchi 에 저장되고 첨부가 바뀐다. " +
        "자막 문구를 다듬고 싶으면 먼저 auto_subtitles 로 만든 뒤 결과의 자막을 고쳐 subtitles 로 다시 편집",
        JSONObject()
            .put("source", ToolKit.s("attached(기본) | latest | content://…"))
            .put("start_sec", PhoneToolKit.n("시작(초, 0=처음)"))
            .put("end_sec", PhoneToolKit.n("끝(초, 0=끝까지)"))
            .put("mute", PhoneToolKit.b("소리 끄기"))
            .put("height", PhoneToolKit.n("세로 해상도(0=그대로)"))
            .put("speed", PhoneToolKit.n("속도 배수(1=그대로)"))
            .put("subtitles", JSONObject().put("type", "array").put("items",
                JSONObject().put("type", "object").put("properties", JSONObject()
                    .put("start", PhoneToolKit.n("초"))
                    .put("end", PhoneToolKit.n("초"))
                    .put("text", ToolKit.s("자막")))))
            .put("auto_subtitles",
                PhoneToolKit.b("영상 속 말을 받아 적어 자막 넣기"))
            .put("sub_pos", PhoneToolKit.e("자막 위치",
                "bottom", "top", "center")),
        emptyList())

    /**
     * auto_subtitles wins over a non-empty subtitles array, so only one suffix is ever shown.
     */
    override fun label(a: JSONObject): String {
        val extra = when {
            a.optBoolean("auto_subtitles") ->
                " · ${ToolText.t(R.string.t_lb_111)}"
            (a.optJSONArray("subtitles")?.length() ?: 0) > 0 ->
                " · ${ToolText.t(R.string.t_lb_112)}"
            else -> ""
        }
        return "🎬 ${ToolText.t(R.string.t_lb_110)}$extra"
    }

    override fun run(env: ToolEnv, a: JSONObject): String {
        // A blank source falls back to "attached" just like a missing one, and a null result stops
        // the run with a hint before any editing.
        val att = PhoneActions.source(env.ctx, a.optString("source", "attached")
            .ifBlank { "attached" }, true)
            ?: return "편집할 영상이 없음. file_pick(kind=videos) 이나 camera_take(mode=video) " +
                "로 먼저 준비"
        // Truncates to whole milliseconds, e.g. 1.2345 s becomes 1234 ms; 0 keeps its meaning of
        // "from the start" or "to the end".
        val startMs = (a.optDouble("start_sec", 0.0) * 1000).toLong()
        val endMs = (a.optDouble("end_sec", 0.0) * 1000).toLong()

        var subs = VideoEdit.subsFrom(a.optJSONArray("subtitles"))
        var autoNote = ""
        // Transcription runs only when no explicit subtitles were given, so a supplied array
        // always wins. It gets the same range, which keeps subtitle times aligned with the trimmed
        // clip.
        if (a.optBoolean("auto_subtitles") && subs.isEmpty()) {
            val hit = AiMedia.transcribe(env.ctx, Uri.parse(att.uri), startMs, endMs)
            subs = hit.first
            autoNote = hit.second
            // Returns before any editing, so the attachment is left untouched.
            if (subs.isEmpty()) return autoNote // 자막이 안 나왔으면 함께 온 문장을 그대로
        }

        // Speed is clamped after conversion, e.g. 10 becomes 4 and 0.1 becomes 0.25; a missing
        // height of 0 leaves the resolution as is.
        val opts = VideoEdit.Opts(startMs, endMs,
            a.optBoolean("mute"),
            a.optInt("height", 0),
            a.optDouble("speed", 1.0).toFloat().coerceIn(0.25f, 4f),
            subs,
            a.optString("sub_pos", "bottom"))
        val r = VideoEdit.run(env.ctx, Uri.parse(att.uri), opts)
        // A failed edit returns its message with the original attachment still in place.
        val uri = r.uri ?: return r.message

        // Removal comes only after a successful edit, so a failure never loses the source video.
        Attachments.remove(env.ctx, att.uri) // 원본 영상은 교체 — 첨부에 둘을 쌓지 않는다
        val fresh = Attachments.fromUris(env.ctx, listOf(uri))
        Attachments.add(env.ctx, fresh)
        Attachments.freshForAi = false
        PhoneToolKit.attsCard(env,
            "🎬 ${ToolText.t(R.string.t_pc_edited_video)}", fresh,
            r.message.substringBefore(" →")) // 카드엔 " →" 앞부분만
        // Echoes the subtitles used, capped at 3000 characters of JSON so a long transcript cannot
        // swell the reply.
        val subNote = if (subs.isNotEmpty())
            "\n넣은 자막: ${AiMedia.subsJson(subs).toString().take(3000)}" else ""
        // The reply is the full message and new uri, then the subtitle note, then any note that
        // came with transcription.
        return "${r.message} · $uri$subNote" + if (autoNote.isNotEmpty()) "\n$autoNote" else ""
    }
}
