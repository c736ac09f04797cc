/*
 * Collects phone status as JSON rows and hands system actions to other apps through Intents. The
 * battery, storage and device readers each build a JSONArray of icon/label/value objects with row.
 * The alarm, timer, settings and app-launch helpers build an Intent, pass it to PhoneHub.start,
 * and turn its Boolean result into a Korean status message. Torch control goes through
 * CameraManager and keeps the last successful state in torchOn. Clipboard access runs inside
 * PhoneHub.onUi and prefers PhoneHub.activity over the given context.
 */
package com.dalvodex.kimchi.phone

import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.StatFs
import android.provider.AlarmClock
import android.provider.Settings
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr
import org.json.JSONArray
import org.json.JSONObject

/** 폰 정보 — 배터리·저장공간·기기 정보, 시스템 알람/타이머, 손전등, 설정 화면, 앱 목록, 클립보드. */
object PhoneInfo {

    // ---- 조회 ----
    fun batteryRows(ctx: Context): JSONArray {
        // Passing a null receiver returns the sticky battery intent without registering anything;
        // it may be null, so every extra below has a fallback.
        val bi = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val status = bi?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val level = bi?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = bi?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // Scales the raw level to percent, e.g. level 45 with scale 50 gives 90; a missing level
        // stays -1 and later shows the unknown label.
        val pct = if (level >= 0) level * 100 / scale else -1
        val plugged = bi?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        // The temperature extra is in tenths of a degree, so 312 becomes 31.2; a missing value
        // gives 0.0, and the temperature row is then skipped.
        val tempC = (bi?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10.0
        val bm = ctx.getSystemService(BatteryManager::class.java)
        // computeChargeTimeRemaining exists only from API 28, so older devices use -1, which
        // suppresses the time-left suffix.
        val remainMs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) bm.computeChargeTimeRemaining() else -1L
        val pw = ctx.getSystemService(PowerManager::class.java)

        // Any plugged value other than AC or USB gets the wireless label; this text is used only
        // when plugged is non-zero.
        val charging = when (plugged) {
            BatteryManager.BATTERY_PLUGGED_AC -> tr(ctx, R.string.p_b_charger)
            BatteryManager.BATTERY_PLUGGED_USB -> "USB"
            else -> tr(ctx, R.string.p_b_wireless)
        }
        // Full is checked first, so a plugged-in full battery reads full rather than charging; a
        // remaining time of 5,400,000 ms appends 90 minutes.
        val state = when {
            status == BatteryManager.BATTERY_STATUS_FULL -> tr(ctx, R.string.p_b_full)
            plugged != 0 -> tr(ctx, R.string.p_b_charging, charging) +
                (if (remainMs > 0) tr(ctx, R.string.p_b_left, (remainMs / 60000).toInt()) else "")
            else -> tr(ctx, R.string.p_b_not)
        }
        return JSONArray().apply {
            // Below 20 percent, and also for the unknown value -1, the low-battery icon is shown.
            put(row(if (pct >= 20) "🔋" else "🪫", tr(ctx, R.string.p_b_battery), if (pct >= 0) "$pct%" else tr(ctx, R.string.p_unknown)))
            put(row("⚡", tr(ctx, R.string.p_b_charge), state))
            if (tempC > 0) put(row("🌡", tr(ctx, R.string.p_b_temp), "%.1f℃".format(tempC)))
            put(row("🪫", tr(ctx, R.string.p_b_saver), tr(ctx, if (pw.isPowerSaveMode) R.string.p_on else R.string.p_off)))
        }
    }

    fun storageRows(ctx: Context): JSONArray {
        // Measures the data partition; availableBytes counts only the space usable by this app.
        val dataDir = StatFs(android.os.Environment.getDataDirectory().path)
        val total = dataDir.totalBytes
        val free = dataDir.availableBytes
        val am = ctx.getSystemService(ActivityManager::class.java)
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        return JSONArray().apply {
            // Used percent uses Long math, e.g. 48 GB used of 64 GB gives 75; maxOf keeps a zero
            // total from dividing by zero.
            put(row("💾", tr(ctx, R.string.p_s_storage), tr(ctx, R.string.p_s_used, PhoneFiles.sizeText(total - free), PhoneFiles.sizeText(total), ((total - free) * 100 / maxOf(total, 1)).toInt())))
            put(row("🆓", tr(ctx, R.string.p_s_free), PhoneFiles.sizeText(free)))
            // mi was filled in place by getMemoryInfo when it was created above.
            put(row("🧠", tr(ctx, R.string.p_s_ram), tr(ctx, R.string.p_s_ram_v, PhoneFiles.sizeText(mi.availMem), PhoneFiles.sizeText(mi.totalMem))))
        }
    }

    fun deviceRows(ctx: Context): JSONArray = JSONArray().apply {
        put(row("📱", tr(ctx, R.string.t_pc_model), "${Build.MANUFACTURER} ${Build.MODEL}"))
        put(row("🤖", tr(ctx, R.string.t_pc_android), "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"))
    }

    /**
     * Shared row shape for the battery, storage and device lists.
     */
    fun row(icon: String, label: String, value: String): JSONObject = JSONObject()
        .put("icon", icon).put("label", label).put("value", value)

    // ---- 시스템 알람/타이머 (시계 앱이 처리 → 사용자가 눈으로 확인, 안전) ----
    /** days: Calendar 요일 상수(MON..SUN) 반복. 비면 1회. */
    fun setAlarm(ctx: Context, hour: Int, minute: Int, label: String, days: List<Int>): String {
        // EXTRA_SKIP_UI false keeps the clock app's screen open for the user to confirm; a blank
        // label is replaced with a default name.
        val i = Intent(AlarmClock.ACTION_SET_ALARM)
            .putExtra(AlarmClock.EXTRA_HOUR, hour)
            .putExtra(AlarmClock.EXTRA_MINUTES, minute)
            .putExtra(AlarmClock.EXTRA_MESSAGE, label.ifBlank { "김치 알람" })
            .putExtra(AlarmClock.EXTRA_SKIP_UI, false)
        // The days go into an ArrayList because the Intent extra needs that type; an empty list
        // leaves EXTRA_DAYS unset, which makes a one-time alarm.
        if (days.isNotEmpty()) i.putExtra(AlarmClock.EXTRA_DAYS, ArrayList(days))
        // Zero-padded time, e.g. hour 7 and minute 5 give 07:05.
        return if (PhoneHub.start(ctx, i))
            "알람 %02d:%02d 을 시계 앱에 넣었음(시계 앱 화면에서 확인)".format(hour, minute)
        else "시계 앱이 없어 알람을 못 넣었음"
    }

    fun setTimer(ctx: Context, seconds: Int, label: String): String {
        val i = Intent(AlarmClock.ACTION_SET_TIMER)
            .putExtra(AlarmClock.EXTRA_LENGTH, seconds)
            .putExtra(AlarmClock.EXTRA_MESSAGE, label.ifBlank { "김치 타이머" })
            .putExtra(AlarmClock.EXTRA_SKIP_UI, false)
        // Splits seconds for the message, e.g. 125 gives 2 minutes 5 seconds.
        return if (PhoneHub.start(ctx, i)) "타이머 ${seconds / 60}분 ${seconds % 60}초 시작(시계 앱)"
        else "시계 앱이 없어 타이머를 못 맞췄음"
    }

    fun showAlarms(ctx: Context): String =
        if (PhoneHub.start(ctx, Intent(AlarmClock.ACTION_SHOW_ALARMS))) "시계 앱 알람 목록을 열었음" else "시계 앱이 없음"

    // ---- 손전등(라이트): 간단하고 위험 없음 → 바로 ON/OFF ----
    @Volatile var torchOn = false
    fun torch(ctx: Context, on: Boolean): String {
        val cm = ctx.getSystemService(CameraManager::class.java)
        // Picks the first camera that reports a flash; the characteristic is a nullable Boolean,
        // so the comparison with true also treats null as no flash.
        val id = cm.cameraIdList.firstOrNull { cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true }
            ?: return "이 폰은 손전등(플래시)이 없음"
        // torchOn changes only after setTorchMode returns normally; any exception leaves it
        // unchanged and returns the failure message.
        return runCatching { cm.setTorchMode(id, on); torchOn = on; if (on) "🔦 손전등 켰음" else "손전등 껐음" }
            .getOrElse { "손전등을 못 켰음(카메라 사용 중일 수 있음)" }
    }

    // ---- 빠른 설정(설정 화면만 열기) ----
    /** key → (라벨, 열 액션) */
    val SETTINGS = linkedMapOf(
        "wifi" to ("📶 와이파이" to Settings.ACTION_WIFI_SETTINGS),
        "bluetooth" to ("🔵 블루투스" to Settings.ACTION_BLUETOOTH_SETTINGS),
        "mobile_data" to ("📡 모바일 데이터" to Settings.ACTION_DATA_ROAMING_SETTINGS),
        "hotspot" to ("📲 핫스팟·테더링" to "android.settings.TETHER_SETTINGS"),
        "airplane" to ("✈️ 비행기 모드" to Settings.ACTION_AIRPLANE_MODE_SETTINGS),
        "display" to ("☀️ 밝기·화면" to Settings.ACTION_DISPLAY_SETTINGS),
        "sound" to ("🔊 소리·진동" to Settings.ACTION_SOUND_SETTINGS),
        "dnd" to ("🌙 방해 금지" to "android.settings.ZEN_MODE_SETTINGS"),
        "battery" to ("🔋 배터리" to Intent.ACTION_POWER_USAGE_SUMMARY),
        "battery_saver" to ("🪫 절전 모드" to Settings.ACTION_BATTERY_SAVER_SETTINGS),
        "storage" to ("💾 저장공간" to Settings.ACTION_INTERNAL_STORAGE_SETTINGS),
        "notifications" to ("🔔 김치 알림" to Settings.ACTION_APP_NOTIFICATION_SETTINGS),
        "app_info" to ("ℹ️ 김치 앱 정보" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS),
        "apps" to ("📦 앱 목록" to Settings.ACTION_APPLICATION_SETTINGS),
        "location" to ("📍 위치" to Settings.ACTION_LOCATION_SOURCE_SETTINGS),
        "nfc" to ("💳 NFC" to Settings.ACTION_NFC_SETTINGS),
        "security" to ("🔒 보안·잠금" to Settings.ACTION_SECURITY_SETTINGS),
        "accessibility" to ("♿ 접근성" to Settings.ACTION_ACCESSIBILITY_SETTINGS),
        "language" to ("🌐 언어" to Settings.ACTION_LOCALE_SETTINGS),
        "date" to ("🕒 날짜·시간" to Settings.ACTION_DATE_SETTINGS),
        "accounts" to ("👤 계정" to Settings.ACTION_SYNC_SETTINGS),
        "developer" to ("🛠 개발자 옵션" to Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS),
        "about" to ("📱 휴대전화 정보" to Settings.ACTION_DEVICE_INFO_SETTINGS),
        "all" to ("⚙️ 전체 설정" to Settings.ACTION_SETTINGS),
    )

    /** 설정 항목 라벨 — 번역 리소스가 없으면 SETTINGS 라벨 그대로. */
    fun settingLabel(ctx: Context, key: String): String {
        // Keys without a translation resource return the SETTINGS label right away, and a key not
        // in SETTINGS yields an empty string.
        val res = when (key) {
            "wifi" -> R.string.p_set_wifi; "bluetooth" -> R.string.p_set_bluetooth
            "location" -> R.string.p_set_location; "sound" -> R.string.p_set_sound
            "display" -> R.string.p_set_display; "storage" -> R.string.p_set_storage
            "battery" -> R.string.p_set_battery; "dnd" -> R.string.p_set_dnd
            "notifications" -> R.string.p_set_notifications; "app_info" -> R.string.p_set_app_info
            "hotspot" -> R.string.p_set_hotspot; "all" -> R.string.p_set_all
            else -> null
        } ?: return SETTINGS[key]?.first ?: ""
        // Falls back to the SETTINGS label when tr gives null.
        return tr(ctx, res) ?: SETTINGS[key]?.first ?: ""
    }

    /** 설정 화면용 Intent 만들기. key 모르면 null. */
    fun settingsIntent(ctx: Context, key: String): Intent? {
        // Unknown keys return null, which openSettings turns into an error message.
        val (_, action) = SETTINGS[key] ?: return null
        return Intent(action).apply {
            // Notification settings need the package extra, and the app details screen needs a
            // package: data URI, so both point at this app.
            when (key) {
                "notifications" -> putExtra("android.provider.extra.APP_PACKAGE", ctx.packageName)
                "app_info" -> data = Uri.parse("package:${ctx.packageName}")
            }
        }
    }

    fun openSettings(ctx: Context, key: String): String {
        // The error lists the valid keys in the map's insertion order.
        val intent = settingsIntent(ctx, key) ?: return "모르는 설정: $key (가능: ${SETTINGS.keys.joinToString()})"
        // SETTINGS[key] exists here because settingsIntent returned non-null; if the specific
        // screen can't start, the general settings screen is tried next.
        return if (PhoneHub.start(ctx, intent))
            "${SETTINGS[key]!!.first} 설정 화면을 열었음(바꾸는 건 사용자가 직접)"
        else if (PhoneHub.start(ctx, Intent(Settings.ACTION_SETTINGS))) "그 화면이 없어 전체 설정을 열었음"
        else "설정을 못 열었음"
    }

    // ---- 설치된 앱(실행 가능한 것) ----
    data class App(val label: String, val pkg: String)
    fun apps(ctx: Context): List<App> {
        val pm = ctx.packageManager
        /**
         * Only activities that appear in the launcher are listed.
         */
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        /**
         * distinctBy keeps the first activity of each package, so an app with several launcher
         * icons appears once; the list is sorted by label.
         */
        return pm.queryIntentActivities(intent, 0)
            .map { App(it.loadLabel(pm).toString(), it.activityInfo.packageName) }
            .distinctBy { it.pkg }
            .sortedBy { it.label }
    }

    /** 말한 이름 → 설치된 앱 후보 여러 개. 정확일치 → 시작일치 → 포함 → 패키지영문포함 순. */
    fun findApps(ctx: Context, name: String): List<App> {
        // Normalizes the spoken name, e.g. " Ka Kao " becomes "kakao"; a blank name gives no
        // candidates.
        val q = name.trim().lowercase().replace(" ", "")
        if (q.isEmpty()) return emptyList()
        val all = apps(ctx)
        fun key(a: App) = a.label.lowercase().replace(" ", "")
        // Labels are compared after the same lowercasing and space removal as the query.
        val exact = all.filter { key(it) == q }
        val starts = all.filter { key(it).startsWith(q) }
        val contains = all.filter { key(it).contains(q) }
        val pkg = all.filter { it.pkg.lowercase().contains(q) }
        // An exact match also appears in the starts and contains lists, and distinct keeps each
        // first occurrence, so the ranking order is preserved.
        return (exact + starts + contains + pkg).distinct()
    }

    fun openApp(ctx: Context, pkg: String): Boolean {
        // Packages with no launch intent return false without starting anything.
        val intent = ctx.packageManager.getLaunchIntentForPackage(pkg) ?: return false
        return PhoneHub.start(ctx, intent)
    }

    // ---- 클립보드 ----
    fun clipRead(ctx: Context): String = PhoneHub.onUi {
        // UI 스레드에서, 가능하면 Activity 컨텍스트로 읽음.
        val cm = (PhoneHub.activity ?: ctx).getSystemService(ClipboardManager::class.java)
        // Only the first clip item is read, converted to text; the onUi result becomes "" when it
        // is null.
        cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(ctx)?.toString().orEmpty()
    } ?: ""
    /**
     * Writes through the same UI-thread and activity-first path as clipRead.
     */
    fun clipCopy(ctx: Context, text: String) {
        PhoneHub.onUi {
            val cm = (PhoneHub.activity ?: ctx).getSystemService(ClipboardManager::class.java)
            // The "김치" string is the clip's description label, and text is its content.
            cm.setPrimaryClip(ClipData.newPlainText("김치", text))
        }
    }
}
