/*
 * Appends markdown to the end of the Notion page open in the in-app browser, as an agent tool
 * called by name with JSON arguments. run first checks that the current URL contains "notion." and
 * that ContentJs reports user confirmation, and returns an instruction string instead of writing
 * if either check fails. It then focuses the page, moves the cursor to the end with an injected
 * editor script, pastes, and decrements Browser.publishAllowed. After a pause it searches the page
 * text for a short probe taken from the markdown and reports whether it was found.
 */
package com.dalvodex.kimchi.tools.notion

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import com.dalvodex.kimchi.tools.content.ContentJs

import org.json.JSONObject

class NotionAppendTool : AgentTool {
    override val name = "notion_append"

    /**
     * Declares markdown as the only required string argument.
     */
    override fun schema() = ToolKit.fn(name,
        "지금 열린 노션 페이지 맨 끝에 내용 덧붙이기. 마크다운으로 주면 노션이 " +
        "블록으로 바꾼다(# 제목, - 목록, - [ ] 할 일, 1. 번호, > 인용, ``` 코드, " +
        "| 표 |, ---). 노션은 넣는 즉시 저장되므로 사용자가 초안 카드에서 '올리기'를 " +
        "누른 뒤에만. 토글은 notion_tips 참고",
        JSONObject().put("markdown", ToolKit.s("덧붙일 내용(마크다운)")),
        listOf("markdown"))

    override fun label(a: JSONObject) = "📓 ${ToolText.t(R.string.t_lb_079)}"

    override fun run(env: ToolEnv, a: JSONObject): String {
        if (!ContentJs.url().contains("notion.")) return "지금 화면이 노션이 아님. 먼저 browser_open 으로 저장할 노션 페이지를 열 것"
        if (!ContentJs.confirmed()) return "아직 사용자 확인 전이라 쓰지 않음. 먼저 show_draft 로 초안 카드를 보여 주고, 사용자가 '올리기'를 누르거나 '올릴까요?'에 '응'이라고 한 뒤에 다시 할 것"
        val md = a.optString("markdown")
        // 페이지 끝으로 커서를 옮긴 뒤 붙여넣는다.
        ContentJs.notionFocus()
        val end = ContentJs.editor(env.ctx, "__ke.notionEnd()")
        // The end-move script signals failure with "ok":false in its JSON, and that raw result is
        // returned without pasting.
        if (end.contains("\"ok\":false")) return end
        Thread.sleep(700)

        val res = ContentJs.editor(env.ctx, "__ke.pasteActive(${ContentJs.q(md)}, '')")
        // 게시 허용 횟수를 하나 쓴다.
        Browser.publishAllowed--

        // 실제로 들어갔는지 본문에서 확인해 준다.
        Thread.sleep(1500)
        // The probe is the first line still at least two characters long after leading #, -, >,
        // space, *, [, ] and x are stripped and the line is trimmed, cut to 12 characters; for
        // example "- [ ] Buy milk today" gives "Buy milk tod".
        val probe = md.lines()
            .map { it.trimStart('#','-','>',' ','*','[',']','x').trim() }
            .firstOrNull { it.length >= 2 }?.take(12) ?: ""
        // Only the exact string "yes" counts as found; if no .notion-page-content element exists
        // the script yields "no".
        val found = Browser.evalJs("(function(){var c=document.querySelector('.notion-page-content');return c&&c.innerText.indexOf(${ContentJs.q(probe)})>=0?'yes':'no'})()")
        // The paste result is returned either way, with a line reporting the check appended.
        return res + "\n들어갔는지: " +
            if (found == "yes") "확인됨" else "못 찾음 — notion_read 로 확인하고, 안 들어갔으면 editor_fields → editor_insert(mode=type) 로 다시"
    }
}
