package com.dalvodex.kimchi.tools.map

import org.json.JSONArray
import org.json.JSONObject

/** Collected place results, each numbered with a stable id in arrival order. */
class PlaceResults {
    val all = JSONArray()

    fun remember(batch: JSONArray) {
        for (index in 0 until batch.length()) {
            val item = batch.optJSONObject(index) ?: continue
            // Ids start at 1 and continue across batches, so the second batch of three gets ids 4
            // to 6. The id is also written into the batch's own object.
            item.put("id", all.length() + 1)
            all.put(item)
        }
    }

    companion object {
        /**
         * Anchored at the end, so only the words just before a match count.
         */
        private val originPrefix = Regex("(?:near|around|from|walk of)\\s*$", RegexOption.IGNORE_CASE)
        private val originSuffix = Regex("^\\s*(근처|주변|부근|인근|에서|을 출발|를 출발|\\d+\\s*번\\s*출구)")

        /**
         * Returns at most five places, grouped by name in first-match order.
         */
        fun destinations(text: String, places: JSONArray): List<JSONObject> {
            val items = (0 until places.length()).mapNotNull { places.optJSONObject(it) }
            val matches = items.flatMap { place ->
                val name = place.optString("name").trim()
                // Names shorter than two characters are never matched.
                if (name.length < 2) emptyList()
                else Regex(Regex.escape(name), RegexOption.IGNORE_CASE).findAll(text).map { place to it.range }.toList()
            }
            // Drop a match that lies inside another match's range.
            return matches.filter { (_, range) -> matches.none { (_, other) ->
                    other != range && other.first <= range.first && other.last >= range.last }
                }
                // Skip names used as a starting point or landmark ("근처", "에서", "near", "from", ...).
                .filterNot { (_, range) ->
                    originSuffix.containsMatchIn(text.substring(range.last + 1)) ||
                        originPrefix.containsMatchIn(text.substring(0, range.first))
                }
                .map { it.first }
                .groupBy { it.optString("name") }
                .values.mapNotNull { sameName ->
                    // Same name at several addresses: keep the one whose address the text mentions.
                    val unique = sameName.distinctBy { it.optString("address") }
                    // When one name has several addresses, it is kept only if exactly one address
                    // appears in the text. Otherwise that name is dropped.
                    unique.singleOrNull()
                        ?: unique.filter { it.optString("address").let(String::isNotBlank) && text.contains(it.optString("address")) }
                        .singleOrNull()
                }
                .take(5)
        }
    }
}
