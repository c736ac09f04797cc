package com.dalvodex.kimchi.phone

import org.json.JSONObject

/**
 * Eklenmiş tek bir içerik URI'si: mime türü, görünen adı ve eklenme zamanıyla.
 */
data class Att(
    val uri: String,
    val mime: String,
    val name: String,
    val at: Long = System.currentTimeMillis()
) {
    val isImage get() = mime.startsWith("image/")
    val isVideo get() = mime.startsWith("video/")

    /**
     * Keys must match the ones Attachments.load reads back; renaming one loses that field on
     * reload.
     */
    fun toJson(): JSONObject =
        JSONObject().put("uri", uri).put("mime", mime).put("name", name).put("at", at)
}
