package com.dalvodex.kimchi.phone

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** 시각 입력 큐 — 쌓아 둔 이미지(data URL)를 다음 user 메시지의 content 배열
 *  (input_text 라벨 + input_image 파트)로 만든다. 스레드마다 따로 쌓인다. */
object Vision {

    /**
     * Each thread has its own list, so images queued on one thread are drained only on that same
     * thread.
     */
    private val images = ThreadLocal<MutableList<Pair<String, String>>>()  // (라벨, data-url)

    private val pending: MutableList<Pair<String, String>>
        get() = images.get() ?: mutableListOf<Pair<String, String>>().also { images.set(it) }

    /** 현재 스레드의 대기 큐를 버린다. */
    fun clear() { images.remove() }

    /** 다음 턴에 붙어 나갈 시각 입력 하나 등록(최근 4개만 유지). */
    @Synchronized
    fun add(label: String, dataUrl: String) {
        pending.add(label to dataUrl)
        // The oldest entry is dropped first, so a fifth add evicts the first one.
        while (pending.size > 4) pending.removeAt(0)
    }

    /** 누적된 시각 입력을 user 메시지 content 배열(input_text + input_image*N) JSONObject 로.
     *  비었으면 null. 꺼낸 뒤 큐는 비운다. */
    @Synchronized
    @Throws(JSONException::class)
    fun drain(): JSONObject? {
        if (pending.isEmpty()) return null
        val content = JSONArray()
            .put(JSONObject().put("type", "input_text")
                .put("text", "[사진 " + pending.size + "장: " + pending.joinToString(", ") { it.first } + "]"))
        // The label text part comes first, then the images in queue order.
        for ((_, url) in pending) {
            content.put(JSONObject().put("type", "input_image")
                .put("image_url", url).put("detail", "auto"))
        }
        pending.clear()
        return JSONObject().put("role", "user").put("content", content)
    }

    /** 첨부 중 마지막 4개를 시각 입력으로 등록(사진은 그대로, 영상은 첫 화면)하고
     *  첨부 안내 문구를 돌려준다. 첨부가 없으면 빈 문자열. */
    fun queueFreshAttachments(ctx: Context,
                                list: List<Att> = Attachments.takeFresh(ctx)): String {
        if (list.isEmpty()) return ""
        // Only the last four are queued, but the notice still counts and names every attachment.
        for (a in list.takeLast(4)) {
            val u = Uri.parse(a.uri)
            // Items that are neither image nor video, or whose conversion returns null, are
            // skipped without error.
            if (a.isImage) MediaIo.dataUrl(ctx, u)?.let { add(a.name, it) }
            else if (a.isVideo) MediaIo.videoFrame(ctx, u)
                ?.let { add("${a.name}(영상 첫 화면)", MediaIo.bitmapDataUrl(it)) }
        }
        return "[📎 첨부 " + list.size + "개: " + list.joinToString(", ") { "${it.name}(${it.mime})" } +
            " — photo_look·photo_edit·video_edit 는 source=attached 로 쓴다]"
    }
}
