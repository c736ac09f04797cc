/*
 * Exposes a shared family room, with shopping, to-do and event lists, as an agent tool. schema
 * describes the arguments, label builds a short display line, and run dispatches on action. The
 * create action turns the names in who into friends and calls Family.create. Every other action
 * first polls FriendHub, then resolves the room, sends an op object to Family.change and renders
 * the returned room with Family.text.
 */
package com.dalvodex.kimchi.tools.friends

import android.content.Context

import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.friends.Family
import com.dalvodex.kimchi.friends.FriendHub
import com.dalvodex.kimchi.friends.Friends
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText

import org.json.JSONArray
import org.json.JSONObject

/**
 * 가족방 — 가족 공용 생활방. 장보기·할 일·일정을 같이 쓴다.
 *  · create — 고른 친구들과 방을 만든다.
 *  · list/add/done/undo/remove/clear — 장보기·할 일·일정 항목 다루기
 */
class FamilyTool : AgentTool {
    override val name = "family"

    override fun schema(): JSONObject {
        val params = JSONObject()
            .put("action", JSONObject().put("type", "string")
                .put("enum", JSONArray(listOf("create", "list", "add", "done", "undo", "remove", "clear"))))
            .put("room", ToolKit.s("가족방 이름"))
            .put("name", ToolKit.s("새 방 이름"))
            .put("who", ToolKit.s("넣을 친구들(쉼표)"))
            .put("list", JSONObject().put("type", "string").put("enum", JSONArray(listOf("shop", "todo", "event"))))
            .put("text", ToolKit.s("항목"))
            .put("when", ToolKit.s("날짜·시간(일정일 때)"))
        return ToolKit.fn(
            name,
            "🏠 가족 김치방(가족끼리 장보기·할 일·일정 같이 쓰기, 폰끼리 암호): " +
                "create(name, who: 넣을 친구들 쉼표로), " +
                "list(room: 방 목록·항목 보기), add(room, list, text, when: 항목 넣기), " +
                "done(room, text: 끝/샀음 표시), undo(room, text), remove(room, text), clear(room, list: 끝난 것 지우기). " +
                "list 는 shop(장보기)·todo(할 일)·event(일정). room 을 빼면 마지막 방",
            params, listOf("action"))
    }

    override fun label(a: JSONObject): String {
        // For add, the list key is mapped through Family.LISTS to a display name, and an unknown
        // key leaves an empty prefix.
        val what = when (a.optString("action")) {
            "create" -> "${ToolText.t(R.string.t_lb_139)} ${a.optString("name")}"
            "add" -> "${Family.LISTS[a.optString("list")] ?: ""} ${a.optString("text")}"
            "done" -> "✔ ${a.optString("text")}"
            else -> a.optString("action")
        }
        return "🏠 " + ToolText.t(R.string.t_lb_138) + " · " + what
    }

    override fun run(env: ToolEnv, a: JSONObject): String {
        val ctx: Context = env.ctx
        // Any Throwable from the branches below, including the one item throws for unknown text,
        // comes back as a reply string instead of propagating.
        return try {
            // The who text is split on several separators, so "엄마, 아빠랑" gives "엄마" and "아빠" once
            // the pieces are trimmed and empties dropped. If a name is not found, Friends.sync
            // runs once before a second lookup. The return inside map is non-local and ends run
            // with that name.
            if (a.optString("action") == "create") {
                // 1) who 를 나눠 친구로 찾음 — 없으면 동기화 후 한 번 더
                val members = a.optString("who")
                    .split(",", "、", " 와 ", " 과 ", "랑")
                    .map { it.trim() }.filter { it.isNotEmpty() }
                    .map { key ->
                        Friends.find(ctx, key)
                            ?: run { Friends.sync(ctx); Friends.find(ctx, key) }
                            ?: return "그런 친구 없음: $key"
                    }
                if (members.isEmpty()) return "넣을 친구(who)가 필요함"
                // A blank name falls back to the default room name.
                val name = a.optString("name").ifBlank { "우리집" }
                // 2) 같은 친구는 한 번만 넣어 방 만들기
                val room = Family.create(ctx, name, members.distinctBy { it.id })
                return "가족방 '${room.optString("name")}'을 만들었음" +
                    "(${members.joinToString(", ") { it.label }} 님 폰에도 생김)"
            }
            // Poll failures are swallowed so local actions still work without syncing.
            try { FriendHub.poll(ctx) } catch (_: Throwable) {}   // 실패해도 계속 진행
            // An absent room argument reaches Family.room as an empty string, and a null result
            // asks the user to create a room first.
            val room = Family.room(ctx, a.optString("room"))
                ?: return "가족방이 없음. family create 로 먼저 만들 것"
            // Done and undo share op "done" with a boolean flag, and remove sends op "del". Both
            // look up the item id by text through item with no list filter. Add defaults its list
            // to shop.
            when (a.optString("action")) {
                "list" -> Family.text(room)
                "add" -> "넣었음\n" + Family.text(Family.change(ctx, room,
                    JSONObject().put("op", "add").put("list", a.optString("list", "shop"))
                        .put("text", a.optString("text")).put("when", a.optString("when"))))
                "done", "undo" -> "표시했음\n" + Family.text(Family.change(ctx, room,
                    JSONObject().put("op", "done").put("iid", item(room, a).optString("iid"))
                        .put("done", a.optString("action") == "done")))
                "remove" -> "지웠음\n" + Family.text(Family.change(ctx, room,
                    JSONObject().put("op", "del").put("iid", item(room, a).optString("iid"))))
                "clear" -> "끝난 것 지웠음\n" + Family.text(Family.change(ctx, room,
                    JSONObject().put("op", "clear").put("list", a.optString("list"))))
                else -> "action 확인"
            }
        } catch (t: Throwable) { "가족방 오류: ${t.message}" }
    }

    /** text 로 항목 찾기, 없으면 예외 */
    private fun item(room: JSONObject, a: JSONObject, list: String = ""): JSONObject =
        Family.findItem(room, a.optString("text"), list)
            ?: throw IllegalStateException("'${a.optString("text")}' 항목이 없음")
}
