/*
 * Lets the user choose photos, videos or files in a picker and turns the choices into attachments.
 * run() sends kind=file to PhoneActions.pickFile with a MIME filter and sends every other kind to
 * pickMedia with a count cap. After that it queues the new attachments for vision, shows them as a
 * card, and lists each choice's name, MIME type and URI.
 */
package com.dalvodex.kimchi.tools.phone

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.phone.PhoneActions
import com.dalvodex.kimchi.phone.Vision
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** file_pick — 사용자가 고르는 창을 띄워 그 결과를 첨부로 만든다. */
class FilePickTool : AgentTool {
    override val name = "file_pick"
    override fun schema() = ToolKit.fn(
        name,
        "사용자가 폰에서 사진·영상·파일을 직접 고르게 해 📎 첨부로 붙인다(권한 필요 없음). " +
            "고른 사진은 AI 가 바로 본다. 웹에 올릴 파일도 이걸로 준비",
        JSONObject()
            .put("kind", PhoneToolKit.e("고를 것", "images", "videos", "media", "file"))
            .put("mime", ToolKit.s("file 일 때 종류(예: application/pdf, 기본 */*)"))
            .put("max", PhoneToolKit.n("최대 몇 개(기본 5)")),
        listOf("kind")
    )

    override fun label(a: JSONObject) = "📎 ${ToolText.t(R.string.t_lb_102)} · ${a.optString("kind")}"
    override fun run(env: ToolEnv, a: JSONObject): String {
        // A missing kind defaults to media, which is passed on as all. max defaults to 5 and is
        // not clamped here.
        val kind = a.optString("kind", "media")
        val atts =
            if (kind == "file") PhoneActions.pickFile(env.ctx, a.optString("mime", "*/*"))
            else PhoneActions.pickMedia(env.ctx, if (kind == "media") "all" else kind, a.optInt("max", 5))
        // An empty pick returns early with the reason, so no card is shown and nothing is queued.
        if (atts.isEmpty()) return "첨부된 것 없음: " + PhoneActions.pickReason()
        val notice = Vision.queueFreshAttachments(env.ctx)   // 사진이면 다음 턴에 바로 본다
        // 첨부한 것을 카드로도 보여 준다.
        PhoneToolKit.attsCard(env, "📎 ${ToolText.t(R.string.t_pc_attached)}", atts)
        return "고른 것 ${atts.size}개를 첨부함: " + atts.joinToString(", ") {
            "${it.name}(${it.mime}) ${it.uri}"
        } + if (notice.isNotEmpty()) "\n사진은 바로 다음에 보인다" else ""
    }
}
