/*
 * Reads stored reports back for the agent. Without an id, it lists up to ten entries from
 * ReportStore.list, walking from the last index backwards. With an id, it reads reports/<id>.md
 * under the app's files directory, caps it at 12000 characters and adds Notion save steps that end
 * in report_saved.
 */
package com.dalvodex.kimchi.tools.report

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.ReportStore
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ReportGetTool : AgentTool {
    override val name = "report_get"
    override fun schema() = ToolKit.fn(name,
        "폰에 보관한 보고서·레포트 꺼내기. id 없으면 최근 목록(id·제목·노션 저장 여부), " +
            "id 를 주면 본문 마크다운. '아까/방금 보고서 노션에 저장해줘'면 목록 → 본문 → 노션 저장 " +
            "순서(make_report 다시 만들지 말 것)",
        JSONObject().put("id", ToolKit.s("보고서 id(비우면 목록)")),
        emptyList())

    override fun label(a: JSONObject) =
        "📑 ${ToolText.t(if (a.optString("id").isBlank()) R.string.t_lb_128 else R.string.t_lb_129)}"

    override fun run(env: ToolEnv, a: JSONObject): String {
        val id = a.optString("id").trim()
        val arr = ReportStore.list(env.ctx)
        if (id.isEmpty()) {
            if (arr.length() == 0) return "보관한 보고서 없음"
            // With 25 entries the loop covers indices 24 down to 15. With 3 entries it covers 2
            // down to 0. The "at" value is printed as MM-dd HH:mm, and a blank notion field is
            // shown as not saved.
            return (arr.length() - 1 downTo maxOf(0, arr.length() - 10)).joinToString("\n") { i ->
                val o = arr.getJSONObject(i)
                "[${o.optString("id")}] ${o.optString("title")} · " +
                    SimpleDateFormat("MM-dd HH:mm", Locale.KOREA).format(Date(o.optLong("at"))) +
                    if (o.optString("notion").isNotBlank()) " · 노션 저장됨 ${o.optString("notion")}"
                    else " · 노션 미저장"
            }
        }
        val dir = File(env.ctx.filesDir, "reports")
        val md = File(dir, "$id.md")
        // The canonical path must lie inside the reports directory, so an id such as "../x"
        // resolves outside it and is rejected. A file that does not exist is rejected the same
        // way.
        if (!md.canonicalPath.startsWith(dir.canonicalPath + File.separator) || !md.exists())
            return "그 id 의 보고서가 없음. report_get 으로 목록부터"
        Browser.publishAllowed += 4
        // Only the first 12000 characters of the markdown are returned.
        return "id=$id\n${md.readText().take(12000)}\n" +
            "→ 노션 저장: show_draft 없이 browser_open https://www.notion.so/new → editor_fields → " +
            "editor_insert 제목 → notion_append(본문) → notion_read → report_saved(id=$id) → show_links"
    }
}
