/*
 * An agent tool with no required arguments that blocks the calling thread while it waits on the
 * browser. run opens the URL if one is given, polls until rendered blocks appear, then hands off
 * to the bundled reader script and returns its string unchanged.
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

/** 노션 페이지를 (주소가 있으면 열고) 블록이 뜰 때까지 기다린 뒤 notion_read.js 로 읽는다. */
class NotionReadTool : AgentTool {
    override val name = "notion_read"

    override fun schema() = ToolKit.fn(name,
        "노션 페이지 읽기: url 을 열고(없으면 지금 화면) 제목·본문 블록(# 제목, - 목록, - [x] 체크, " +
        "▸ 토글, > 인용, 💡 콜아웃)·하위 페이지·데이터베이스(열 이름·행)·사이드바 페이지 목록을 " +
        "뽑는다. 요약·찾기용",
        JSONObject().put("url", ToolKit.s("노션 페이지 주소(없으면 지금 화면)")),
        emptyList())

    override fun label(a: JSONObject) = "📓 ${ToolText.t(R.string.t_lb_078)}"

    override fun run(env: ToolEnv, a: JSONObject): String {
        // Only values starting with "http" are opened; any other value leaves the current page in
        // place.
        val url = a.optString("url").takeIf { it.startsWith("http") }
        if (url != null) Browser.open(url)

        // 편집기가 뜰 때까지 기다린다.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 500 ms for up to 10 seconds; on timeout it does not fail but goes on to read
        // whatever is there.
        while (System.currentTimeMillis() < deadline &&
            Browser.evalJs("(function(){return document.querySelector('.notion-page-content [data-block-id]')?'y':'n'})()") != "y") {
            Thread.sleep(500)
        }
        // Extra fixed pause after blocks appear and before reading.
        Thread.sleep(800)

        return ContentJs.call(env.ctx, "notion_read.js", JSONObject().put("max", 8000))
    }
}
