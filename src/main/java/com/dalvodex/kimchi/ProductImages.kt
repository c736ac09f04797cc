/*
 * Caches product photos found in JSON listings and later attaches them to product objects that
 * lack a real photo. remember parses the listing, stores each item's photo under its url, a
 * host-plus-path key, a normalised title and its raw title, and returns the input unchanged. fill
 * looks a product up through those maps in a fixed order of decreasing strictness and takes the
 * first hit. All four maps share the object's lock and are trimmed to 400 entries by dropping the
 * earliest inserted keys.
 */
package com.dalvodex.kimchi

import org.json.JSONArray
import org.json.JSONObject

object ProductImages {
    private val siteArtwork = Regex(
        "/logo/|/sns_danawa\\.|/(?:no[_-]?(?:img|image)|placeholder)[_./-]",
        RegexOption.IGNORE_CASE
    )

    private val byUrl = LinkedHashMap<String, String>()
    private val byTitle = LinkedHashMap<String, String>()
    private val byPath = LinkedHashMap<String, String>()
    private val titles = LinkedHashMap<String, String>()

    fun isPhoto(url: String) =
        (url.startsWith("https://") || url.startsWith("http://")) && !url.contains(siteArtwork)

    fun pathKey(u: String): String? =
        Regex("^https?://([^/?#]+)(/[^?#]*)").find(u)?.let {
            if (it.groupValues[2].contains(Regex("\\d{5,}")))
                it.groupValues[1].removePrefix("www.").removePrefix("m.") + it.groupValues[2] else null
        }

    private fun words(t: String) = t.lowercase().split(Regex("[^0-9a-z가-힣]+")).filter { it.length >= 2 }.toSet()

    private fun key(t: String) = t.replace(Regex("[^0-9A-Za-z가-힣]"), "").lowercase()

    // remember every real photo keyed by product urls, their path, and a normalised title.
    fun remember(raw: String): String {
        // A parse error is ignored and the raw text is still returned.
        runCatching {
            val obj = raw.trim().let { if (it.startsWith("[")) JSONObject().put("items", JSONArray(it)) else JSONObject(it) }
            // The page-level image is a fallback only when both "product" and "page" keys are
            // present.
            val page = if (obj.has("product") && obj.has("page")) obj.optString("image") else ""
            val items = obj.optJSONArray("items") ?: obj.optJSONArray("products") ?: JSONArray()
            synchronized(this) {
                for (i in 0 until items.length()) {
                    val o = items.optJSONObject(i) ?: continue
                    val img = o.optString("image").ifBlank { page }
                    if (!isPhoto(img)) continue
                    val u = o.optString("url").takeIf { it.isNotBlank() }
                    u?.let { byUrl[it] = img; pathKey(it)?.let { p -> byPath[p] = img } }
                    val t = o.optString("title").takeIf { it.length > 3 }
                    t?.let { byTitle[key(it)] = img; titles[it] = img }
                }
                // Re-putting an existing key keeps its old position, so the oldest first insertion
                // is evicted.
                while (byUrl.size > 400) byUrl.remove(byUrl.keys.first())
                while (byTitle.size > 400) byTitle.remove(byTitle.keys.first())
                while (byPath.size > 400) byPath.remove(byPath.keys.first())
                while (titles.size > 400) titles.remove(titles.keys.first())
            }
        }
        return raw
    }

    // put the best known photo for this product on it; replace the current image only when
    // it isn't a photo, or when it differs and the product url itself is known.
    fun fill(p: JSONObject) = synchronized(this) {
        val u = p.optString("url"); val t = p.optString("title"); val tk = key(t)
        val tw = words(t).takeIf { it.size >= 3 }
        // The word-overlap step needs at least max(3, two thirds of the words) shared, e.g. six
        // words need four; the substring step needs a key of six or more characters and takes the
        // last match.
        val hit = byUrl[u]
            ?: pathKey(u)?.let { byPath[it] }
            ?: byTitle[tk]
            ?: tw?.let { w ->
                titles.entries
                    .map { e -> e to words(e.key).intersect(w).size }
                    .filter { it.second >= maxOf(3, w.size * 2 / 3) }
                    .maxByOrNull { it.second }?.first?.value
            }
            ?: if (tk.length >= 6) byTitle.entries.lastOrNull { it.key.contains(tk) || tk.contains(it.key) }
                ?.value else null
        val cur = p.optString("image")
        // A non-photo image is dropped even when no hit is found.
        if (cur.isNotEmpty() && !isPhoto(cur)) p.remove("image")
        if (hit != null) {
            // Only an exact url match counts here, not the path key.
            val fromUrl = byUrl[u] != null
            if (!isPhoto(cur) || (cur != hit && fromUrl)) p.put("image", hit)
        }
    }
}
