/*
 * Takes a photo or video through PhoneActions and passes an image of it to Vision so the model can
 * look at it next. It also shows an attachment card and returns a text result naming the saved
 * URI. The steps run in order: capture, clear Attachments.freshForAi, push the image to Vision,
 * post the card, return.
 */
package com.dalvodex.kimchi.tools.phone

import android.net.Uri
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.phone.Attachments
import com.dalvodex.kimchi.phone.MediaIo
import com.dalvodex.kimchi.phone.PhoneActions
import com.dalvodex.kimchi.phone.Vision
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/**
 * 카메라로 사진·영상 찍기. 찍은 것은 첨부 카드로 보여 주고, 그림은 [Vision] 으로 넘겨
 * **찍고 → 보고 → 이어 일한다**.
 */
class CameraTool : AgentTool {

    override val name = "camera_take"

    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "📷 카메라로 사진(photo) 또는 영상(video) 찍기. " +
                "찍은 건 갤러리(Pictures/Kimchi, Movies/Kimchi)에 저장되고 📎 첨부가 된다. " +
                "사진은 바로 다음에 AI 에게 보이니 무엇인지·글자 읽기·번역·상품 검색어(쿠팡·네이버)·영수증·명함 정리를 이어서 한다",
        JSONObject()
            .put("mode", PhoneToolKit.e("찍을 것", "photo", "video")),
        listOf("mode"),
    )

    override fun label(a: JSONObject) =
        if (a.optString("mode") == "video") "🎥 " + ToolText.t(R.string.t_lb_115)
        else "📷 " + ToolText.t(R.string.t_lb_116)

    override fun run(env: ToolEnv, a: JSONObject): String {
        // Any mode other than "video", including a missing one, takes a photo.
        val video = a.optString("mode") == "video"
        val att = if (video) PhoneActions.takeVideo(env.ctx)
        else PhoneActions.takePhoto(env.ctx)
        // A null attachment returns early, so Vision, the card and the freshForAi flag are left
        // untouched.
        if (att == null) return "찍지 않았음(사용자가 취소했거나 카메라 앱이 없음)"
        Attachments.freshForAi = false
        // 사진은 그대로, 영상은 첫 화면을 그림으로 Vision 에 넘긴다.
        val uri = Uri.parse(att.uri)
        // For video, Vision gets a bitmap of the first frame. If that frame cannot be read, no
        // image is added but the card and result are still produced.
        if (video) {
            MediaIo.videoFrame(env.ctx, uri)?.let { bmp ->
                Vision.add("찍은 영상 첫 화면", MediaIo.bitmapDataUrl(bmp))
            }
        } else {
            MediaIo.dataUrl(env.ctx, uri)?.let { Vision.add("방금 찍은 사진", it) }
        }
        // The card title follows the mode and the card holds only the new attachment.
        PhoneToolKit.attsCard(
            env,
            if (video) "🎥 " + ToolText.t(R.string.t_pc_rec_video)
            else "📷 " + ToolText.t(R.string.t_pc_photo),
            listOf(att),
        )
        return (if (video) "영상" else "사진") + "을 찍어 저장·첨부함: ${att.uri}. " +
                "바로 다음 메시지에 그 사진이 보인다"
    }
}
