package com.dalvodex.kimchi.tools.phone

import android.net.Uri
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.phone.AiMedia
import com.dalvodex.kimchi.phone.Attachments
import com.dalvodex.kimchi.phone.MediaIo
import com.dalvodex.kimchi.phone.PhoneActions
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/**
 * 그림 만들기·고치기 — 연결된 쪽(GPT/제미나이)으로.
 *   edit=true  + source 의 사진을 prompt 대로 수정 (배경·스타일·물건 지우기·옷 바꾸기…)
 *   edit=false + prompt 로 새 그림 생성
 * 결과는 채팅 첨부로 붙고 카드로 보여 준다.
 */
class ImageGenerateTool : AgentTool {
    override val name = "image_generate"
    override fun schema() = ToolKit.fn(
        name, "🎨 그림 만들기(GPT 이미지 또는 제미나이 이미지, 연결된 쪽으로): prompt 대로 새 그림을 만들거나(edit=false), 첨부 사진을 prompt 대로 고친다(edit=true: 배경 바꾸기·스타일 바꾸기·물건 지우기·옷 바꾸기 등). 단순 자르기·밝기·글자는 photo_edit 가 빠르고 무료. prompt 는 자세히(무엇·어디·스타일·색·구도). 1분쯤 걸린다. 결과는 갤러리 Pictures/Kimchi 에 저장되고 첨부가 된다",
        JSONObject()
            .put("prompt", ToolKit.s("만들·고칠 내용(자세히, 한국어 가능)"))
            .put("edit", PhoneToolKit.b("true=첨부 사진을 고치기, false=새로 만들기"))
            .put("size", PhoneToolKit.e("모양", "square", "portrait", "landscape"))
            .put("source", ToolKit.s("edit 일 때: attached(기본) | latest | content://…"))
            .put("engine", PhoneToolKit.e("그림 엔진(기본 auto: GPT 먼저, 없거나 실패하면 제미나이)", "auto", "gpt", "gemini")),
        listOf("prompt")
    )
    override fun label(a: JSONObject) = "🎨 " +
        (if (a.optBoolean("edit")) ToolText.t(R.string.t_lb_117) else ToolText.t(R.string.t_lb_118)) + " · " +
        a.optString("prompt").take(20)

    override fun run(env: ToolEnv, a: JSONObject): String {
        val prompt = a.optString("prompt").trim()
        if (prompt.isEmpty()) return "prompt 가 없음"

        // edit 이면 고칠 원본 사진을 먼저 잡는다 — edit/gemini 가 다 이 원본을 쓴다.
        val img = if (a.optBoolean("edit")) {
            // An empty or blank "source" also falls back to "attached", not only a missing key.
            val src = a.optString("source", "attached").ifBlank { "attached" }
            val source = PhoneActions.source(env.ctx, src, false)
                ?: return "고칠 사진이 없음. file_pick(kind=images)·camera_take 로 먼저 준비"
            // An unresolvable source or an unreadable bitmap ends the run with a message before
            // any engine is called.
            val bmp = MediaIo.loadBitmap(env.ctx, Uri.parse(source.uri), 2048)
                ?: return "사진을 못 읽었음"
            // engine: auto(기본)=GPT 먼저→못 채우면 제미나이로 폴백. gpt=GPT만. gemini=제미나이만.
            when (val eng = a.optString("engine", "auto")) {
                "gemini" -> AiMedia.editGemini(env.ctx, bmp, prompt)
                else -> if (eng == "auto" && !AiMedia.canGpt(env.ctx) && AiMedia.canGemini(env.ctx))
                    // In auto mode with only a Gemini key, GPT is skipped outright instead of
                    // being tried and failing first.
                    AiMedia.editGemini(env.ctx, bmp, prompt)
                else {
                    // Edits default size to "auto", which is outside the schema's enum, while new
                    // images default to "square".
                    val g = AiMedia.edit(env.ctx, bmp, prompt, a.optString("size", "auto"))
                    // auto 인데 GPT 가 실패하고 제미나이 키가 있으면 → 제미나이로 한 번 더 (실패 메시지로 끝내지 않음)
                    if (g.uri == null && eng == "auto" && AiMedia.canGemini(env.ctx))
                        // Gemini is retried only in auto mode after GPT returns no uri; an
                        // explicit "gpt" engine never falls back.
                        AiMedia.editGemini(env.ctx, bmp, prompt) else g
                }
            }
        } else {
            val size = a.optString("size", "square")
            val engine = a.optString("engine", "auto")
            AiMedia.generate(env.ctx, prompt, size, engine = engine)
        }
        // A null uri means failure: its message becomes the tool result and nothing is attached or
        // shown.
        val uri = img.uri ?: return img.message

        // 결과를 채팅 첨부로 이어준다.
        val atts = Attachments.fromUris(env.ctx, listOf(uri)); Attachments.add(env.ctx, atts)
        PhoneToolKit.attsCard(
            env, "🎨 " + ToolText.t(if (a.optBoolean("edit")) R.string.t_pc_ai_photo else R.string.t_pc_made_img), atts, prompt.take(60)
        )
        // Both the engine's message and the uri are returned so the caller can refer to the saved
        // image.
        return "${img.message} · $uri"
    }
}
