/*
 * Lets an agent put a mail list card into the shared env.cards array. schema describes the call as
 * an optional title plus a required items array of objects with title, source, time, summary and
 * url strings. run appends one card of type mails that holds the given items, and label builds the
 * short line shown for the call.
 */
package com.dalvodex.kimchi.tools.cards

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONArray
import org.json.JSONObject

/** show_mails — mail cards built from the items it is given. */
class ShowMailsTool : AgentTool {
    override val name = "show_mails"

    override fun schema(): JSONObject {
        val props = JSONObject()
            .put("title", ToolKit.s("카드 제목(예: 안 읽은 메일)"))
            .put("items", JSONObject().put("type", "array").put(
                "items",
                JSONObject().put("type", "object").put(
                    "properties",
                    JSONObject()
                        .put("title", ToolKit.s("제목"))
                        .put("source", ToolKit.s("보낸 사람"))
                        .put("time", ToolKit.s("시각"))
                        .put("summary", ToolKit.s("미리보기"))
                        .put("url", ToolKit.s("메일 주소")),
                ),
            ))
        return ToolKit.fn(
            name,
            "메일함 목록을 메일 카드로 보여 주기(3~8개). title=제목, source=보낸 사람, time=받은 시각, summary=미리보기, url=메일 주소",
            props,
            listOf("items"),
        )
    }

    override fun run(env: ToolEnv, a: JSONObject): String {
        // A missing or non-array items value becomes an empty array, so the check below returns
        // the no-mail text and adds no card.
        val items = a.optJSONArray("items") ?: JSONArray()
        if (items.length() == 0) return "메일이 없음"
        // Earlier mails cards are kept, so each successful call appends one more card.
        env.cards.put(
            JSONObject().put("type", "mails").put("title", a.optString("title")).put("items", items),
        )
        return "메일 카드를 보여 줌"
    }

    /**
     * The count is read from the raw arguments, so it shows 0 when items is missing.
     */
    override fun label(a: JSONObject) = "✉️ ${ToolText.t(R.string.t_lb_043)} · ${ToolText.t(R.string.t_n_items, a.optJSONArray("items")?.length() ?: 0)}"
}
