/*
 * Creates a random UUID token once, keeps it in private shared preferences and a memory cache,
 * attaches it to intents that open MainActivity, and checks incoming intents against it.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.content.Intent
import java.util.UUID

object Trusted {
    private const val PREF = "trusted_launch_token"
    private const val KEY = "k_from_self"
    @Volatile private var cached: String? = null

    private fun token(ctx: Context): String {
        cached?.let { return it }
        val p = ctx.applicationContext.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
        var t = p.getString(PREF, null)
        // The first call generates a random UUID and stores it asynchronously via apply(); the
        // cached copy serves later calls.
        if (t == null) { t = UUID.randomUUID().toString(); p.edit().putString(PREF, t).apply() }
        cached = t
        return t
    }

    /** '메인' 인텐트 — 같은 토큰을 실어 신뢰 출처임을 증명한다. */
    fun main(ctx: Context): Intent =
        Intent(ctx, MainActivity::class.java).putExtra(KEY, token(ctx))

    /** 들어온 인텐트가 이 앱이 직접 만든 것인가? (토큰 값이 다르면 false) */
    fun ok(ctx: Context, i: Intent?): Boolean = same(i?.getStringExtra(KEY), token(ctx))

    internal fun same(got: String?, want: String): Boolean {
        if (got == null || got.length != want.length) return false
        var d = 0
        // Differences are OR-ed over every position, so the loop never exits early; e.g. "ab" vs
        // "ac" leaves d=1.
        for (k in want.indices) d = d or (got[k].code xor want[k].code)
        return d == 0
    }
}
