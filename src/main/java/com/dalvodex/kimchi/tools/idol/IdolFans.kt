package com.dalvodex.kimchi.tools.idol

import android.content.Context
import android.util.Log
import com.dalvodex.kimchi.Taste

/** "최애" — taste(field=music) 에 src="최애" 로 저장하는 선호. */
object IdolFans {
    const val SRC = "최애"

    /** 최애 목록 — src="최애" 항목을 앞으로(stable sort), 라벨 중복 제거, 최대 6개. */
    fun list(ctx: Context): List<IdolHit> = runCatching {
        // Any failure while reading or matching yields an empty list rather than an exception.
        Taste.all(ctx)
            .filter { it.field == "music" && !it.neg &&
                (it.src == SRC || IdolNames.find(it.value.substringBefore("(")) != null) }
            .sortedByDescending { it.src == SRC }
            .map { IdolNames.find(it.value.replace(Regex("^(.+)\\((.+)\\)$"), "$2 $1")) ?: IdolNames.findOrRaw(it.value) }
            .distinctBy { it.label }.take(6)
    }.getOrDefault(emptyList())

    fun add(ctx: Context, hit: IdolHit) {
        Taste.note(ctx, "music", hit.saveName, true, SRC, w = 3.0)
    }

    /**
     * 짧은 메시지(4~200자) 속 최애 고백이면 최애로 저장해 돌려준다.
     * 고백이 아니거나 이미 최애면 null.
     */
    fun notice(ctx: Context, userText: String?): IdolHit? {
        // Null, or fewer than 4 or more than 200 characters, returns null before any name
        // matching.
        val t = userText?.takeIf { it.length in 4..200 } ?: return null
        val hit = IdolNames.favoriteFrom(t) ?: return null
        // Checked before saving, so repeating the same confession never re-notes the favorite.
        if (list(ctx).any { it.label == hit.label }) return null  // 이미 최애 — 새로 알릴 건 없다
        add(ctx, hit)
        IdolWatch.forgetCache(ctx, hit.label)                     // 이 최애의 캐시를 비운다
        Log.i("KB", "idol favorite noticed: ${hit.label}")
        return hit
    }
}
