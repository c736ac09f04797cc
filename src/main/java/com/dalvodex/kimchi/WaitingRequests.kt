/*
 * Keeps two lists in SharedPreferences: a JSON array of waiting asks and a JSON object of running
 * requests keyed by id. Every public method locks on one companion object shared by all instances.
 * A process-wide `live` set marks runs started here, so any stored run missing from it is reported
 * as interrupted. begin moves an ask from the waiting list into the running map, checkpoint and
 * finish update or delete that entry, and interrupted and dismissInterrupted report or prune
 * leftovers.
 */
package com.dalvodex.kimchi

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class WaitingRequests(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    /**
     * A missing key decodes as an empty list. Missing "solo" or "title" default to false and "",
     * while a missing "message" or "id" throws.
     */
    fun snapshot(): List<WaitingAsk> = synchronized(lock) {
        val arr = JSONArray(prefs.getString(KEY, "[]"))
        List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            WaitingAsk(
                message = o.getString("message"),
                solo = o.optBoolean("solo"),
                skill = if (o.isNull("skill")) null else o.getString("skill"),
                title = o.optString("title"),
                id = o.getString("id"),
            )
        }
    }

    /**
     * put with a null skill leaves the key out, and snapshot's isNull check reads that absent key
     * back as null.
     */
    private fun encode(rows: List<WaitingAsk>): String {
        val arr = JSONArray()
        rows.forEach { effect ->
            arr.put(
                JSONObject()
                    .put("id", effect.id)
                    .put("message", effect.message)
                    .put("solo", effect.solo)
                    .put("skill", effect.skill)
                    .put("title", effect.title),
            )
        }
        return arr.toString()
    }

    // Persists the queue asynchronously; an empty queue removes the key.
    private fun save(rows: List<WaitingAsk>): Boolean {
        (if (rows.isEmpty()) prefs.edit().remove(KEY) else prefs.edit().putString(KEY, encode(rows))).apply()
        return true
    }
    private fun runs() = JSONObject(prefs.getString(RUNS, "{}") ?: "{}")
    /**
     * A queued item must still match a stored row on every field, or this returns false. The queue
     * removal and the new run share one editor, so an id that is already running skips commit and
     * the queue is left unchanged. `live` gains the id only after a successful commit.
     */
    fun begin(item: WaitingAsk, queued: Boolean, time: Long): Boolean = synchronized(lock) {
        val editor = prefs.edit()
        if (queued) {
            val rows = snapshot()
            if (rows.none { effect -> effect == item }) return false
            editor.putString(KEY, encode(rows.filterNot { effect -> effect.id == item.id }))
        }
        val active = runs()
        if (!active.has(item.id)) editor
            .putLong("last_recovery_check", time)
            .putString(
                RUNS,
                active
                    .put(item.id, JSONObject().put("id", item.id).put("text", item.message).put("time", time))
                    .toString(),
            )
            .commit()
            .also { ok -> if (ok) live += item.id }
        else false
    }
    // Records the current step of a running request; does nothing when its entry is gone.
    fun checkpoint(id: String, step: String): Unit = synchronized(lock) {
        val active = runs()
        val row = active.optJSONObject(id) ?: return
        // Steps are cut to 200 characters and written asynchronously.
        row.put("step", step.take(200)); prefs.edit().putString(RUNS, active.toString()).apply()
    }
    /**
     * Touches only the in-process mark, so the stored entry will later read as interrupted.
     */
    fun release(id: String) = synchronized(lock) { live.remove(id) }
    fun finish(id: String): Boolean = synchronized(lock) {
        val active = runs(); active.remove(id); live.remove(id); prefs.edit().putString(RUNS, active.toString()).commit()
    }
    fun adoptLastUnanswered(messages: List<Msg>): Unit = synchronized(lock) {
        // Returns early unless the final message comes from the user.
        val latest = messages.lastOrNull()?.takeIf { it.role == "user" } ?: return
        if (prefs.getLong("last_recovery_check", -1L) == latest.ts) return
        val active = runs()
        // A run already stamped with the message's timestamp counts as covering it.
        val owned = active.keys().asSequence().any { key -> active.getJSONObject(key).optLong("time") == latest.ts }
        if (!owned) {
            // Registers the last user message as a run so it can be offered again.
            val key = "previous-${latest.ts}"
            active.put(
                key,
                JSONObject().put("id", key).put("time", latest.ts).put("text", latest.text).put("step", "마지막 요청 저장"),
            )
        }
        // The timestamp is stored even when a run already owns it, so repeated calls with the same
        // last message stop early.
        prefs.edit().putString(RUNS, active.toString()).putLong("last_recovery_check", latest.ts).commit()
    }
    // Drops the given entries unless they are still running in this process.
    fun dismissInterrupted(ids: Collection<String>) = synchronized(lock) {
        val active = runs()
        // Ids still running here, or no longer stored, are skipped, and nothing is written when
        // none are left.
        val done = ids.filter { it !in live && active.has(it) }
        if (done.isNotEmpty()) {
            done.forEach(active::remove)
            prefs.edit().putString(RUNS, active.toString()).apply()
        }
    }
    // Returns entries not running in this process, newest first. Entries whose time is
    // in `answered` are removed instead of returned.
    fun interrupted(answered: Set<Long> = emptySet()): List<JSONObject> = synchronized(lock) {
        val active = runs()
        // Example: with unlisted runs at times 10, 20 and 30 and answered {20}, the 20 entry is
        // deleted and 30 then 10 are returned.
        val (done, stale) = active.keys().asSequence()
            .filterNot { it in live }
            .map(active::getJSONObject)
            .toList()
            .partition { it.optLong("time") in answered }
        if (done.isNotEmpty()) {
            done.forEach { active.remove(it.getString("id")) }
            prefs.edit().putString(RUNS, active.toString()).apply()
        }
        stale.sortedByDescending { it.optLong("time") }
    }
    /**
     * Ids are not checked for duplicates.
     */
    fun add(item: WaitingAsk) = synchronized(lock) { save(snapshot() + item) }
    // Read-modify-write under the shared lock.
    fun remove(id: String): Boolean = synchronized(lock) {
        val rows = snapshot()
        // An absent id returns false without writing.
        rows.any { it.id == id } && save(rows.filterNot { row -> row.id == id })
    }
    fun edit(id: String, text: String): Boolean = synchronized(lock) {
        val rows = snapshot()
        rows.any { it.id == id } && save(rows.map { row -> if (row.id == id) row.copy(message = text) else row })
    }
    fun clear(): Boolean = synchronized(lock) { save(emptyList()) }

    private companion object {
        const val KEY = "waiting_requests_v1"
        const val RUNS = "running_requests_v1"
        /**
         * Lives in the companion, so it is shared by every instance, and `live` is emptied
         * whenever the process restarts.
         */
        val lock = Any()
        val live = mutableSetOf<String>()
    }
}
