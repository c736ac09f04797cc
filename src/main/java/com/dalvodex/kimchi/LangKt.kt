@file:JvmName("LangKt")

package com.dalvodex.kimchi

import android.content.Context

/** 문자열 리소스를 Lang.code 로캘로 조회. vararg: getString(id, *args) 로 위임(포맷 안전). */
fun Context.tr(id: Int, vararg args: Any?): String =
    if (args.isEmpty()) Lang.wrap(this).getString(id)
    else Lang.wrap(this).getString(id, *args)

@JvmName("trOf")
fun tr(ctx: Context, id: Int, vararg args: Any?): String = ctx.tr(id, *args)
