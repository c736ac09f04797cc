/*
 * Runs one JSON command and saves its result as text in shared preferences. The command's "do"
 * field selects an action on friends, meetings, family rooms, skills, mini apps, price watches or
 * permissions. The result is written under ftest_out together with the request's id. Input that
 * does not parse as JSON writes nothing. Any exception while executing is written as an error
 * string instead of being thrown. Commands that take "who" first look up that friend through
 * friend(), which throws when there is no match.
 */
package com.dalvodex.kimchi.friends

import android.content.Context
import com.dalvodex.kimchi.Browser
import com.dalvodex.kimchi.PriceWatch
import com.dalvodex.kimchi.Schedules
import org.json.JSONArray
import org.json.JSONObject

/*
 * 테스트용 명령 브릿지.
 * JSON 명령(do)을 실행하고 결과를 prefs ftest_out 에 쓴다.
 *   {"id":"1","do":"friend_invite"} / {"id":"2","do":"friend_accept","code":"..."}
 *   -> ftest_out {"id":"..","out":"..."}
 */
object TestHook {

    fun run(ctx: Context, raw: String) {
        // On malformed JSON the method returns before writing, so whatever ftest_out held before
        // stays unchanged.
        val j = try { JSONObject(raw) } catch (e: Throwable) { return }
        // Failures from check() and error() inside exec also land here, so parsed input always
        // produces an output entry whose text starts with the error prefix.
        val out = try { exec(ctx, j) } catch (e: Throwable) { "오류: ${e.message}" }
        // Each call overwrites ftest_out, so only the latest command's id and result are kept.
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit()
            .putString("ftest_out", JSONObject().put("id", j.optString("id")).put("out", out).toString())
            .apply()
    }

    /**
     * error() throws IllegalStateException with the missing name, which run turns into the output
     * text.
     */
    private fun friend(ctx: Context, j: JSONObject): Friends.Friend =
        Friends.find(ctx, j.optString("who")) ?: error("친구 없음 ${j.optString("who")}")

    private fun exec(ctx: Context, j: JSONObject): String = when (j.optString("do")) {
        "friend_invite" -> Friends.invite(ctx).first
        "friend_accept" -> Friends.accept(ctx, j.optString("code")).let {
            // The hub is scheduled only after accept returns without throwing, and the branch
            // yields the accepted friend's id.
            FriendHub.schedule(ctx); it.id
        }
        "meet" -> {
            val f = friend(ctx, j)
            val now = System.currentTimeMillis()
            // Hour offsets become absolute epoch milliseconds. With the defaults, the window runs
            // from now plus 24 × 3,600,000 = 86,400,000 ms to now plus 168 hours. The ds and de
            // values default to 10 and 21.
            Meet.start(ctx, f, j.optString("title"), j.optInt("minutes", 60),
                now + j.optLong("from_h", 24) * 3_600_000,
                now + j.optLong("to_h", 168) * 3_600_000,
                j.optInt("ds", 10), j.optInt("de", 21), j.optString("place"))
        }
        "meet_state" -> Meet.all(ctx).toString()
        "fam_create" -> Family.create(ctx, j.optString("name"), listOf(friend(ctx, j))).optString("rid")
        "fam_add" -> Family.room(ctx, j.optString("room")).let { r ->
            check(r != null) { "방 없음" }
            // If the command gives no "list" value, the item is added to the "shop" list.
            Family.text(Family.change(ctx, r, JSONObject().put("op", "add")
                .put("list", j.optString("list", "shop")).put("text", j.optString("text"))))
        }
        "fam_done" -> Family.room(ctx, j.optString("room")).let { r ->
            check(r != null) { "방 없음" }
            // The check below fails only when findItem matches no item for the given text.
            val iid = Family.findItem(r, j.optString("text"))?.optString("iid")
            check(iid != null) { "항목 없음" }
            Family.text(Family.change(ctx, r, JSONObject().put("op", "done")
                .put("iid", iid).put("done", true)))
        }
        "fam_list" -> Family.rooms(ctx).joinToString("\n\n") { Family.text(it) }
        "fam_leave" -> {
            val prefs = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
            // The match is a substring test, so a blank name matches every room and removes them
            // all. The branch returns the number of rooms kept.
            val kept = Family.rooms(ctx).filter { !it.optString("name").contains(j.optString("name")) }
            val arr = JSONArray(kept)
            prefs.edit().putString("family_rooms", arr.toString()).apply()
            arr.length().toString()
        }
        "meet_cleanup" -> Meet.cleanupForTest(ctx, j.optString("stamp")).toString()
        "skill_save" -> {
            Skills.add(ctx, j.optString("name"), j.optString("desc"), j.optString("steps"))
            // Without a "good" field, optInt gives 0 and no rating is recorded.
            repeat(j.optInt("good")) { Skills.rate(ctx, j.optString("name"), true) }
            Skills.listText(ctx)
        }
        "skill_list" -> Skills.listText(ctx) + "\n---\n" + Skills.offersText(ctx)
        "skill_delete" -> Skills.delete(ctx, j.optString("name"))
        "skill_share_top" -> Skills.shareTop(ctx, friend(ctx, j), j.optInt("n", 1), j.optInt("min", 60))
        "miniapp_make" -> MiniApps.make(ctx, j.optString("name"), j.optString("emoji"),
            j.optString("desc"), j.optString("html")).second
        "miniapp_share" -> friend(ctx, j).let { f ->
            val id = MiniApps.byName(ctx, j.optString("name"))?.optString("id")
            check(id != null) { "미니앱 없음" }
            MiniApps.share(ctx, f, id).second
        }
        "miniapp_delete" -> MiniApps.all(ctx).filter { it.optString("name").contains(j.optString("name")) }
            .onEach { MiniApps.delete(ctx, it.optString("id")) }.size.toString()
        "miniapp_set_shared" -> {
            val id = MiniApps.byName(ctx, j.optString("name"))?.optString("id")
            check(id != null) { "미니앱 없음" }
            MiniApps.saveShared(ctx, id, j.optString("data")).toString()
        }
        "watch" -> {
            val added = PriceWatch.add(ctx, j.optString("title"), j.optString("url"),
                0, 0, 24, j.optString("kind", "text"), j.optString("keyword"), j.optString("gone"))
            // The id is taken from the last entry that PriceWatch.all returns.
            val id = PriceWatch.all(ctx).last().optString("id")
            // 브라우저 서비스 기동 실패는 무시한다.
            runCatching { Schedules.ensureBrowser(ctx); Browser.showNow() }
            // The check runs even if starting the browser failed, and the branch returns the add
            // result and the id joined by "|".
            PriceWatch.checkNow(ctx, id)
            "$added|$id"
        }
        "watch_remove" -> PriceWatch.all(ctx).filter { it.optString("title").contains(j.optString("title")) }
            .onEach { PriceWatch.remove(ctx, it.optString("id")) }.let { "ok" }
        "miniapp_accept" -> FriendHub.action(ctx, friend(ctx, j), "miniapp:" + j.optString("pid"))
        "friend_ids" -> Friends.sync(ctx).joinToString(",") { it.id } + "|" + Friends.myId(ctx)
        "poll" -> FriendHub.poll(ctx).toString()
        "perm" -> friend(ctx, j).let { f ->
            if (j.optBoolean("reset")) Perm.reset(ctx, f.id)
            else Perm.set(ctx, f.id, j.optString("cal").ifBlank { null },
                if (j.has("mem")) j.optBoolean("mem") else null,
                if (j.has("fam")) j.optBoolean("fam") else null)
            // A blank cal is passed as null, and a missing mem or fam is also passed as null. The
            // branch returns the friend's permissions as they stand after the reset or set.
            Perm.text(Perm.get(ctx, f.id))
        }
        else -> "모르는 do"
    }
}
