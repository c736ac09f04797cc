/*
 * Sends blocking GET and POST requests through one shared OkHttp client and returns the response
 * body as text. Each request carries a browser User-Agent and a Korean Accept-Language header. The
 * User-Agent is the mobile one unless the caller passes PC_UA or another. Calls block until they
 * finish or hit the 20-second call timeout.
 */
package com.dalvodex.kimchi.tools.life

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/** 공용 OkHttp 클라이언트 + 간단 GET/POST (동기). */
object LifeHttp {
    private const val UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130 Mobile Safari/537.36"
    // 데스크톱(PC) UA
    const val PC_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130 Safari/537.36"
    private val http = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    fun get(url: String, ua: String = UA): String {
        val req = Request.Builder().url(url).header("User-Agent", ua).header("Accept-Language", "ko-KR").build()
        // The body is read whatever the status code; a missing body becomes an empty string, and
        // network errors throw from execute.
        return http.newCall(req).execute().use { it.body?.string().orEmpty() }
    }

    fun post(url: String, body: String, contentType: String, ua: String = UA): String {
        val req = Request.Builder().url(url).header("User-Agent", ua).header("Accept-Language", "ko-KR")
            .post(body.toRequestBody("$contentType; charset=utf-8".toMediaType())).build()
        return http.newCall(req).execute().use { it.body?.string().orEmpty() }
    }
}
