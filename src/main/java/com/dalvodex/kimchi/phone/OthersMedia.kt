package com.dalvodex.kimchi.phone

import android.content.Context
import android.net.Uri
import org.json.JSONObject

/**
 * 남이 만든(받아 온) 미디어의 기록 — uri → 출처 이름. 이렇게 표시된 파일은 공유하거나 다시 올리지 않는다.
 * 그 파일에서 만든 편집본에도 [carry]로 표시가 따라간다.
 */
object OthersMedia {

    private const val KEY = "others_media"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    @Synchronized
    private fun map(ctx: Context): JSONObject =
        runCatching { JSONObject(prefs(ctx).getString(KEY, "{}") ?: "{}") }.getOrElse { JSONObject() }

    /** 출처 이름, 내 미디어면 null. */
    fun labelOf(ctx: Context, uri: String): String? =
        map(ctx).optString(uri).takeIf { it.isNotEmpty() }

    fun isOthers(ctx: Context, uri: String): Boolean = labelOf(ctx, uri) != null

    /** [uri]를 [label] 출처의 남의 미디어로 표시. */
    @Synchronized
    fun mark(ctx: Context, uri: String, label: String) {
        val m = map(ctx).put(uri, label)
        prefs(ctx).edit().putString(KEY, m.toString()).apply()
    }

    /** [from]이 남의 미디어면 그 표시를 거기서 만든 [to]에도 붙인다. */
    fun carry(ctx: Context, from: Uri, to: Uri) {
        labelOf(ctx, from.toString())?.let { mark(ctx, to.toString(), it) }
    }
}
