/*
 * Keeps shared family rooms as JSON states (rid, name, owner, ver, members, items) and stores up
 * to ten of them on the device. Every edit goes through apply, which returns an edited copy and
 * raises ver by one. change saves that result locally. If this device owns the room, change
 * broadcasts the full state to the members; otherwise it sends only the op to the owner. handle
 * accepts a full state only from that room's owner, and an op only when this device owns the room;
 * it then applies the op, saves and broadcasts.
 */
package com.dalvodex.kimchi.friends

import android.content.Context
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr
import org.json.JSONArray
import org.json.JSONObject

/**
 * '우리집' — 가족 공유 메모장. 방을 만든 기기가 상태의 주인이고, 모든 변경은 그 주인의 [apply]를
 *  거쳐 전체 상태(ver)로 멤버에게 방송됩니다.
 */
object Family {

    /** 장보기 / 할 일 / 일정. */
    val LISTS = mapOf("shop" to "🛒 장보기", "todo" to "✅ 할 일", "event" to "📅 일정")

    /** 목록 키 → 화면 표시용. 기본 키 밖의 목록은 [LISTS]의 값이나 키를 그대로 표시. */
    fun listName(ctx: android.content.Context, key: String): String = when (key) {
        "shop" -> tr(ctx, R.string.f_list_shop)
        "todo" -> tr(ctx, R.string.f_list_todo)
        "event" -> tr(ctx, R.string.f_list_event)
        else -> LISTS[key] ?: key
    }

    /**
     * Starts at ver 0 with no items; the name is cut to 20 characters and becomes "우리집" when
     * blank.
     */
    fun newRoom(rid: String, name: String, owner: String,
                members: List<Pair<String, String>>): JSONObject {
        val mem = JSONArray()
        // Duplicate ids keep their first entry, so in create the creator's own name wins over a
        // friend with the same id.
        members.distinctBy { it.first }.forEach {
            mem.put(JSONObject().put("id", it.first).put("name", it.second))
        }
        return JSONObject()
            .put("rid", rid)
            .put("name", name.take(20).ifBlank { "우리집" })
            .put("owner", owner)
            .put("ver", 0)
            .put("members", mem)
            .put("items", JSONArray())
    }

    /** 상태에 변경 하나를 적용해 새 상태를 돌려줍니다.
     *  op = {op:"add"|"del"|"done"|"clear", iid, list, text, when, by, done} */
    fun apply(state: JSONObject, op: JSONObject): JSONObject {
        // Parsing a fresh object from the string leaves the caller's state untouched; change still
        // reads owner and rid from the original after this call.
        val s = JSONObject(state.toString())
        val items = s.optJSONArray("items") ?: JSONArray()
        // Linear scan by iid, returning -1 when no item matches.
        fun indexOfItem(iid: String): Int =
            (0 until items.length()).firstOrNull { items.getJSONObject(it).optString("iid") == iid } ?: -1
        when (op.optString("op")) {
            "add" -> {
                // Missing iids get the first 10 characters of a random UUID.
                val iid = op.optString("iid").ifBlank { java.util.UUID.randomUUID().toString().take(10) }
                val text = op.optString("text").trim().take(80)
                // Unknown list keys fall back to "shop".
                val list = op.optString("list").let { if (it in LISTS) it else "shop" }
                // A rejected add returns the copy with ver unchanged: empty text, a duplicate iid,
                // or 200 items already present, so a 201st add is dropped.
                if (text.isEmpty() || indexOfItem(iid) >= 0 || items.length() >= 200) return s
                items.put(JSONObject().put("iid", iid).put("list", list)
                    .put("text", text)
                    .put("when", op.optString("when").take(20))   // "내일 10시" 처럼 붙는 시각
                    .put("by", op.optString("by").take(20))
                    .put("done", false).put("at", op.optLong("at", System.currentTimeMillis())))
            }
            "del" -> { val i = indexOfItem(op.optString("iid")); if (i < 0) return s; items.remove(i) }
            "done" -> {
                // Unknown iid changes nothing; otherwise done defaults to true and doneBy records
                // the sender.
                val i = indexOfItem(op.optString("iid")); if (i < 0) return s
                items.getJSONObject(i).put("done", op.optBoolean("done", true))
                    .put("doneBy", op.optString("by").take(20))
            }
            "clear" -> {   // 완료된 것 치우기 (list 지정 시 그 목록만)
                val list = op.optString("list")
                val kept = JSONArray()
                for (i in 0 until items.length()) {
                    val it = items.getJSONObject(i)
                    if (!(it.optBoolean("done") && (list.isEmpty() || it.optString("list") == list)))
                        kept.put(it)
                }
                // Returns early because the items were rebuilt into a new array; ver rises even if
                // nothing was removed.
                s.put("items", kept); s.put("ver", s.optInt("ver") + 1); return s
            }
            else -> return s
        }
        // Needed when the state had no items array, since the fallback array is not yet attached
        // to s.
        s.put("items", items)
        // A missing ver counts as 0, so the first change gives 1.
        s.put("ver", s.optInt("ver") + 1)
        return s
    }

    /** 텍스트로 항목을 찾습니다 (완료 안 된 것 우선). */
    fun findItem(state: JSONObject, text: String, list: String = ""): JSONObject? {
        // Returns null when there are no items or the query is blank.
        val items = state.optJSONArray("items") ?: return null
        val t = text.trim()
        if (t.isEmpty()) return null
        // The sort is stable, so open items come first but keep their order.
        val all = (0 until items.length()).map { items.getJSONObject(it) }
            .filter { list.isEmpty() || it.optString("list") == list }
            .sortedBy { it.optBoolean("done") }
        // An exact text match wins; otherwise a substring match in either direction, so "우유" finds
        // "우유 2개".
        return all.firstOrNull { it.optString("text") == t }
            ?: all.firstOrNull { it.optString("text").contains(t) || t.contains(it.optString("text")) }
    }

    /** 방 상태를 텍스트로 요약합니다. */
    fun text(state: JSONObject): String {
        val items = state.optJSONArray("items") ?: JSONArray()
        val all = (0 until items.length()).map { items.getJSONObject(it) }
        val members = state.optJSONArray("members")
        // Member names joined with commas for the header line.
        val who = (0 until (members?.length() ?: 0))
            .joinToString(", ") { members!!.getJSONObject(it).optString("name") }
        val sb = StringBuilder("🏠 ${state.optString("name")} ($who)\n")
        // Only the three keys in LISTS are printed; each list appears on its own line.
        LISTS.entries.forEachIndexed { idx, (k, label) ->
            if (idx > 0) sb.append("\n")
            val rows = all.filter { it.optString("list") == k }
            sb.append("$label: ")
            if (rows.isEmpty()) sb.append("(없음)")
            else sb.append(rows.joinToString(", ") {
                (if (it.optBoolean("done")) "✔" else "") + it.optString("text") +
                    (it.optString("when").takeIf { w -> w.isNotBlank() }?.let { w -> "($w)" } ?: "")
            })
        }
        return sb.toString()
    }

    /**
     * Membership is checked by id, not by name.
     */
    fun isMember(state: JSONObject, id: String): Boolean {
        val a = state.optJSONArray("members") ?: return false
        return (0 until a.length()).any { a.getJSONObject(it).optString("id") == id }
    }

    // ---- 저장 (기기 로컬) -------------------------------------------------

    private fun sp(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    fun rooms(ctx: Context): List<JSONObject> {
        // A missing or unparsable stored value yields an empty list.
        val arr = runCatching { JSONArray(sp(ctx).getString("family_rooms", "[]")) }.getOrElse { JSONArray() }
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    /**
     * Serializes saves, so two concurrent read-modify-write cycles cannot drop each other's room.
     */
    @Synchronized
    private fun save(ctx: Context, s: JSONObject) {
        // Replacing the same rid and appending at the end keeps the last-saved room last;
        // takeLast(10) drops the oldest rooms.
        val rest = rooms(ctx).filterNot { it.optString("rid") == s.optString("rid") }
        sp(ctx).edit().putString("family_rooms", JSONArray((rest + s).takeLast(10)).toString()).apply()
    }

    /** 이름/ID로 방 찾기 (비우면 가장 최근 것). */
    fun room(ctx: Context, nameOrId: String = ""): JSONObject? {
        val all = rooms(ctx)
        val q = nameOrId.trim()
        // An empty query returns the most recently saved room.
        if (q.isEmpty()) return all.lastOrNull()
        // An exact rid or name match comes first, then a partial name match either way.
        return all.firstOrNull { it.optString("rid") == q || it.optString("name") == q }
            ?: all.firstOrNull { it.optString("name").let { n -> n.contains(q) || q.contains(n) } }
    }

    /** 이 친구(fid)가 들어 있는 방들. */
    fun roomsWith(ctx: Context, fid: String): List<JSONObject> =
        rooms(ctx).filter { isMember(it, fid) }

    /** 새 방 만들기 — 고른 친구들이 멤버. */
    fun create(ctx: Context, name: String, friends: List<Friends.Friend>): JSONObject {
        // The local id becomes owner and is listed first among the members.
        val me = Friends.ensureRegistered(ctx)
        val rid = java.util.UUID.randomUUID().toString().take(10)
        val members = listOf(me to Friends.myName(ctx).ifBlank { "나" }) +
            friends.map { it.id to it.name.ifBlank { it.label } }
        val s = newRoom(rid, name, me, members)
        // Saved before broadcasting, so the room exists locally even if every send fails.
        save(ctx, s)
        broadcast(ctx, s)
        return s
    }

    /** 변경 하나를 적용합니다. 주인이면 바로 반영·방송, 아니면 주인에게 전송. */
    fun change(ctx: Context, s: JSONObject, op: JSONObject): JSONObject {
        // by and at are stamped locally. The iid is generated here so the local copy and the
        // owner's apply use the same id.
        op.put("by", Friends.myName(ctx).ifBlank { "나" }).put("at", System.currentTimeMillis())
        if (op.optString("op") == "add" && op.optString("iid").isBlank())
            op.put("iid", java.util.UUID.randomUUID().toString().take(10))
        val next = apply(s, op)
        val me = Friends.myId(ctx)
        // If this device is not the owner, the owner must be a known friend; otherwise an error is
        // thrown before anything is saved.
        val owner = if (s.optString("owner") != me)
            Friends.list(ctx).firstOrNull { it.id == s.optString("owner") }
                ?: error(tr(ctx, R.string.f_fam_cant_change))
        else null
        // Non-owners save their local result immediately; it stays until the owner's fam_state
        // arrives.
        save(ctx, next)
        if (owner != null) {   // 상태 주인은 친구 — 요청만 보냄
            Friends.send(ctx, owner, "fam_op",
                JSONObject().put("rid", s.optString("rid")).put("op", op))
        } else broadcast(ctx, next)
        return next
    }

    /** 주인이 전체 상태를 멤버에게 방송 (변경 결과 / 방 초대). */
    private fun broadcast(ctx: Context, s: JSONObject) {
        // Sends go to every member except this device and except members who are not friends.
        val me = Friends.myId(ctx)
        val byId = Friends.list(ctx).associateBy { it.id }
        val members = s.optJSONArray("members") ?: return
        for (i in 0 until members.length()) {
            val id = members.getJSONObject(i).optString("id")
            if (id == me) continue
            val f = byId[id] ?: continue   // 아직 친구가 아닌 멤버는 건너뜀
            // Each failed send is swallowed, so one member's failure does not stop the others.
            runCatching { Friends.send(ctx, f, "fam_state", JSONObject().put("state", s)) }
        }
    }

    /** 받은 가족 메시지 처리. */
    fun handle(ctx: Context, f: Friends.Friend, m: JSONObject) {
        when (m.optString("kind")) {
            "fam_state" -> {   // 주인이 보낸 전체 상태 (방 초대 또는 변경 결과)
                val st = m.optJSONObject("state") ?: return
                // A state is accepted only if it came from the owner it names and still lists this
                // device as a member.
                if (st.optString("owner") != f.id) return          // 주인만 권위
                if (!isMember(st, Friends.myId(ctx))) return        // 나를 뺀 채 온 건 무시
                val existing = rooms(ctx).firstOrNull { it.optString("rid") == st.optString("rid") }
                // A stored room with the same rid but a different owner is never overwritten.
                if (existing != null && existing.optString("owner") != f.id) return
                save(ctx, st)
                // Only a newly seen room is logged and notified as an invitation.
                if (existing == null) {
                    FriendHub.addLog(ctx, f.id, "${f.label} 김치",
                        tr(ctx, R.string.f_fam_joined, st.optString("name")))
                    FriendHub.notifyPublic(ctx,
                        tr(ctx, R.string.f_n_fam_t, st.optString("name")),
                        tr(ctx, R.string.f_n_fam, f.label))
                }
                // The UI callback runs only if one is set.
                FriendHub.onUpdate?.invoke()
            }
            "fam_op" -> {   // 멤버의 변경 요청 (내가 이 방의 주인일 때만)
                // An op is ignored unless the room is known, this device owns it, and the sender
                // is a member.
                val s = rooms(ctx).firstOrNull { it.optString("rid") == m.optString("rid") } ?: return
                if (s.optString("owner") != Friends.myId(ctx)) return
                if (!isMember(s, f.id)) return
                val op = m.optJSONObject("op") ?: return
                // A blank by falls back to the sender's label, cut to 20 characters.
                op.put("by", op.optString("by").ifBlank { f.label }.take(20))
                val next = apply(s, op)
                save(ctx, next)
                // The broadcast also reaches the requester, replacing that device's local result
                // with the owner's state.
                broadcast(ctx, next)
                FriendHub.onUpdate?.invoke()
            }
        }
    }
}
