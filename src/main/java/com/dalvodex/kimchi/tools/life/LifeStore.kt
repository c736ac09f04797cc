/*
 * Stores JSON arrays and objects as strings in one private SharedPreferences file, with one value
 * per caller key. Reads fall back to an empty array or object when the key is missing or its text
 * is unparseable.
 */
package com.dalvodex.kimchi.tools.life

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** 로컬 저장소. 전부 이 기기 안. */
object LifeStore {
    private fun sp(ctx: Context) = ctx.getSharedPreferences("kimchi_life", Context.MODE_PRIVATE)

    fun list(ctx: Context, key: String): List<JSONObject> {
        val arr = runCatching { JSONArray(sp(ctx).getString(key, "[]")) }.getOrElse { JSONArray() }
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    fun save(ctx: Context, key: String, l: List<JSONObject>) {
        // Replaces the whole stored list, and apply() writes it to disk asynchronously.
        sp(ctx).edit().putString(key, JSONArray(l).toString()).apply()
    }

    fun obj(ctx: Context, key: String): JSONObject {
        return runCatching { JSONObject(sp(ctx).getString(key, "{}")!!) }.getOrNull() ?: JSONObject()
    }

    fun putObj(ctx: Context, key: String, o: JSONObject) {
        sp(ctx).edit().putString(key, o.toString()).apply()
    }
}
