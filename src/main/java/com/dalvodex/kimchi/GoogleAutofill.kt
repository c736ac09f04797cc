/*
 * Reports whether the system autofill service belongs to the Google Play services package, and
 * opens a settings screen where the user can change it. isGoogle asks AutofillManager on API 28+
 * and otherwise falls back to the secure setting, while open tries the default-apps screen before
 * general settings.
 */
package com.dalvodex.kimchi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.autofill.AutofillManager

/** Google(자동완성)을 시스템 자동완성으로 두고, 켤 수 있는 설정 화면 여는 곳. */
object GoogleAutofill {
    private const val GMS = "com.google.android.gms"

    fun isGoogle(ctx: Context): Boolean {
        val am = ctx.getSystemService(AutofillManager::class.java) ?: return false
        // On API 28+ the component comes from AutofillManager, and any exception becomes null so
        // the secure-setting lookup still runs.
        val pkg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) runCatching { am.autofillServiceComponentName }.getOrNull()?.packageName
                  else null
        val target = pkg
            ?: runCatching { Settings.Secure.getString(ctx.contentResolver, "autofill_service") }.getOrNull()?.substringBefore('/')
        return target == GMS
    }

    /** 기본 앱 화면에서 자동완성 서비스를 Google로 고름. 막혔으면 기본 설정 화면으로 폴백. */
    fun open(ctx: Context): Boolean {
        val tries = arrayOf(
            Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
            Intent(Settings.ACTION_SETTINGS),
        )
        for (i in tries) {
            // A non-Activity context needs NEW_TASK to start an activity.
            if (ctx !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Any exception, such as no matching screen, moves on to the next intent.
            if (runCatching { ctx.startActivity(i) }.isSuccess) return true
        }
        return false
    }
}
