package com.dalvodex.kimchi.phone

import android.content.Context

/**
 * 설치된 앱을 이름으로 찾아 연다(패널의 앱 열기 입력).
 */
object PhonePkg {

    /** 이름이 가장 잘 맞는 앱, 없으면 null. */
    fun find(ctx: Context, q: String): PhoneInfo.App? = PhoneInfo.findApps(ctx, q).firstOrNull()

    fun open(ctx: Context, app: PhoneInfo.App): Boolean = PhoneInfo.openApp(ctx, app.pkg)
}
