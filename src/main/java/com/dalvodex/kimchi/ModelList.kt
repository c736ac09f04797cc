package com.dalvodex.kimchi

import android.content.Context

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/** The chat models available to the signed-in account, plus a built-in default list. */
object ModelList {

    val DEFAULTS = listOf("gpt-6.1-terra", "gpt-6.1-sol", "gpt-6-astra", "gpt-5.6-sol", "gpt-5.5")

    /**
     * One client is shared by all fetches, with a 15-second cap on each whole call.
     */
    private val http = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()

    /** Chat models listed for this account; empty without credentials or on any failure. */
    fun fetch(ctx: Context): List<String> {
        // OAuth wins when logged in; if no valid token comes back, this returns empty even when an
        // API key is saved.
        val tok = when {
            Prefs.getOauthLoggedIn(ctx) -> OAuthManager.validAccessToken(ctx)
            Prefs.getGptKey(ctx).isNotEmpty() -> Prefs.getGptKey(ctx)
            else -> null
        } ?: return emptyList()

        val req = Request.Builder().url("${AiProviders.base(ctx, "openai")}/models")
            .addHeader("Authorization", "Bearer $tok").get().build()
        return try {
            // execute() blocks, so this must run off the main thread.
            http.newCall(req).execute().use { resp ->
                val root = JSONObject(resp.body?.string().orEmpty())
                // Accepts both {"models":[{"slug":…}]} and {"data":[{"id":…}]} responses.
                val arr = root.optJSONArray("models") ?: root.optJSONArray("data") ?: return emptyList()
                buildList {
                    for (i in 0 until arr.length()) {
                        val m = arr.getJSONObject(i)
                        // Prefers "slug", then "id"; with neither the id is empty and skipped.
                        val id = m.optString("slug", m.optString("id"))

                        // Only models marked for listing, minus the non-chat ones.
                        val ok = m.optString("visibility", "list") == "list"
                        // Substring match, so "text-embedding-3" is dropped.
                        if (ok && id.isNotEmpty() && !id.contains(
                                Regex("embed|whisper|tts|dall|image|audio|realtime|moderation|transcribe|search")
                            )
                        ) add(id)
                    }
                }
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }
}
