/*
 * Agent tool that edits a single photo on the device. `run` resolves one still image from
 * `source`, hands it with the ordered `ops` array to `PhoneActions.editPhoto`, and gets back a
 * status text plus an optional result uri. Only when a uri comes back does it add an
 * attached-files card for the edited image. The schema marks only `ops` as required.
 */
package com.dalvodex.kimchi.tools.phone

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.phone.Attachments
import com.dalvodex.kimchi.phone.PhoneActions
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

class PhotoEditTool : AgentTool {
    override val name = "photo_edit"
    /**
     * Each `ops` element gives its name from its "op" field if it is an object, or is read as a
     * plain string otherwise. For example, `[{"op":"crop"},"flip"]` yields "crop,flip". If there
     * is no `ops` array, the suffix after the dot is empty.
     */
    override fun label(a: JSONObject) = "🖼 ${ToolText.t(R.string.t_lb_123)} · ${a.optJSONArray("ops")?.let { o -> (0 until o.length()).joinToString(",") { o.optJSONObject(it)?.optString("op") ?: o.optString(it) } } ?: ""}"
    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "🖼 사진 편집(폰 안에서). ops 는 순서대로: crop{ratio:'1:1'|'4:5'|'16:9'|'9:16'|'3:4', pos:center|top|bottom|left|right}, rotate{deg:90}, flip, brightness{value:-100~100}, contrast{value}, saturation{value}, grayscale, sepia, warm{value:0~100}, cool{value}, resize{max:1080}, text{text, pos:top|center|bottom, size:화면 너비 %(기본 7), color:'#FFFFFF'}. 결과는 갤러리 Pictures/Kimchi 에 저장되고 첨부가 바뀐다(블로그·인스타 올리기에 씀)",
        JSONObject()
            .put("source", ToolKit.s("attached(기본, 첨부 중 마지막 사진) | latest(갤러리 최신) | content://…"))
            .put("ops", JSONObject().put("type", "array").put("items", JSONObject().put("type", "object")).put("description", "편집 순서 [{op:..., ...}]")),
        listOf("ops")
    )
    override fun run(env: ToolEnv, a: JSONObject): String {
        // A missing or blank `source` falls back to "attached", and videos are excluded. If
        // nothing resolves, the tool returns a hint and makes no edit.
        val att = PhoneActions.source(env.ctx, a.optString("source", "attached").ifBlank { "attached" }, video = false)
            ?: return "편집할 사진이 없음. file_pick(kind=images) 이나 camera_take 로 먼저 준비"
        // A missing `ops` array is passed on as an empty array rather than stopping the call.
        val (status, uri) = PhoneActions.editPhoto(env.ctx, att, a.optJSONArray("ops") ?: JSONArray())
        if (uri != null) {
            // The card note is the status text before " →". A status such as "saved → x" gives
            // "saved", while a status without " →" is used whole.
            PhoneToolKit.attsCard(env, "🖼 " + ToolText.t(R.string.t_pc_edited_photo), Attachments.fromUris(env.ctx, listOf(uri)), status.substringBefore(" →"))
        }
        // The uri is appended after " · " only when the edit produced one, so a failed edit
        // returns just the status.
        return status + (uri?.let { " · $it" } ?: "")
    }
}
