/*
 * Maps tool names to the Android permissions they need, each with a Korean reason string, and asks
 * the user for missing grants through UI hooks. forTool(name) gives the raw pair, and forTool(ctx,
 * name) checks it against the manifest through declared(), which caches its answer per permission.
 * label turns the reason string into the UI language. ensure checks grants with has() and, if some
 * are missing, calls the asker hook and blocks until the user answers or the wait ends.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object Perms {
    /** 권한 요청 시트를 띄우는 훅: (요청할 권한들, 이유 문구, 허용 여부 콜백). */
    @Volatile var asker: ((Array<String>, String, (Boolean) -> Unit) -> Unit)? = null
    /** READ_SMS가 필요한데 Sms.allowed가 거짓일 때 부르는 훅. */
    @Volatile var assistAsker: (() -> Unit)? = null

    private val SMS = arrayOf("android.permission.SEND_SMS", "android.permission.READ_SMS", "android.permission.RECEIVE_SMS")
    private val CONTACTS = arrayOf("android.permission.READ_CONTACTS")
    private val CAL = arrayOf("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR")
    private val LOC = arrayOf("android.permission.ACCESS_COARSE_LOCATION")
    /**
     * A getter, so it is rebuilt on every access: API 33 and up use the separate image and video
     * permissions, and older versions use external storage read.
     */
    private val MEDIA: Array<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
        } else {
            arrayOf("android.permission.READ_EXTERNAL_STORAGE")
        }

    /**
     * 이 앱의 매니페스트에 이 권한이 선언됐는지. 조회에 실패하면 선언되지 않은 것으로 본다.
     * 결과는 권한별로 캐시한다.
     */
    fun declared(ctx: Context, perm: String): Boolean {
        // A cache hit returns without calling PackageManager.
        declaredCache[perm]?.let { return it }
        // Any exception from the lookup makes the result false. A null requestedPermissions,
        // meaning the app declares none, also gives false through the null-safe comparison.
        val v = runCatching {
            val info = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_PERMISSIONS)
            info.requestedPermissions?.contains(perm) == true
        }.getOrDefault(false)
        // putIfAbsent returns the value another thread stored first, so callers that race on the
        // same permission all return that one answer.
        return declaredCache.putIfAbsent(perm, v) ?: v
    }

    // 선언 조회 결과 캐시(권한명 → 선언 여부). 매니페스트는 런타임에 안 바뀌므로 영구.
    private val declaredCache = java.util.concurrent.ConcurrentHashMap<String, Boolean>()

    /** 갤러리·사진 읽기 권한이 전부 매니페스트에 선언됐는지. */
    fun galleryReadable(ctx: Context): Boolean = MEDIA.all { declared(ctx, it) }

    /**
     * Returns null for unknown tools and for tools needing only media permissions when one of them
     * is undeclared. For example, "video_edit" on API 33 without READ_MEDIA_VIDEO in the manifest
     * gives null, while "sms_bulk" with an undeclared permission is returned unchanged.
     */
    fun forTool(ctx: Context, name: String): Pair<Array<String>, String>? {
        val p = forTool(name) ?: return null
        // 필요한 권한이 모두 선언됐으면 그대로 쓴다.
        if (p.first.all { declared(ctx, it) }) return p
        // 선언되지 않은 권한이 있고 전부 갤러리 권한이면 도구를 뺀다.
        if (p.first.all { it in MEDIA }) return null
        // 혼합 도구는 그대로 둔다.
        return p
    }

    /**
     * The reason strings are also the keys label() matches on, so changing one here needs the same
     * change there.
     */
    fun forTool(name: String): Pair<Array<String>, String>? = when (name) {
        "spending", "sms_read", "event_ledger", "sms_later", "bills_subs" -> SMS to "💬 문자 읽기·보내기"
        "video_edit" -> MEDIA to "🖼 사진·영상"
        "files_list" -> MEDIA to "🖼 사진·영상"
        "contacts_search" -> CONTACTS to "📒 연락처 찾기"
        "attach_photos" -> MEDIA to "🖼 사진·영상"
        "similar_clothes" -> MEDIA to "🖼 사진·영상"
        "photo_edit" -> MEDIA to "🖼 사진·영상"
        "photo_look" -> MEDIA to "🖼 사진·영상"
        "sms_bulk" -> (SMS + CONTACTS) to "💬 문자 보내기·📒 연락처"
        "meet" -> CAL to "📅 일정 보기·넣기"
        "daily_brief" -> CAL to "📅 일정 보기·넣기"
        "where_am_i" -> LOC to "📍 지금 위치"
        "gifticon" -> MEDIA to "🖼 사진·영상"
        "video_highlight" -> MEDIA to "🖼 사진·영상"
        "contacts_list" -> CONTACTS to "📒 연락처 찾기"
        "photo_record" -> MEDIA to "🖼 사진·영상"
        "calendar_list" -> arrayOf("android.permission.READ_CALENDAR") to "📅 일정 보기"
        else -> null
    }

    /** 이유 문구를 UI 언어로. forTool의 한국어 키를 기준으로 매핑한다. */
    fun label(ctx: Context, why: String): String = when (why) {
        "💬 문자 읽기·보내기" -> tr(ctx, R.string.m_perm_sms)
        "💬 문자 보내기·📒 연락처" -> tr(ctx, R.string.m_perm_sms_contacts)
        "📒 연락처 찾기" -> tr(ctx, R.string.m_perm_contacts)
        "📅 일정 보기·넣기" -> tr(ctx, R.string.m_perm_cal)
        "📅 일정 보기" -> tr(ctx, R.string.workspace_read_events)
        "📍 지금 위치" -> tr(ctx, R.string.m_perm_loc)
        "🖼 사진·영상" -> tr(ctx, R.string.m_perm_media)
        else -> why
    }

    /**
     * Returns true for an empty array, since all() on no elements is true.
     */
    fun has(ctx: Context, p: Array<String>) =
        p.all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Waits on a latch for up to 90 seconds, so the asker's callback has to arrive on another
     * thread before the wait can end early.
     */
    fun ensure(ctx: Context, p: Array<String>, why: String): Boolean {
        // Checked before any grant: if Sms.allowed is false, the assist hook runs and ensure
        // returns false even when every permission is already granted.
        if ("android.permission.READ_SMS" in p && !Sms.allowed(ctx)) {
            assistAsker?.invoke()
            return false
        }
        if (has(ctx, p)) return true
        // With no hook set, missing permissions are reported as refused without asking.
        val a = asker ?: return false
        val latch = java.util.concurrent.CountDownLatch(1)
        var granted = false
        a(p, why) { ok -> granted = ok; latch.countDown() }
        // 응답이 없으면 90초 뒤 현재 권한 상태로 판단한다.
        latch.await(90, java.util.concurrent.TimeUnit.SECONDS)
        // Rechecking with has() covers a timeout, and also grants made elsewhere while the
        // callback reported false.
        return granted || has(ctx, p)
    }
}
