/*
 * Inserts text into an editor field by building a __ke.insert script call and running it through
 * ContentJs.editor, then returns that call's result. Notion pages get extra handling: the insert
 * is refused unless ContentJs.confirmed() is true, the page is focused first, and one
 * Browser.publishAllowed permission is used afterwards.
 */
package com.dalvodex.kimchi.tools.content

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

/**
 * 글쓰기 칸에 글 넣기: 인스타 DM/댓글, 노션 블록, 카페 답글.
 * 넣기만 하고 게시·전송 버튼은 누르지 않는다 (그건 browser_click, 사용자가 본 뒤에).
 */
class EditorInsertTool : AgentTool {
    override val name = "editor_insert"
    override fun schema() = ToolKit.fn(name,
        "editor_fields 의 [번호] 칸에 글 넣기. 여러 줄·## 소제목·- 목록·- [ ] 체크·**굵게** 를 " +
            "붙여넣기로 넣는다. 넣기만 하고 게시·전송 버튼은 누르지 않는다(그건 browser_click, " +
            "사용자 확인 뒤). 노션 칸은 넣는 순간 저장되므로 사용자 확인 뒤에만",
        JSONObject()
            .put("id", JSONObject().put("type", "integer"))
            .put("text", ToolKit.s("넣을 글"))
            .put("mode", JSONObject().put("type", "string").put("enum", JSONArray(listOf("paste", "type")))
                .put("description", "paste(기본) | type(한 줄씩 치기: 붙여넣기가 안 먹을 때)"))
            .put("clear", JSONObject().put("type", "boolean").put("description", "있던 글 지우고 넣기")),
        listOf("id", "text"))

    override fun label(a: JSONObject) = "✏️ " + ToolText.t(R.string.t_lb_055) + " · " + a.optString("text").take(20)
    override fun run(env: ToolEnv, a: JSONObject): String {
        // Notion is detected by a substring check on the current URL, so any URL containing
        // "notion." takes the confirmation path.
        val notion = ContentJs.url().contains("notion.")
        if (notion && !ContentJs.confirmed())
            // This refusal is returned as the tool result, so the agent reads it and must show a
            // draft and wait for the user before calling again.
            return "아직 사용자 확인 전이라 쓰지 않음. 먼저 " +
                "show_draft 로 초안 카드를 보여 주고, 사용자가 '올리기'를 누르거나 '올릴까요?'에 " +
                "'응'이라고 한 뒤에 다시 할 것"
        if (notion) ContentJs.notionFocus()
        // The text goes through ContentJs.q before being spliced into the script; the options
        // object carries mode (default "paste") and clear (default false), and a missing id
        // becomes 0 through optInt.
        return ContentJs.editor(env.ctx, "__ke.insert(${a.optInt("id")}, " +
            "${ContentJs.q(a.optString("text"))}, ${JSONObject()
                .put("mode", a.optString("mode", "paste"))
                .put("clear", a.optBoolean("clear"))})")
            .also {
                // The decrement and the 500 ms pause run after the script returns, whatever result
                // string it produced.
                if (notion) Browser.publishAllowed--   // 노션에 넣으면 올리기 허락을 하나 쓴다
                Thread.sleep(500)
            }
    }
}
