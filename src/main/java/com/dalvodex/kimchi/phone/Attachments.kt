package com.dalvodex.kimchi.phone

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import org.json.JSONArray
import java.util.Calendar
import java.util.Locale

/**
 * Telefon ekranındaki eklerin kalıcı listesi (SharedPreferences'ta tutulur).
 *
 *  - LİSTE: her gün başında budanır, en fazla 10 dosya tutar.
 *  - [freshForAi]: yeni eklenen dosyaların bir sonraki gönderimde AI'ya
 *    iletilip iletilmeyeceği.
 *  - [seenByAi]: listenin AI'ya gitmiş olduğu.
 */
object Attachments {

    private const val KEY = "phone_attachments"
    private val items = mutableListOf<Att>() // kullanıcı sırası (en eski üstte)
    private var loaded = false

    var onChange: (() -> Unit)? = null

    /**
     * Yeni eklenmiş dosyaları bir kez döndürür ve bayrağı indirir; dönen
     * liste boş değilse AI'ya gitmiş sayılır.
     */
    @Synchronized
    fun takeFresh(ctx: Context): List<Att> {
        // The flag is checked and cleared under the lock, so only one caller receives a given
        // fresh batch.
        if (!freshForAi) return emptyList()
        freshForAi = false
        return list(ctx).also { if (it.isNotEmpty()) seenByAi = true }
    }

    @Volatile internal var seenByAi = false
    @Volatile var freshForAi = false

    /** Verilen anın yerel takvimdeki gün başlangıcı. */
    internal fun dayStart(t: Long): Long = java.util.Calendar.getInstance().run {
        timeInMillis = t; set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
        set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0); timeInMillis
    }

    private fun prune(ctx: Context) {
        val day = dayStart(System.currentTimeMillis())
        // Any removal drops the fresh flag, even if the newly added files survive it.
        if (items.removeAll { it.at < day }) { freshForAi = false; persist(ctx) }
    }

    /**
     * Gelen dosyaları ekler: aynı uri'li dosya tekrar eklenmez, yeniler
     * sona eklenir, en son 10 dosya kalır. Gelen liste boş değilse
     * [freshForAi] açılır.
     *
     * @param replace önceki tüm dosyaları düşürür
     * @param newBatch liste AI'ya gitmişse ve yeni dosya geliyorsa önceki
     *   dosyaları düşürür
     */
    @Synchronized fun add(ctx: Context, a: List<Att>, replace: Boolean = false, newBatch: Boolean = false) {
        load(ctx); prune(ctx)
        // && binds tighter than ||, so this reads replace || (newBatch && seenByAi &&
        // a.isNotEmpty()).
        if (replace || newBatch && seenByAi && a.isNotEmpty()) items.clear()
        if (a.isNotEmpty()) seenByAi = false
        // Each check sees earlier additions, so repeats within the incoming list are dropped too;
        // a repeat keeps the existing entry's position and time.
        a.forEach { att -> if (items.none { it.uri == att.uri }) items.add(att) }
        // Example: 8 kept plus 5 new gives 13, and the 3 oldest are removed.
        while (items.size > 10) items.removeAt(0)
        // An empty add switches the flag off even if it was already set.
        freshForAi = a.isNotEmpty()
        persist(ctx)
    }

    @Synchronized fun clear(ctx: Context) { load(ctx); items.clear(); freshForAi = false; seenByAi = false; persist(ctx) }

    @Synchronized fun remove(ctx: Context, uri: String) {
        load(ctx); items.removeAll { it.uri == uri }; persist(ctx)
    }

    /** Günü geçmiş dosyaları budayıp listenin kopyasını döndürür. */
    @Synchronized fun list(ctx: Context): List<Att> { load(ctx); prune(ctx); return items.toList() }

    /** Dışarıdan gelen URI listesini [Att]'a çevirir (mime + ad). */
    fun fromUris(ctx: Context, uris: List<Uri>): List<Att> = uris.map { u ->
        Att(
            uri = u.toString(),
            mime = ctx.contentResolver.getType(u) ?: guessMime(u.toString()),
            name = nameOf(ctx, u)
        )
    }

    private fun load(ctx: Context) {
        // Set before parsing, so bad stored data gives an empty list once instead of being retried
        // on every call.
        if (loaded) return; loaded = true
        val arr = runCatching {
            val raw = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
                .getString(KEY, "[]") ?: "[]"
            JSONArray(raw)
        }.getOrElse { JSONArray() }
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped. A missing "at" reads as 0, so the next
            // prune removes that entry.
            val o = arr.optJSONObject(i) ?: continue
            items.add(Att(
                o.optString("uri"), o.optString("mime"), o.optString("name"),
                o.optLong("at")
            ))
        }
    }

    private fun persist(ctx: Context) {
        val arr = JSONArray(); items.forEach { arr.put(it.toJson()) }
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
        // Dinleyici ana iş parçacığında haberdar edilir.
        android.os.Handler(android.os.Looper.getMainLooper()).post { onChange?.invoke() }
    }

    fun nameOf(ctx: Context, u: Uri): String = runCatching {
        ctx.contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: u.lastPathSegment ?: ""

    fun guessMime(s: String): String {
        // Locale.ROOT keeps case folding the same whatever the device language is.
        val x = s.lowercase(Locale.ROOT)
        return when {
            x.endsWith(".jpg") || x.endsWith(".jpeg") -> "image/jpeg"
            x.endsWith(".png") -> "image/png"
            x.endsWith(".webp") -> "image/webp"
            x.endsWith(".mp4") -> "video/mp4"
            x.endsWith(".pdf") -> "application/pdf"
            else -> "application/octet-stream"
        }
    }
}
