/*
 * Shares local skills on a remote market and brings market skills back into the local skill store.
 * Every request goes through Friends.call. A skill's market id is kept on the local skill under
 * "mid"; rate and remove read it and do nothing when it is empty.
 */
package com.dalvodex.kimchi.friends

import android.content.Context
import org.json.JSONObject

/**
 * 마켓 — 장을 공개하고 받아 온다.
 * 공개 전엔 개인정보를 거른다: 부탁 줄을 떼고, 줄마다 URL 쿼리/큰 숫자를 치운다.
 */
object Market {
    fun sanitize(steps: String): String =
        steps.lines().filter { !it.trim().startsWith("부탁:") }.joinToString("\n") {
            it.replace(Regex("""(https?://[^\s?#]+)[?#][^\s)]*"""), "$1")
                .replace(Regex("""\d{7,}"""), "…")
                .trim()
        }.trim()

    fun list(ctx: Context, sort: String = "popular"): List<JSONObject> {
        Friends.ensureRegistered(ctx)
        // Only "new" adds a query; any other value sends the bare path. A reply with no "skills"
        // array gives an empty list.
        val r = Friends.call(ctx, "GET", "/v1/market/list" + if (sort == "new") "?sort=new" else "")
        val a = r.optJSONArray("skills") ?: return emptyList()
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    /** 공개 게시 → 받은 id를 스킬에 mid로 적는다. 개인정보가 든 장은 막는다. */
    fun publish(ctx: Context, name: String): String {
        val o = Skills.byName(ctx, name) ?: error("그런 스킬 없음")
        val steps = sanitize(o.optString("steps"))
        val desc = o.optString("desc").take(200)
        // The privacy check runs on the sanitized steps and the 200-character desc, which is
        // exactly the text that gets sent. A finding throws IllegalStateException before any
        // request is made.
        val issue = Skills.privacyIssue(listOf(name, steps, desc, o.optString("ask")).joinToString("\n"))
        check(issue == null) { "${issue}가 들어 있어 올리지 않았어요" }
        Friends.ensureRegistered(ctx)
        val body = JSONObject().put("name", o.optString("name")).put("emoji", o.optString("emoji"))
            .put("desc", desc).put("steps", steps).put("ask", o.optString("ask"))
        val r = Friends.call(ctx, "POST", "/v1/market/publish", body)
        // A non-empty "error" in the reply is thrown here, so mid is written only after a
        // successful publish.
        r.optString("error").ifEmpty { null }?.let { error(it) }
        val id = r.optString("id")
        Skills.mark(ctx, name, "mid", id)
        return id
    }

    /** 마켓 장을 내 스킬로. */
    fun take(ctx: Context, id: String): String {
        val r = Friends.call(ctx, "POST", "/v1/market/get", JSONObject().put("id", id))
        r.optString("error").ifEmpty { null }?.let { error(it) }
        Skills.add(ctx, r.optString("name"), r.optString("desc"), r.optString("steps"), "마켓", r.optString("emoji"), r.optString("ask"))
        Skills.mark(ctx, r.optString("name"), "mid", id)
        return r.optString("name")
    }

    /** 평가(+1/-1). */
    fun rate(ctx: Context, name: String, good: Boolean) {
        val id = Skills.byName(ctx, name)?.optString("mid") ?: ""
        if (id.isEmpty()) return
        Friends.call(ctx, "POST", "/v1/market/rate", JSONObject().put("id", id).put("good", good))
        Skills.mark(ctx, name, "my", if (good) 1 else -1)   // 내 평가를 적어 둔다
    }

    /** 신고. */
    fun report(ctx: Context, id: String) {
        Friends.call(ctx, "POST", "/v1/market/report", JSONObject().put("id", id))
    }

    fun remove(ctx: Context, name: String) {
        val id = Skills.byName(ctx, name)?.optString("mid") ?: ""
        if (id.isEmpty()) return
        Friends.call(ctx, "POST", "/v1/market/remove", JSONObject().put("id", id))
        // Clearing mid makes later rate and remove calls for this skill return early.
        Skills.mark(ctx, name, "mid", "")
    }
}
