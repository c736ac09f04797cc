/*
 * Defines an agent tool that looks up contacts by part of a name. The schema marks name as
 * required, and the lookup itself is delegated to ContactsBook.find with the app context.
 */
package com.dalvodex.kimchi.tools.contacts

import com.dalvodex.kimchi.ContactsBook
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

class ContactsSearchTool : AgentTool {
    override val name = "contacts_search"

    override fun schema() = ToolKit.fn(name,
        "연락처에서 이름으로 전화번호 찾기(엄마, 김부장 등)",
        JSONObject().put("name", ToolKit.s("이름 일부")),
        listOf("name"))

    override fun label(a: JSONObject) = "📒 ${ToolText.t(R.string.t_lb_047)} · ${a.optString("name")}"
    /**
     * optString gives an empty string rather than null when name is missing, so find always
     * receives a non-null query.
     */
    override fun run(env: ToolEnv, a: JSONObject): String =
        ContactsBook.find(env.ctx, a.optString("name"))
}
