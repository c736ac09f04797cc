package com.dalvodex.kimchi.tools.phone

import android.net.Uri
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.phone.Attachments
import com.dalvodex.kimchi.phone.OthersMedia
import com.dalvodex.kimchi.phone.PhoneFiles
import com.dalvodex.kimchi.phone.PhoneHub
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

/** files_list 결과의 파일을 열기·공유·첨부로 넘기는 도구. */
class FileOpenTool : AgentTool {
    override val name = "file_open"
    override fun schema() = ToolKit.fn(
        name,
        "폰 파일 하나(또는 여럿)를 다른 앱으로 열기(view), 공유 창 띄우기(share: 받을 앱은 사용자가 고름), " +
            "📎 첨부에 넣기(attach), 첨부 비우기(clear). uri 는 files_list 결과의 content:// 주소",
        JSONObject()
            .put("action", PhoneToolKit.e("할 일", "view", "share", "attach", "clear"))
            .put(
                "uris", JSONObject().put("type", "array")
                    .put("items", ToolKit.s("content:// 주소"))
                    .put("description", "파일 주소들(share·attach 는 여러 개 가능)")
            ),
        listOf("action")
    )
    /**
     * A missing or unknown action gets the open label, which matches run(), where anything except
     * clear, attach and share is treated as view.
     */
    override fun label(a: JSONObject): String {
        val act = a.optString("action")
        return when (act) {
            "share" -> "📤 " + ToolText.t(R.string.t_lb_105)
            "attach" -> "📎 " + ToolText.t(R.string.t_lb_106)
            "clear" -> "📎 " + ToolText.t(R.string.t_lb_107)
            else -> "📂 " + ToolText.t(R.string.t_lb_108)
        }
    }

    override fun run(env: ToolEnv, a: JSONObject): String {
        // A missing uris array becomes empty, so clear works without URIs, while the other actions
        // reply that uris are needed.
        val jarr = a.optJSONArray("uris") ?: JSONArray()
        // Entries with any other scheme, or with none, are dropped silently, so a call containing
        // only such entries behaves like one with no URIs.
        val uris =
            (0 until jarr.length()).map { Uri.parse(jarr.optString(it)) }
                .filter { it.scheme == "content" || it.scheme == "file" }
        val ctx = env.ctx
        return when (a.optString("action")) {
            "clear" -> {
                Attachments.clear(ctx); "첨부를 비웠음"
            }

            "attach" -> {
                if (uris.isEmpty()) "uris 가 필요함"
                else {
                    // The reply counts the filtered URIs, not the entries that fromUris returns.
                    Attachments.add(ctx, Attachments.fromUris(ctx, uris))
                    "${uris.size}개를 첨부함"
                }
            }

            "share" -> {
                // If any single URI is flagged by OthersMedia.isOthers, the whole share is
                // refused.
                if (uris.isEmpty()) "uris 가 필요함"
                else if (uris.any { OthersMedia.isOthers(ctx, it.toString()) })
                    "남의 영상은 올리거나 공유하지 않아요(개인 감상용) — 공유 창을 띄우지 않았음"
                else {
                    val type = ctx.contentResolver.getType(uris[0]) ?: "*/*"
                    val mime = if (uris.size > 1) "${type.substringBefore('/')}/*" else type
                    if (PhoneHub.start(ctx, PhoneFiles.shareIntent(uris, mime))) {
                        "공유 창을 띄웠음(보낼 앱·사람은 사용자가 고름)"
                    } else {
                        "공유 창을 못 띄움"
                    }
                }
            }

            else -> {
                // View uses only the first URI and ignores any others; with none, run returns
                // early.
                val uri = uris.firstOrNull() ?: return "uris 가 필요함"
                val type = ctx.contentResolver.getType(uri) ?: "*/*"
                if (PhoneHub.start(ctx, PhoneFiles.openIntent(uri, type))) "파일을 열었음"
                else "이 파일을 열 앱이 없음"
            }
        }
    }
}
