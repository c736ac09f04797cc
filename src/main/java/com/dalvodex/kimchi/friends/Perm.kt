/*
 * Decides what each friend may see of the user's calendar, memories and family room, stored per
 * friend id as one JSON object in shared preferences. A friend without an entry gets defaults
 * derived from the current FriendHub scope and calendar permission. A stored entry overrides those
 * defaults field by field.
 */
package com.dalvodex.kimchi.friends

import android.content.Context
import org.json.JSONObject

object Perm {
    val CALS = listOf("none", "busy", "detail")

    data class P(val cal: String, val mem: Boolean, val fam: Boolean = true)

    fun defaults(scope: String, calendarOk: Boolean): P {
        // Example: scope "time" with calendar access gives "busy". Scope "hello" or no calendar
        // access gives "none". Memory sharing is on only for "daily".
        val cal = if (!calendarOk || scope == "hello") "none" else if (scope == "time") "busy" else "detail"
        return P(cal, scope == "daily")
    }

    /**
     * Each field falls back to its default on its own; a cal value outside CALS also falls back.
     */
    fun parse(o: JSONObject?, d: P): P = P(
        o?.optString("cal", d.cal)?.takeIf { it in CALS } ?: d.cal,
        if (o?.has("mem") == true) o.optBoolean("mem") else d.mem,
        if (o?.has("fam") == true) o.optBoolean("fam") else d.fam,
    )

    fun text(p: P): String {
        val c = if (p.cal == "none") "안 보여 줌" else if (p.cal == "busy") "바쁨/한가만" else "내용까지"
        return "일정 $c · 근황·기억 ${if (p.mem) "말함" else "안 말함"} · 가족방 ${if (p.fam) "보여 줌" else "안 보여 줌"} · 연락처 안 보여 줌"
    }

    /**
     * Keeps only lines that start with a date plus an HH:MM~HH:MM range or 종일, drops the rest of
     * each line and appends 바쁨.
     */
    fun busyOnly(events: String): String =
        events.lines().mapNotNull { Regex("^(\\d{4}-\\d{2}-\\d{2} (?:\\d{2}:\\d{2}~\\d{2}:\\d{2}|종일))").find(it.trim())?.groupValues?.get(1)?.let { g -> "$g 바쁨" } }.joinToString("\n").ifEmpty { "(바쁜 시간 없음)" }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
    private fun all(ctx: Context): JSONObject = try { JSONObject(prefs(ctx).getString("friend_perm", "{}")!!) } catch (_: Throwable) { JSONObject() }

    fun get(ctx: Context, id: String): P = parse(all(ctx).optJSONObject(id), defaults(FriendHub.scope(ctx), FriendHub.calendarOk(ctx)))
    fun custom(ctx: Context, id: String): Boolean = all(ctx).has(id)

    fun set(ctx: Context, id: String, cal: String? = null, mem: Boolean? = null, fam: Boolean? = null) {
        val o = all(ctx); val p = get(ctx, id)
        // Missing or invalid arguments are filled from the current effective values, so a full
        // entry is written. Default changes then stop reaching this friend until reset.
        o.put(id, JSONObject().put("cal", cal?.takeIf { it in CALS } ?: p.cal).put("mem", mem ?: p.mem).put("fam", fam ?: p.fam))
        prefs(ctx).edit().putString("friend_perm", o.toString()).apply()
    }

    fun reset(ctx: Context, id: String) {
        val o = all(ctx); o.remove(id); prefs(ctx).edit().putString("friend_perm", o.toString()).apply()
    }
}
