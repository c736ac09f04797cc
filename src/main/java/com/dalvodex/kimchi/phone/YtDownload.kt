package com.dalvodex.kimchi.phone

import android.content.Context
import android.net.Uri

/**
 * 유튜브 영상받기: 이 버전에서는 꺼져 있어 안내 메시지만 돌려줌.
 */
object YtDownload {
    /** 이 버전에서는 항상 false. */
    val enabled: Boolean get() = false

    @Volatile
    internal var override: Boolean? = null

    @Volatile
    var running = false

    data class Result(val uri: Uri?, val message: String, val title: String = "", val channel: String = "")

    /** 앱 켤 때 띄울 안내 — 이 버전에서는 항상 null. */
    fun firstNotice(ctx: Context): String? = null

    /** 영상 받기 요청 — 파일 없이 꺼져 있다는 안내만 돌려줌. */
    fun download(ctx: Context, url: String, quality: String = "720", progress: (String) -> Unit = {}): Result =
        Result(
            null,
            "이 버전에서는 유튜브 영상 받기가 꺼져 있음. youtube_transcript 요약이나 ▶ 유튜브 앱 보기를 제안",
        )
}
