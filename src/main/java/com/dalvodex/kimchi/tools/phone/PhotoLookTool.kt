/*
 * Agent tool that queues photos for the model to see in the next message. It collects either the
 * last few image or video attachments or one resolved still image. For each still photo it runs
 * on-device reading for text and barcodes. Every item is turned into a data URL and handed to
 * `Vision.add`. The reply reports how many were queued, all their names and any text that was
 * read.
 */
package com.dalvodex.kimchi.tools.phone

import android.net.Uri
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.phone.Attachments
import com.dalvodex.kimchi.phone.LocalRead
import com.dalvodex.kimchi.phone.MediaIo
import com.dalvodex.kimchi.phone.PhoneActions
import com.dalvodex.kimchi.phone.Vision
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

class PhotoLookTool : AgentTool {
    override val name = "photo_look"
    override fun label(a: JSONObject) = "🔍 ${ToolText.t(R.string.t_lb_101)}"

    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "🔍 사진 보기: source=attached(📎 첨부 사진 전부), latest(갤러리 최신 사진), 또는 content:// 주소. 사진이 다음 메시지에 보인다. 무엇인지 설명, 글자 읽기·번역, 상품이면 쿠팡·네이버 검색어를 만들어 찾기, 영수증(가게·날짜·품목·합계)·명함(이름·회사·번호·메일) 정리를 show_info 카드로",
        JSONObject().put("source", ToolKit.s("attached | latest | content://…")),
        listOf("source")
    )

    override fun run(env: ToolEnv, a: JSONObject): String {
        val source = a.optString("source", "attached").ifBlank { "attached" }
        // For "attached", images and videos are kept in attachment order, and only the last four
        // remain. Any other source resolves to at most one still image.
        val list = if (source == "attached") {
            Attachments.list(env.ctx).filter { it.isImage || it.isVideo }.takeLast(4)
        } else listOfNotNull(PhoneActions.source(env.ctx, source, video = false))
        if (list.isEmpty()) return "볼 사진이 없음. camera_take 로 찍거나 file_pick 으로 고르게 한다"
        var sent = 0
        val readText = StringBuilder()
        list.forEach { att ->
            val uri = Uri.parse(att.uri)
            // Local reading runs only on stills. Text is capped at 1500 characters per photo, and
            // the joined codes at 300.
            if (!att.isVideo) {
                val r = LocalRead.read(env.ctx, uri)
                if (r.text.isNotBlank()) readText.append("\n[${att.name} 에서 폰이 읽은 글자]\n").append(r.text.take(1500))
                if (r.codes.isNotEmpty()) readText.append("\n[바코드·QR] ").append(r.codes.joinToString(", ").take(300))
            }
            // For a video, a single extracted frame is sent instead. If no frame can be taken,
            // that item is skipped.
            val dataUrl = if (att.isVideo) MediaIo.videoFrame(env.ctx, uri)?.let { MediaIo.bitmapDataUrl(it) }
            else MediaIo.dataUrl(env.ctx, uri)
            // `sent` counts only items that produced a data URL, so it can be smaller than `list`.
            if (dataUrl != null) { Vision.add(att.name, dataUrl); sent++ }
        }
        // This flag is cleared on every run that reaches here, even when no photo could be sent.
        Attachments.freshForAi = false
        // When `sent` is zero, any text that was read is dropped. Otherwise the names of all items
        // are listed, including failed ones. For example, 3 attachments with 2 converted gives "사진
        // 2장…" followed by three names.
        return if (sent == 0) "사진을 읽지 못했음" else
            "사진 ${sent}장을 다음 메시지에 붙였음: " + list.joinToString(", ") { it.name } + readText
    }
}
