package com.dalvodex.kimchi

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 폰에 보관하는 보고서. 본문은 filesDir/reports/<id>.md, 목록은 filesDir/reports.json
 * ({id, title, at, notion, format}, 오래된 것부터). 파일 형식이면 그 파일(ReportFiles)도 함께 만든다.
 */
object ReportStore {
    fun dir(ctx: Context) = File(ctx.filesDir, "reports").apply { mkdirs() }
    private fun index(ctx: Context) = File(ctx.filesDir, "reports.json")

    @Synchronized
    fun list(ctx: Context): JSONArray =
        runCatching { JSONArray(index(ctx).readText()) }.getOrElse { JSONArray() }

    @Synchronized
    private fun save(ctx: Context, a: JSONArray) { index(ctx).writeText(a.toString()) }

    /** 보고서를 저장하고 id 를 돌려준다. format 이 pdf·docx·xlsx·pptx 면 그 파일도 만든다. */
    @Synchronized
    fun add(ctx: Context, title: String, body: String, format: String = ""): String {
        var now = System.currentTimeMillis()
        while (File(dir(ctx), "r${now.toString(36)}.md").exists()) now++
        val id = "r${now.toString(36)}"
        File(dir(ctx), "$id.md").writeText(body)
        save(ctx, list(ctx).put(JSONObject().put("id", id).put("title", title).put("at", System.currentTimeMillis())
            .put("notion", "").put("format", format)))
        if (format in ReportFiles.mime) ReportFiles.file(ctx, id, format)
        return id
    }

    /** 노션에 저장한 페이지 주소를 기록. */
    @Synchronized
    fun setNotion(ctx: Context, id: String, url: String) {
        val a = list(ctx)
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            if (o.optString("id") == id) o.put("notion", url)
        }
        save(ctx, a)
    }

    /** 목록·본문·만든 파일을 지운다. */
    @Synchronized
    fun remove(ctx: Context, id: String) {
        if (id.isBlank()) return
        val a = list(ctx)
        val keep = JSONArray()
        for (i in 0 until a.length()) a.getJSONObject(i).let { if (it.optString("id") != id) keep.put(it) }
        save(ctx, keep)
        dir(ctx).listFiles()?.filter { it.name.substringBeforeLast('.') == id }?.forEach { it.delete() }
    }

    /** id 의 목록 항목(없으면 null). */
    fun entry(ctx: Context, id: String): JSONObject? {
        val a = list(ctx)
        for (i in 0 until a.length()) a.getJSONObject(i).let { if (it.optString("id") == id) return it }
        return null
    }
}
