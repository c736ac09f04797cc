/*
 * Handles both reading a Google Workspace service and connecting a site to the user's account, and
 * reports each outcome as a text reply plus optional "connect" cards appended to env.cards. A read
 * looks up the service by name, reads it, and attaches a connect card carrying the original query
 * when the service isn't linked yet. A connect first skips services already shown with a read card
 * in this turn. It then either lists every connectable row or opens the login screen through the
 * Browser callbacks. Those callbacks run on the main looper while this thread waits up to five
 * seconds.
 */
package com.dalvodex.kimchi.tools.browser

import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.GoogleWorkspace
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import org.json.JSONArray
import org.json.JSONObject

/** Connects a site to the user's account through the app's connect screen, or
 *  reads a Google Workspace service. */
class SiteConnectTool : AgentTool {
    override val name = "site_connect"
    override fun schema() = ToolKit.fn(name,
        "action=read: Gmail 최근 메일 제목과 발신자, " +
            "Google Calendar 예정 일정, Google Drive 파일 이름·링크, Google Docs 문서 제목·링크, " +
            "Google Tasks 기본 목록의 앞 100개 중 미완료 할 일을 조회 또는 검색. name에 해당 서비스를 지정한다. " +
            "휴대폰 일정은 calendar_list. action=connect(기본)는 사이트를 내 계정으로 연결(로그인). " +
            "name 을 비우면 로그인 화면 없이 「연결된 앱 및 서비스」 카드만 대화에 띄움(무엇을 연결할 수 " +
            "있는지·연결 상태를 물을 때). 'SRT 연결해 줘', '○○ 로그인해 줘'면 로그인 방법을 묻지 말고 " +
            "바로 부른다. 로그인 화면을 크게 열고, 아이디·비밀번호·간편인증은 사용자가 직접 한다. " +
            "로그인되면 자동으로 '연결됨'이 되고 🔗 연결 목록에 남는다",
        JSONObject()
            .put("action", ToolKit.s("connect 또는 read (기본 connect)"))
            .put("name", ToolKit.s("서비스 이름: Gmail, Google Calendar, Google Drive, Google Docs, Google Tasks, 캘린더 또는 사이트 이름"))
            .put("query", ToolKit.s("선택 검색어. Gmail 검색 문법 지원"))
            .put("days", JSONObject().put("type", "integer")
                .put("description", "조회할 일정 일수. 기본 7일"))
            .put("url", ToolKit.s("그 사이트 로그인 화면 https 주소. 모르면 첫 화면 주소")),
        emptyList()
    )

    /**
     * optString yields an empty string for a missing name, so the label is then just the link
     * emoji; longer names are cut to 20 characters.
     */
    override fun label(a: JSONObject) = "🔗 " + a.optString("name").take(20)

    override fun run(env: ToolEnv, a: JSONObject): String {
        val siteName = a.optString("name").trim()
        val url = a.optString("url").trim()
        // Any action other than exactly "read", including a missing one, takes the connect path
        // below.
        if (a.optString("action") == "read") {
            val workspace = GoogleWorkspace.named(siteName)
                ?: return "조회할 Google 서비스를 지정해 주세요."
            val query = a.optString("query")
            // Any exception from the read becomes the localized failure text naming the service,
            // so the tool still returns a reply instead of throwing.
            val result = runCatching {
                workspace.read(env.ctx, query, a.optInt("days", 7))
            }.getOrElse {
                env.ctx.getString(R.string.workspace_read_failed, workspace.label)
            }
            if (!workspace.linked(env.ctx)) {
                val params = JSONObject()
                    .put("query", a.optString("query"))
                    .put("days", a.optInt("days", 7).coerceIn(1, 90))
                val service = JSONObject().put("name", workspace.label)
                    .put("label", workspace.label).put("read", params)
                env.cards.put(JSONObject().put("type", "connect")
                    .put("rows", JSONArray().put(service)))
            }
            // When not linked, the read continues from the connect card just added.
            return if (!workspace.linked(env.ctx)) {
                "$result 이미 나온 연결 카드에서 원래 검색을 이어간다. 추가 연결 창이나 카드를 열지 말 것."
            } else result
        }
        // Don't add a second read card for a Google service already shown in this turn.
        val readableService = GoogleWorkspace.named(siteName)
        // The check looks through every row of every card put so far for one with the same label
        // and a "read" entry, which is the shape the read branch adds.
        if (readableService != null) {
            for (cardIndex in 0 until env.cards.length()) {
                val card = env.cards.optJSONObject(cardIndex) ?: continue
                val services = card.optJSONArray("rows") ?: continue
                for (serviceIndex in 0 until services.length()) {
                    val service = services.optJSONObject(serviceIndex) ?: continue
                    if (service.optString("name") == readableService.label &&
                        service.has("read")
                    ) {
                        return "이 서비스의 조회용 연결 카드가 이미 있음. " +
                            "사용자에게 카드를 누르도록 안내."
                    }
                }
            }
        }
        // With no name, the row lookup gets an empty filter and the result is shown as a card
        // without opening any login screen.
        if (siteName.isEmpty()) {
            var rows = JSONArray()
            val ready = java.util.concurrent.CountDownLatch(1)
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                // If the callback is null, throws or doesn't finish in time, rows stays the empty
                // array and an empty card is still added.
                rows = runCatching { Browser.connectRows?.invoke("") }
                    .getOrNull() ?: rows
                ready.countDown()
            }
            // The await result is ignored, so a timeout just continues with whatever rows holds.
            ready.await(5, java.util.concurrent.TimeUnit.SECONDS)
            env.cards.put(JSONObject().put("type", "connect").put("rows", rows))
            return "연결 카드를 띄웠음(위에 더보기로 전체). 사용자에게 한 줄로만 안내"
        }
        // With no callback registered, this returns at once without posting anything to the main
        // thread.
        val open = Browser.onConnect
            ?: return "앱 화면이 열려 있지 않아 연결 화면을 못 띄웠음"
        var result = ""
        val done = java.util.concurrent.CountDownLatch(1)
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            // A failed open yields the fixed failure text; if the wait times out, result is still
            // empty and the reply starts with the arrow.
            result = runCatching { open(siteName, url) }.getOrElse { "열기 실패" }
            done.countDown()
        }
        done.await(5, java.util.concurrent.TimeUnit.SECONDS)
        // Echo only the just-linked app card.
        Browser.connectRows?.invoke("@last")?.let { rows ->
            if (rows.length() > 0)
                env.cards.put(JSONObject().put("type", "connect").put("rows", rows))
        }
        // Ask for a one-line report of the outcome and the next approval step,
        // without asking for or entering passwords.
        return "$result → 사용자에게 한 줄로만: 실제 결과에 따라 연결 상태나 다음 권한 승인 단계를 " +
            "알려라. 비밀번호를 묻거나 대신 넣지 말 것. 이번 답은 여기서 끝낼 것"
    }
}
