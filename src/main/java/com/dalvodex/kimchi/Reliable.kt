/*
 * Checks whether the app is exempt from battery optimization and may schedule exact alarms, and
 * builds intents for the settings screens that grant each. alarm relies on exactOk to choose
 * between an exact and an inexact wake-up alarm.
 */
package com.dalvodex.kimchi

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

// 배터리 최적화 예외와 정확 알람 권한을 확인하고, 필요한 설정 화면으로 보내는 인텐트를 만든다.
object Reliable {
    /**
     * A missing PowerManager counts as not exempt, because null compared with true is false.
     */
    fun batteryOk(ctx: Context): Boolean =
        ctx.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(ctx.packageName) == true

    fun batteryIntent(ctx: Context) =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}"))

    /**
     * Before API 31 exact alarms need no grant, so this reports true and exactIntent returns null.
     */
    fun exactOk(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ctx.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == true else true

    fun exactIntent(ctx: Context): Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${ctx.packageName}")) else null

    // 정확 알람 권한이 없거나(API 31+) 예외가 나면 덜 엄격한 알람으로 물러난다.
    fun alarm(ctx: Context, at: Long, pi: PendingIntent) {
        // Without an AlarmManager, no alarm is scheduled.
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        if (exactOk(ctx)) runCatching { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) }
            .onFailure { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) }
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
    }
}
