/*
 * Reads or writes the system clipboard through PhoneInfo. The action "copy" writes the given text
 * and shows a toast; any other action reads.
 */
package com.dalvodex.kimchi.tools.phone

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.phone.PhoneHub
import com.dalvodex.kimchi.phone.PhoneInfo
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** 클립보드 읽기/쓰기. */
class ClipboardTool : AgentTool {

    override val name = "clipboard"

    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "📋 클립보드: read=사용자가 복사해 둔 글 읽기('이거 번역해줘', '복사한 주소 열어줘'), " +
                "copy=글을 복사해 두기(답장 초안·주소·번호)",
        JSONObject()
            .put("action", PhoneToolKit.e("할 일", "read", "copy"))
            .put("text", ToolKit.s("copy 할 글")),
        listOf("action"),
    )

    override fun label(a: JSONObject) =
        if (a.optString("action") == "copy") "📋 " + ToolText.t(R.string.t_lb_119)
        else "📋 " + ToolText.t(R.string.t_lb_120)

    override fun run(env: ToolEnv, a: JSONObject): String =
        if (a.optString("action") == "copy") {
            val text = a.optString("text")
            // Empty text is rejected before the clipboard is touched.
            if (text.isEmpty()) "text 가 필요함"
            else {
                PhoneInfo.clipCopy(env.ctx, text)
                // The toast is shown only after clipCopy returns, and the result reports the
                // copied length.
                PhoneHub.toast(ToolText.t(R.string.t_toast_copied))
                "복사했음(${text.length}자)"
            }
        } else {
            val t = PhoneInfo.clipRead(env.ctx)
            // Read text is cut to 4000 characters, so a 5000-character clip returns only its first
            // 4000.
            if (t.isEmpty()) "클립보드가 비어 있음" else "클립보드 글:\n${t.take(4000)}"
        }
}
