/*
 * Opens the given url when it looks like a web address, otherwise reads the page already shown.
 * After a 700 ms pause it runs content_read.js through ContentJs and returns its output.
 */
package com.dalvodex.kimchi.tools.content

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** 글 하나 읽기 (url 을 열거나 지금 화면). */
class ContentReadTool : AgentTool {
    override val name = "content_read"
    override fun schema() = ToolKit.fn(name,
        "글 하나 읽기: url 을 열고(없으면 지금 화면) 제목·글쓴이·날짜·본문(## 소제목, [사진] 표시)·사진·" +
            "태그·공감/댓글 수·댓글을 뽑는다. 조사·요약·답장 초안용",
        JSONObject()
            .put("url", ToolKit.s("열 글 주소(없으면 지금 화면)"))
            .put("max", JSONObject().put("type", "integer").put("description", "본문 최대 글자(기본 5000)")),
        emptyList())

    override fun label(a: JSONObject) = "📖 " + ToolText.t(R.string.t_lb_057) + " · " + a.optString("url").removePrefix("https://").take(30)
    override fun run(env: ToolEnv, a: JSONObject): String {
        // A url not starting with "http" (empty, or a bare domain) is ignored, and the page
        // already shown is read; the sleep still runs in that case.
        a.optString("url").takeIf { it.startsWith("http") }?.let { Browser.open(it) }
        Thread.sleep(700)
        // max is clamped to 500..12000 characters: 200 becomes 500, 20000 becomes 12000, and a
        // missing value gives 5000.
        return ContentJs.call(env.ctx, "content_read.js", JSONObject()
            .put("max", a.optInt("max", 5000).coerceIn(500, 12_000)))
    }
}
