/*
 * Gives the agent a YouTube download action. The schema needs url and takes an optional quality.
 * The label shows the audio caption only for quality "audio". run first checks gate, then shows
 * any first-time notice as a toast and downloads. On success it posts an attachment card for the
 * saved file and returns a text summary for the model.
 */
package com.dalvodex.kimchi.tools.youtube

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.phone.Attachments
import com.dalvodex.kimchi.phone.PhoneHub
import com.dalvodex.kimchi.phone.YtDownload
import com.dalvodex.kimchi.phone.YtLink
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import com.dalvodex.kimchi.tools.phone.PhoneToolKit
import org.json.JSONObject

/**
 * 유튜브 영상 받기 도구: URL/ID를 받아 영상(또는 audio면 소리만)을 받고, 받은 파일을 📎 첨부 카드로 띄운다.
 * [YtDownload.enabled]가 꺼져 있거나 [YtLink]로 영상 ID를 찾지 못하면 받지 않고 사유를 돌려준다.
 */
class VideoDownloadTool : AgentTool {
    override val name = "video_download"

    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "⬇ 유튜브 영상 받기(남의 영상도, 폰 안에서 바로) → 갤러리 Movies/Kimchi + 📎 첨부. " +
            "개인 감상용이라 다시 올리기·공유는 안 함(내 채널 영상을 올릴 거면 my_video_download). " +
            "quality 기본 720, audio 는 소리만(m4a, 음악 Kimchi 폴더). 영상 카드의 ⬇ 받기도 이 도구",
        JSONObject().put("url", ToolKit.s("유튜브 주소(watch?v=…, youtu.be/…, shorts/…) 또는 영상 ID"))
            .put("quality", PhoneToolKit.e("화질(기본 720)", "720", "1080", "480", "360", "best", "audio")),
        listOf("url"),
    )

    override fun label(args: JSONObject): String =
        if (args.optString("quality") == "audio") "🎵 ${ToolText.t(R.string.t_lb_066)}"
        else "⬇ ${ToolText.t(R.string.t_lb_067)}"

    /** enabled=false면 사유, 유튜브 영상 주소가 아니면 안내, 아니면 null. */
    internal fun gate(url: String): String? = when {
        !YtDownload.enabled -> "이 버전에서는 유튜브 영상 받기가 꺼져 있음. youtube_transcript 요약이나 ▶ 유튜브 앱 보기를 제안"
        YtLink.idOf(url) == null -> "유튜브 영상 주소가 아님: $url"
        else -> null
    }

    override fun run(env: ToolEnv, args: JSONObject): String {
        val url = args.optString("url")
        // A non-null gate string becomes the tool's whole result, so no download is attempted.
        gate(url)?.let { return it }
        // 첫 받기 안내 — 토스트로 띄우고 결과 끝에도 붙임. 받기는 막지 않음.
        val notice = YtDownload.firstNotice(env.ctx)
        if (notice != null) PhoneHub.toast("ℹ️ $notice")
        // A missing or blank quality falls back to "720". For example, {"url":"abc"} downloads at
        // 720.
        val quality = args.optString("quality").ifBlank { "720" }
        // Progress messages from the download go straight to toasts while it runs.
        return YtDownload.download(env.ctx, url, quality) { PhoneHub.toast(it) }
            .let { r ->
                val uri = r.uri ?: return@let r.message
                // Attachments are matched by uri string. The card gets every entry with the same
                // uri, which may be none.
                val atts = Attachments.list(env.ctx).filter { it.uri == uri.toString() }
                PhoneToolKit.attsCard(env, "⬇ ${ToolText.t(R.string.t_pc_dl_other)}", atts,
                    "${r.title} · ${r.channel} · ${YtLink.notice(env.ctx)}")
                // The suffix is added only when a first-time notice was produced. It asks the
                // model to repeat that notice once at the end of its reply.
                val privacy = notice?.let { " · 처음 받기라 답 끝에 한 줄로 '$it' 안내" } ?: ""
                "${r.message} · ${r.title}(${r.channel}) · $uri" +
                    ". 남의 영상이라 올리기·공유는 막혀 있음(편집·감상만)$privacy"
            }
    }
}
