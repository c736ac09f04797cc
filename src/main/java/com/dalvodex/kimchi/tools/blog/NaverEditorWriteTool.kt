/*
 * Puts a title, body and hashtags into a Naver blog or cafe editor page by running a script
 * through ContentJs, and only once ContentJs.confirmed() reports user confirmation. The schema
 * tells the model the body format and which tools follow; run builds a JSON payload, calls the
 * editor script, waits, then appends next-step guidance to the script's result.
 */
package com.dalvodex.kimchi.tools.blog

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import com.dalvodex.kimchi.tools.content.ContentJs
import org.json.JSONArray
import org.json.JSONObject

/** 네이버 블로그·카페 글쓰기 화면에 글 넣기 */
class NaverEditorWriteTool : AgentTool {
    override val name = "naver_editor_write"
    override fun schema(): JSONObject = ToolKit.fn(name,
        "네이버 블로그·카페 글쓰기 화면(스마트에디터)에 제목·본문·해시태그 넣기. " +
        "사용자가 초안 카드에서 '올리기'/'임시저장'을 누른 뒤에만. " +
        "본문은 ## 소제목, - 목록, **굵게**, 빈 줄로 문단. 넣은 뒤 사진은 attach_photos, 발행·등록·임시저장 버튼은 browser_click",
        JSONObject()
            .put("title", ToolKit.s("제목"))
            .put("body", ToolKit.s("본문(마크다운 조금)"))
            .put("tags", JSONObject().put("type", "array")
                .put("items", JSONObject().put("type", "string"))
                .put("description", "해시태그(# 없이도 됨)")),
        listOf("title", "body"))

    override fun label(a: JSONObject) = "📝 ${ToolText.t(R.string.t_lb_077)} · ${a.optString("title").take(20)}"

    override fun run(env: ToolEnv, a: JSONObject): String {
        // Until confirmation, nothing is written and the model is told to show a draft card first.
        if (!ContentJs.confirmed()) return "아직 사용자 확인 전이라 쓰지 않음. 먼저 show_draft 로 초안 카드를 보여 주고, 사용자가 '올리기'를 누르거나 '올릴까요?'에 '응'이라고 한 뒤에 다시 할 것"
        // Absent title or body become empty strings, and absent tags an empty array, so the script
        // always gets all three keys.
        val payload = JSONObject()
            .put("title", a.optString("title"))
            .put("body", a.optString("body"))
            .put("tags", a.optJSONArray("tags") ?: JSONArray())
        // The payload's JSON text is interpolated directly as the object literal argument of the
        // page function.
        val res = ContentJs.editor(env.ctx, "__ke.naver($payload)")
        Thread.sleep(800)
        // The appended guidance includes a fallback path for when the result reports title or body
        // as false.
        return res + "\n다음: 첨부 사진이 있으면 attach_photos → browser_read 로 확인 → 사용자가 고른 대로 '발행'(블로그는 발행 설정 창에서 한 번 더 '발행') 또는 '임시저장'/'등록' 을 browser_click. 제목·본문이 false 면 browser_read 로 화면을 보고 editor_fields → editor_insert 로 넣는다"
    }
}
