/*
 * Helpers shared by the phone tools for building tool parameter schemas and result cards. `n`, `b`
 * and `e` return JSON property descriptors for a tool's schema. The card helpers each append one
 * JSON object to `env.cards`, so cards pile up in the order a tool calls them.
 */
package com.dalvodex.kimchi.tools.phone

import com.dalvodex.kimchi.phone.Att
import com.dalvodex.kimchi.phone.PhoneFiles
import com.dalvodex.kimchi.tools.ToolEnv
import org.json.JSONArray
import org.json.JSONObject

// phone 도구 그룹이 공유하는 반복 코드.
object PhoneToolKit {
    fun n(desc: String) = JSONObject().put("type", "number").put("description", desc)
    fun b(desc: String) = JSONObject().put("type", "boolean").put("description", desc)
    /**
     * The enum values are copied into a JSONArray in the order given, so they appear in the schema
     * in that same order.
     */
    fun e(desc: String, vararg v: String) =
        JSONObject().put("type", "string").put("description", desc).put("enum", JSONArray(v.toList()))

    /**
     * The `note` and `subtitle` keys are always written, even when the caller leaves them at their
     * defaults.
     */
    fun info(env: ToolEnv, icon: String, title: String, rows: JSONArray, note: String = "", subtitle: String = "") {
        env.cards.put(
            JSONObject().put("type", "info").put("icon", icon).put("title", title)
                .put("rows", rows).put("note", note).put("subtitle", subtitle)
        )
    }

    /**
     * Building this card is delegated entirely to `PhoneFiles.card`, unlike `attsCard`, which
     * builds its own card here.
     */
    fun files(env: ToolEnv, title: String, list: List<PhoneFiles.F>, note: String = "") {
        env.cards.put(PhoneFiles.card(title, list, note))
    }

    /**
     * Builds the same "files" card type, but marks it `attached` and fills `items` from each
     * `Att.toJson()` in list order.
     */
    fun attsCard(env: ToolEnv, title: String, list: List<Att>, note: String = "") {
        env.cards.put(
            JSONObject().put("type", "files").put("title", title).put("note", note).put("attached", true)
                .put("items", JSONArray().apply { list.forEach { put(it.toJson()) } })
        )
    }

    fun describe(list: List<PhoneFiles.F>): String = PhoneFiles.describe(list)
}
