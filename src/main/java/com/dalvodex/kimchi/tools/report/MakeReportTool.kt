/*
 * Validates a make_report call, builds the report body, stores it through ReportStore and queues a
 * report card on env.cards for the chat. Formats that are keys of ReportFiles.mime become file
 * reports with stricter title and body limits. Any other accepted format is stored as markdown
 * with a "# title" heading added. The returned text steers the agent: it either confirms the save,
 * or, when save_notion is true, raises Browser.publishAllowed and spells out the Notion steps.
 * Those steps end in report_saved with the same id, which links the Notion page back to the stored
 * report.
 */
package com.dalvodex.kimchi.tools.report

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.ReportFiles
import com.dalvodex.kimchi.ReportStore
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

class MakeReportTool : AgentTool {
    override val name = "make_report"
    override fun schema() = ToolKit.fn(name,
        "문서·체크리스트·보고서 만들기. PDF, Word, Excel, PowerPoint 파일을 만들어 " +
            "채팅에 첨부하고 보관함에 저장. 일반 보고서만 다음 형식 사용. 마크다운 본문: " +
            "## 한 줄 결론, ## 핵심 요약(3~5줄), ## 소제목별 내용(숫자·날짜는 출처 있는 것만), " +
            "비교는 | 표 |, ## 추천·다음 할 일(- [ ]), 맨 아래 ## 출처. " +
            "보고서 카드가 뜨고 폰에 보관된다. save_notion=true 면 바로 노션에 새 페이지로 " +
            "저장하는 단계로 넘어간다",
        JSONObject()
            .put("title", ToolKit.s("문서 제목"))
            .put("format", ToolKit.s("pdf, docx, xlsx 또는 pptx. 엑셀 본문은 탭으로 열, 줄바꿈으로 행 구분. " +
                    "슬라이드는 ## 제목으로 구분. 생략하면 기존 보고서 카드"))
            .put("summary", ToolKit.s("한두 줄 요약(카드 맨 위)"))
            .put("markdown", ToolKit.s("보고서 본문 전체(마크다운)"))
            .put("sources", JSONObject().put("type", "array")
                .put("items", JSONObject().put("type", "string"))
                .put("description", "출처 주소"))
            .put("save_notion", JSONObject().put("type", "boolean")
                .put("description", "노션에 저장(사용자가 보고서·노션 저장을 부탁했으면 true)")),
        listOf("title", "markdown"))

    override fun label(a: JSONObject) = "📑 ${ToolText.t(R.string.t_lb_127)} · ${a.optString("title").take(20)}"

    override fun run(env: ToolEnv, a: JSONObject): String {
        val title = a.optString("title").ifBlank { "보고서" }
        val md = a.optString("markdown")
        val format = a.optString("format").lowercase().trim()
        // The format is lowercased and trimmed first, so " PDF " becomes "pdf". An empty format,
        // "markdown" or "md" passes as a markdown report, and anything else is rejected.
        if (format.isNotEmpty() && format !in ReportFiles.mime && format !in setOf("markdown", "md"))
            return "지원하는 형식: pdf, docx, xlsx, pptx"
        // Only file formats get these limits. A title over 120 characters or containing a newline
        // fails, and so does a blank body or one over 60000 characters, with the same message in
        // each case.
        if (format in ReportFiles.mime) {
            if (title.length > 120 || title.contains('\n'))
                return "제목은 한 줄 120자 이내, 본문은 1~60000자로 입력해 주세요."
            if (md.isBlank() || md.length > 60000)
                return "제목은 한 줄 120자 이내, 본문은 1~60000자로 입력해 주세요."
        }
        // Markdown reports need at least 40 characters of raw markdown, counted before trimming.
        // File formats were already required to have a non-blank body.
        if (format !in ReportFiles.mime && md.length < 40)
            return "본문이 너무 짧음. 조사한 내용을 소제목·표·출처까지 채워서 다시"
        // A missing sources field, or one that is not a JSON array, counts as no sources.
        val sources = a.optJSONArray("sources") ?: JSONArray()
        // 출처를 본문 끝에 보장 추가(이미 "## 출처"가 있으면 중복 방지)
        val body = buildString {
            append(md.trim())
            if (sources.length() > 0 && !md.contains("## 출처")) {
                append("\n\n## 출처\n")
                // Each entry goes through optString, so non-string items are written in their
                // string form.
                for (i in 0 until sources.length()) append("- ").append(sources.optString(i)).append('\n')
            }
        }
        // File reports store the body as it is, together with their format. Markdown reports get a
        // "# title" heading and an empty format string.
        val id = ReportStore.add(env.ctx, title, if (format in ReportFiles.mime) body else "# $title\n\n$body",
            if (format in ReportFiles.mime) format else "")
        // The card carries the body without that added heading, and it has a format key only for
        // file formats.
        env.cards.put(JSONObject().put("type", "report").put("id", id).put("title", title)
            .put("summary", a.optString("summary")).put("markdown", body).put("sources", sources)
            .apply { if (format in ReportFiles.mime) put("format", format) })
        // The order of these returns matters. File reports without Notion finish here, markdown
        // reports without Notion finish next, and only save_notion reaches the Notion path.
        if (format in ReportFiles.mime && !a.optBoolean("save_notion"))
            return "${format.uppercase()} 파일을 채팅에 첨부하고 보관함에 저장했어요."
        if (!a.optBoolean("save_notion"))
            return "보고서 카드를 보여 주고 폰에 보관했음(id=$id). 노션 저장은 사용자가 카드의 '노션에 저장'을 누르면"
        // The same increment of 4 happens in report_get just before it hands out the Notion steps.
        Browser.publishAllowed += 4
        // The title is written into the editor_insert instruction, and the id is repeated so
        // report_saved can record the Notion URL against this report.
        return "보고서 카드를 보여 주고 폰에 보관했음(id=$id). 사용자가 이미 노션 저장을 부탁했으니 " +
            "show_draft 를 띄우지 말고 바로 노션에 저장: " +
            "① browser_open https://www.notion.so/new (새 페이지가 열림, 로그인 화면이면 '노션 로그인이 필요해요' 하고 멈춤) " +
            "② editor_fields → 제목 칸에 editor_insert(\"$title\") " +
            "③ notion_append(markdown=보고서 본문 그대로) ④ notion_read 로 들어갔는지 확인 " +
            "⑤ report_saved(id=$id, url=지금 노션 주소) ⑥ show_links 로 노션 페이지 주소"
    }
}
