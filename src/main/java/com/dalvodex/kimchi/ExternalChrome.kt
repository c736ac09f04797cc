/*
 * Probes the configured MCP endpoint and remembers the outcome. alive() returns false at once when
 * the URL or token is blank. Otherwise it reuses the last answer or sends one blocking request,
 * and reset() forces a fresh probe.
 */
package com.dalvodex.kimchi

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 설정된 MCP 엔드포인트가 응답하는지 확인한다.
 * initialize 요청에 2xx로 답하면 살아 있는 것으로 보고, 결과는 5분간 캐시한다.
 */
object ExternalChrome {

    @Volatile private var ok = false
    @Volatile private var checkedAt = 0L

    fun alive(ctx: Context): Boolean {
        if (Prefs.getMcpUrl(ctx).isBlank() || Prefs.getMcpToken(ctx).isBlank()) {
            return false
        }
        // Blank settings are checked before this, so a cached true is ignored once the URL or
        // token is cleared.
        if (System.currentTimeMillis() - checkedAt < 300_000L) {
            return ok
        }
        // Any thrown failure, including the 6-second call timeout, counts as not alive.
        ok = runCatching {
            http.newCall(
                Request.Builder().url(Prefs.getMcpUrl(ctx))
                    .header("Authorization", "Bearer " + Prefs.getMcpToken(ctx))
                    .header("Accept", "application/json, text/event-stream")
                    .post(
                        "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":\"2025-03-26\",\"capabilities\":{},\"clientInfo\":{\"name\":\"kimchi\",\"version\":\"1\"}}}"
                            .toRequestBody("application/json".toMediaType())
                    )
                    .build()
            ).execute().use { it.code in 200..299 }
        }.getOrDefault(false)
        checkedAt = System.currentTimeMillis()
        return ok
    }

    /**
     * ok is left as it is; zeroing checkedAt makes the next alive() call probe again.
     */
    fun reset() {
        checkedAt = 0L
    }

    private val http = OkHttpClient.Builder().callTimeout(6, TimeUnit.SECONDS).build()
}
