/*
 * Defines an agent tool that returns several contacts at once. It reads an optional name fragment
 * and an optional integer limit from the call arguments and passes them to ContactsBook.list with
 * the app context.
 */
package com.dalvodex.kimchi.tools.contacts

import com.dalvodex.kimchi.ContactsBook
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

class ContactsListTool : AgentTool {
    override val name = "contacts_list"

    override fun schema() = ToolKit.fn(name,
        "연락처 여러 명 가져오기(단체 문자용). query 로 이름 일부·그룹 거르기, 없으면 전부(최대 200)",
        JSONObject()
            .put("query", ToolKit.s("이름 일부, 없으면 빈칸"))
            .put("limit", JSONObject().put("type", "integer")),
        emptyList())

    /**
     * optString returns an empty string when query is absent, so the label then ends with a bare
     * separator.
     */
    override fun label(a: JSONObject) = "📒 ${ToolText.t(R.string.t_lb_048)} · ${a.optString("query")}"
    /**
     * A missing limit defaults to 200, and any value is clamped to 1..200: 0 becomes 1, and 500
     * becomes 200.
     */
    override fun run(env: ToolEnv, a: JSONObject): String =
        ContactsBook.list(env.ctx, a.optString("query"), a.optInt("limit", 200).coerceIn(1, 200))
}
