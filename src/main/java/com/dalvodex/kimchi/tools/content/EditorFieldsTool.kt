/*
 * Lists the writable editor fields on the current page by calling ContentJs.notionFocus and then
 * running __ke.list() through ContentJs.editor. It returns that output, whose numbers are the ids
 * editor_insert takes.
 */
package com.dalvodex.kimchi.tools.content

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** 글쓰기 칸 보기: 인스타 댓글/DM, 노션 블록, 카페 댓글 칸 (browser_read 로 안 나옴). */
class EditorFieldsTool : AgentTool {
    override val name = "editor_fields"
    override fun schema() = ToolKit.fn(name,
        "지금 화면의 글쓰기 칸 목록 보기(인스타 캡션·DM·댓글, 노션 블록, 카페 댓글처럼 browser_read 에 안 나오는 " +
            "편집기 칸 포함). 번호는 editor_insert 에 쓴다",
        JSONObject(), emptyList())

    override fun label(a: JSONObject) = "✏️ " + ToolText.t(R.string.t_lb_056)
    override fun run(env: ToolEnv, a: JSONObject): String {
        ContentJs.notionFocus()
        return ContentJs.editor(env.ctx, "__ke.list()")
    }
}
