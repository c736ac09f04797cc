/*
 * Turns the agent's query into a mobile Naver search URL and returns that page's text from
 * WebText.fetch with its second argument set to true; label just echoes the query.
 */
package com.dalvodex.kimchi.tools.web

import com.dalvodex.kimchi.WebText
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import org.json.JSONObject
import java.net.URLEncoder

class WebSearchTool : AgentTool {
    override val name = "web_search"
    override fun schema(): JSONObject = ToolKit.fn("web_search", "네이버 검색 결과 글자(가게 번호·영업시간·정보 찾기)",
        JSONObject().put("query", ToolKit.s("검색어")), listOf("query"))
    override fun label(a: JSONObject): String = "🔎 " + a.optString("query")
    override fun run(env: ToolEnv, a: JSONObject): String {
        val q = a.optString("query")
        // A query containing 뉴스, 속보 or 기사 adds where=m_news&sort=1 before query=, and any other
        // query gets query= alone; the query is UTF-8 URL-encoded either way.
        val url = "https://m.search.naver.com/search.naver?" +
            (if (q.contains("뉴스") || q.contains("속보") || q.contains("기사"))
                "where=m_news&sort=1&query=" else "query=") + URLEncoder.encode(q, "UTF-8")
        return WebText.fetch(url, true)
    }
}
