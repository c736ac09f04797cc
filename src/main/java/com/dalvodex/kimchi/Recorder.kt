package com.dalvodex.kimchi

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// 증거 녹화기 — 작업의 단계마다 스크린샷(JPEG)과 로그를 replay 폴더에 남긴다.
// 단계가 하나도 없으면 아무것도 저장하지 않고, 최근 30건만 유지한다.
object Recorder {
    // 스레드마다 진행 중인 기록 1건.
    private val current = ThreadLocal<Recording?>()
    private class Recording {
        val id = "${System.currentTimeMillis()}-${UUID.randomUUID()}"
        val steps = JSONArray()
        // Each recording has its own formatter because SimpleDateFormat is not thread-safe.
        val fmt = SimpleDateFormat("HH:mm:ss", Locale.KOREA)
    }
    private fun dir(ctx: Context) = File(ctx.filesDir, "replay").apply { mkdirs() }

    // 이 스레드에서 기록을 시작한다.
    fun begin() { current.set(Recording()) }

    // 현재 화면을 찍어 단계 하나로 남긴다. 기록 중이 아니거나 스냅샷이 없으면 아무것도 하지 않는다.
    // 이미지 저장이 실패해도 무시하고 단계는 남긴다.
    fun capture(ctx: Context, label: String) {
        val rec = current.get() ?: return
        val id = rec.id
        val steps = rec.steps
        val bmp = Browser.snapshot() ?: return
        // The index is the step count before this step is added, so image N belongs to step N. The
        // shared id prefix lets prune delete the images with their log.
        val file = File(dir(ctx), "${id}_${steps.length()}.jpg")
        runCatching { FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, 70, it) } }
        val url = Browser.currentUrl()
        steps.put(JSONObject().put("t", rec.fmt.format(Date())).put("label", label).put("url", url)
            .put("img", file.name))
    }

    // 기록을 끝낸다. 단계가 0건이면 아무것도 저장하지 않고 빈 문자열을 돌려준다.
    // 1건 이상이면 단계 로그를 파일로 저장하고 그 ID를 돌려준다.
    fun end(ctx: Context): String {
        val rec = current.get() ?: return ""
        // The recording is cleared before the empty check, so the thread's recording ends even
        // when nothing is saved.
        current.remove()
        val id = rec.id; val steps = rec.steps
        if (steps.length() == 0) return ""
        File(dir(ctx), "$id.json").writeText(steps.toString())
        prune(ctx)
        return id
    }
    fun load(ctx: Context, id: String): org.json.JSONArray =
        runCatching { org.json.JSONArray(File(dir(ctx), "$id.json").readText()) }.getOrElse { org.json.JSONArray() }
    fun image(ctx: Context, name: String) = File(dir(ctx), name)

    // 최신 30건만 남기고, 오래된 기록은 로그와 이미지를 함께 지운다.
    private fun prune(ctx: Context) {
        // Ids start with the millisecond time, so sorting names in descending order puts the
        // newest logs first.
        val all = dir(ctx).listFiles { f -> f.name.endsWith(".json") }?.sortedByDescending { it.name } ?: return
        all.drop(30).forEach { f ->
            val id = f.name.removeSuffix(".json")
            // The prefix match removes the .json log and every one of its _N.jpg images.
            dir(ctx).listFiles { x -> x.name.startsWith(id) }?.forEach { it.delete() }
        }
    }
}
