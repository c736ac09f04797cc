/*
 * Agent tool that opens a URL in the in-app browser and, through an optional tab argument, also
 * creates, switches or closes tabs. The schema requires neither argument, so run decides the
 * order: a tab command goes first, then the URL, and a tab switch with no URL ends in a re-read of
 * the page.
 */
package com.dalvodex.kimchi.tools.browser

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import org.json.JSONObject

class BrowserOpenTool : AgentTool {
    override val name = "browser_open"

    override fun schema() = ToolKit.fn(
        name,
        "앱 안 브라우저로 주소 열기(네이버·쿠팡 등, 사용자가 로그인해 둔 상태 " +
        "그대로). 페이지 글자와 누를 수 있는 요소 목록을 돌려줌. 탭을 여러 개 " +
        "쓸 수 있다: tab=new 는 지금 화면을 그대로 두고 새 탭에서 연다(여러 곳 " +
        "비교, 하던 화면으로 돌아와야 할 때), tab=번호 는 그 탭으로 바꾼다(url " +
        "을 비우면 바꾸기만), tab=close 는 지금 탭을 닫는다",
        JSONObject()
            .put("url", ToolKit.s("https 주소"))
            .put("tab", ToolKit.s(
                "new | close | 탭 번호(1부터). 비우면 지금 탭",
            )),
        emptyList(),
    )

    override fun label(a: JSONObject) =
        "🌐 ${a.optString("tab").takeIf { it.isNotBlank() }
            ?.let { "탭 $it " }.orEmpty()}" +
            a.optString("url").removePrefix("https://").take(40)

    override fun run(env: ToolEnv, a: JSONObject): String {
        val tab = a.optString("tab").trim()
        val url = a.optString("url").trim()
        // A non-null result from Browser.tab ends the call at once and the URL is not opened,
        // while null lets it fall through.
        if (tab.isNotEmpty()) Browser.tab(tab)?.let { return it }
        return when {
            // With no URL, an empty tab yields an error message, while a tab switch alone re-reads
            // the page now shown.
            url.isEmpty() -> tab.isEmpty()
                .let { if (it) "url 이 필요함" else Browser.read() }
            else -> Browser.open(url)
        }
    }
}
