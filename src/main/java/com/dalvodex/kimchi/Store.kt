/*
 * Keeps chat messages, remembered facts and tasks as JSON arrays through Prefs, rebuilding Msg and
 * Task objects on each read. Every save rewrites the whole array, so callers read, change the
 * list, then save. Reading tasks also drops those due before today and writes the pruned list
 * back.
 */
package com.dalvodex.kimchi

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** 대화·기억·할 일을 Prefs에 JSON으로 보관합니다. */
class Store(private val ctx: Context) {

    fun messages(): MutableList<Msg> {
        val arr = JSONArray(Prefs.getChatJson(ctx))
        return MutableList(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            Msg(
                o.getString("role"), o.getString("text"),
                o.optJSONArray("actions") ?: JSONArray(), o.optLong("ts"),
                o.optString("steps"), o.optString("replay"),
                o.optLong("requestTime")
            )
        }
    }

    fun saveMessages(list: List<Msg>) {
        val arr = JSONArray()
        // Only the newest 200 messages survive each save.
        list.takeLast(200).forEach { m ->
            val o = JSONObject()
                .put("role", m.role).put("text", m.text).put("actions", m.actions).put("ts", m.ts)
                .put("steps", m.steps).put("replay", m.replay)
            // A zero requestTime is omitted, and optLong reads it back as 0.
            if (m.requestTime != 0L) o.put("requestTime", m.requestTime)
            arr.put(o)
        }
        Prefs.setChatJson(ctx, arr.toString())
    }

    fun memories(): MutableList<String> {
        val arr = JSONArray(Prefs.getMemoryJson(ctx))
        return MutableList(arr.length()) { arr.getString(it) }
    }

    fun saveMemories(list: List<String>) {
        // Duplicates are removed keeping each first occurrence, then only the last 100 facts
        // remain.
        Prefs.setMemoryJson(ctx, JSONArray(list.distinct().takeLast(100)).toString())
    }

    // ---- 기억 ----
    fun remember(fact: String) {
        val f = fact.trim(); if (f.isEmpty()) return
        val list = memories(); if (f !in list) { list.add(f); saveMemories(list) }
    }

    // ---- 할 일 ---- (만료된 할 일은 읽는 순간 영구 삭제)

    @Synchronized
    fun tasks(): MutableList<Task> {
        val arr = JSONArray(Prefs.getTaskJson(ctx))
        val all = MutableList(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            Task(o.getLong("id"), o.getString("text"), o.optBoolean("done"), o.optString("due"))
        }
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.KOREA)
            .format(java.util.Date())
        val live = all.filter { !expired(it.due, today) }.toMutableList()
        // Writing only when something was removed avoids a save and widget refresh on every read.
        if (live.size != all.size) saveTasks(live)   // 만료된 할 일은 저장에서도 지움
        return live
    }

    @Synchronized
    fun saveTasks(list: List<Task>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().put("id", it.id).put("text", it.text)
                .put("done", it.done).put("due", it.due))
        }
        Prefs.setTaskJson(ctx, arr.toString())
        KimchiWidget.refresh(ctx)
    }

    @Synchronized
    fun addTask(text: String, due: String = "") {
        // The current time in milliseconds serves as the new task's id.
        val list = tasks(); list.add(Task(System.currentTimeMillis(), text, false, due)); saveTasks(list)
    }

    companion object {
        // ---- 만료된 할 일 ---- 날짜 비교로 판단합니다.

        /** 날짜로 적힌 기한이 오늘보다 지났는지.
         *  기한이 없거나 읽을 수 없으면 만료되지 않습니다. */
        fun expired(due: String, today: String): Boolean {
            // Only a leading year, month and day separated by -, . or / count; anything else is
            // never expired.
            val m = Regex("^(\\d{4})[-./](\\d{1,2})[-./](\\d{1,2})").find(due.trim())
                ?: return false
            // Zero-padding matches today's yyyy-MM-dd form so string comparison follows date
            // order; unpadded, month 9 would sort after 10.
            val d = "%s-%02d-%02d".format(m.groupValues[1],
                m.groupValues[2].toInt(), m.groupValues[3].toInt())
            return d < today
        }
    }
}
