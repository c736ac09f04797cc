/*
 * Keeps one writing-style entry per platform inside a single JSON string in private
 * SharedPreferences, and turns the stored entries into a prompt text block. Save and clear each
 * read the whole object through all, change one platform key, then write the whole object back.
 * Because all returns an empty object when the stored JSON is unreadable, the next save or clear
 * replaces that data. Prompt walks every stored platform and appends its count, guide and a few
 * flattened samples.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// 플랫폼별 글쓰기 스타일.
//  저장소: SharedPreferences(kimchi_prefs)의 "writing_style" 키 하나 —
//   { "<platform>": { "guide": String(≤2500), "samples": [String(≤400), 최대 4개],
//                     "count": Int, 저장 시각: Long(ms) } }
object WritingStyle {

    private const val KEY = "writing_style"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    // 저장된 스타일 원시 JSON — 손상되면 빈 객체
    fun all(ctx: Context): JSONObject =
        try { JSONObject(prefs(ctx).getString(KEY, "{}")!!) }
        catch (e: Throwable) { JSONObject() }

    @Throws(JSONException::class)
    fun save(ctx: Context, platform: String, guide: String, samples: List<String>, count: Int) {
        val st = all(ctx)
        // Replaces the platform's previous entry entirely; for example, six 500-character samples
        // are stored as four 400-character ones.
        st.put(platform, JSONObject()
            .put("guide", guide.take(2500))
            .put("samples", JSONArray(samples.take(4).map { it.take(400) }))
            .put("count", count)
            .put("", System.currentTimeMillis()))
        // The whole serialized object is rewritten, and apply persists it asynchronously.
        prefs(ctx).edit().putString(KEY, st.toString()).apply()
    }

    fun clear(ctx: Context, platform: String) {
        val st = all(ctx)
        st.remove(platform)
        prefs(ctx).edit().putString(KEY, st.toString()).apply()
    }

    private fun label(platform: String) = when (platform) {
        "threads" -> ""
        "blog" -> ""
        "instagram" -> ""
        else -> platform
    }

    // 저장된 스타일을 플랫폼별 안내와 예시(플랫폼당 최대 2개)로 묶은 프롬프트 블록
    fun prompt(ctx: Context): String {
        val st = all(ctx)
        if (st.length() == 0) return ""
        val b = StringBuilder("")
        val it = st.keys()
        while (it.hasNext()) {
            val platform = it.next()
            // Keys whose value is not a JSON object are skipped instead of failing the whole
            // prompt.
            val o = st.optJSONObject(platform) ?: continue
            b.append("${label(platform)}${o.optInt("count")}")
                .append(o.optString("guide")).append("\n")
            val samples = o.optJSONArray("samples") ?: JSONArray()
            // Only the first two stored samples are used, each cut to 200 characters after
            // newlines become " / ".
            for (i in 0 until minOf(2, samples.length()))
                b.append("").append(samples.optString(i).replace("\n", " / ").take(200)).append("\n")
        }
        return b.toString()
    }
}
