package com.dalvodex.kimchi

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// Self-update: fetches the latest APK and installs it through the system package installer. Forced checks
// (tap / notification / permission return) download and install; other checks only notify unless auto-update
// is on and the network is unmetered.
object SelfUpdate {
    private const val ACTION = "com.dalvodex.kimchi.SELF_UPDATE_RESULT"
    const val META = "https://updates.example/dl/meta.json"
    const val APK = "https://updates.example/download/kimchidot.apk"
    // The update server's base can be pointed elsewhere by this setting (kimchi_prefs).
    const val BASE_PREF = "update_base_url"
    private val http: OkHttpClient by lazy { OkHttpClient() }
    private val busy = AtomicBoolean(false)

    private fun sp(ctx: Context) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    val enabled: Boolean get() = true
    private fun at(ctx: Context, url: String): String =
        sp(ctx).getString(BASE_PREF, null)?.takeIf { it.isNotBlank() }?.let { url.replace("https://updates.example", it.trimEnd('/')) } ?: url
    fun auto(ctx: Context): Boolean = sp(ctx).getBoolean("self_update_auto", true)
    fun setAuto(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean("self_update_auto", on).apply()

    // Foreground UI hooks: onState receives status text; pendingConfirm is the install-confirm intent
    // deferred until an activity can start it.
    @Volatile var onState: ((String) -> Unit)? = null
    @Volatile var pendingConfirm: Intent? = null

    fun schedule(ctx: Context) {
        if (!enabled) return
        runCatching {
            // KEEP leaves an existing schedule alone, so calling this on every app open does not
            // restart the 6-hour period.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("self_update",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(SelfUpdateWorker::class.java, 6, TimeUnit.HOURS)
                    .setInitialDelay(10, TimeUnit.MINUTES)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build())
        }
    }

    data class Info(val code: Int, val version: String, val size: Long, val sha256: String)

    fun latest(ctx: Context): Info? {
        val body = http.newCall(Request.Builder().url(at(ctx, META)).header("Cache-Control", "no-cache").build()).execute()
            .use { if (!it.isSuccessful) return null; it.body?.string().orEmpty() }
        /**
         * An empty or non-JSON body throws here; run reports that as a check failure.
         */
        val j = JSONObject(body)
        val info = Info(j.optInt("code"), j.optString("version"), j.optLong("size"), j.optString("sha256"))
        // Guard rails: ignore corrupt / incomplete meta rather than download the wrong thing.
        val mine = BuildConfig.VERSION_CODE
        /**
         * optInt and optLong return 0 for missing fields, so absent data fails here: the code is
         * not newer, or the size is not positive.
         */
        if (!newer(info.code, mine) || info.size <= 0 || info.sha256.length != 64) return null
        return info
    }

    // true if remote build code is a genuine upgrade.
    internal fun newer(remote: Int, mine: Int): Boolean = remote > mine

    /**
     * If the query fails, the network counts as metered, so an unforced check only notifies.
     */
    private fun unmetered(ctx: Context): Boolean = runCatching {
        !ctx.getSystemService(ConnectivityManager::class.java).isActiveNetworkMetered
    }.getOrDefault(false)

    // Synchronous check + apply. [force] skips the auto-update/unmetered gate and downloads/installs; otherwise
    // it only notifies unless auto-update is on and the network is unmetered. Returns a user-visible status.
    fun run(ctx: Context, force: Boolean): String {
        if (!enabled) return ""
        // Only one run at a time: a second caller gets the busy text and never touches the cache
        // file; the finally block always clears the flag, on every return path.
        if (!busy.compareAndSet(false, true)) return ctx.tr(R.string.up_busy)
        try {
            val info = runCatching { latest(ctx) }.getOrElse { return ctx.tr(R.string.up_check_fail) } ?: return ctx.tr(R.string.up_latest, BuildConfig.VERSION_NAME)
            // The offered version is recorded before the auto/unmetered gate, so it is stored even
            // when nothing is downloaded.
            sp(ctx).edit().putInt("self_update_seen", info.code).putString("self_update_seen_name", info.version).apply()
            // Unforced: notify-only unless auto-update is on and the network is unmetered.
            if (!force && (!auto(ctx) || !unmetered(ctx))) {
                notifyAvailable(ctx, info)
                return ctx.tr(R.string.up_available, info.version)
            }
            val apk = File(ctx.cacheDir, "update-${info.code}.apk")
            // keep only this version's cache
            ctx.cacheDir.listFiles { f -> f.name.startsWith("update-") && f != apk }?.forEach { it.delete() }
            // A cached APK is reused only if both size and SHA-256 match, so an install retried
            // after the permission round trip skips the download.
            val ok = apk.exists() && apk.length() == info.size && sha(apk) == info.sha256
            if (!ok) {
                onState?.invoke(ctx.tr(R.string.up_downloading, 0))
                http.newCall(Request.Builder().url("${at(ctx, APK)}?u=${BuildConfig.VERSION_CODE}").build()).execute().use { resp ->
                    if (!resp.isSuccessful) return ctx.tr(R.string.up_download_fail)
                    val src = resp.body?.byteStream() ?: return ctx.tr(R.string.up_download_fail)
                    apk.outputStream().use { out ->
                        val buf = ByteArray(65536)
                        // Starting at -1 ensures the first computed percentage is reported.
                        var done = 0L; var lastPct = -1
                        while (true) {
                            val n = src.read(buf); if (n < 0) break
                            out.write(buf, 0, n); done += n
                            // Long math avoids overflow before dividing. For example, 3,000,000 of
                            // 12,000,000 bytes gives 25. The clamp keeps the value at 100 if the
                            // server sends more bytes than the meta size.
                            val p = (done * 100 / info.size).toInt().coerceIn(0, 100)
                            if (p != lastPct) { lastPct = p; onState?.invoke(ctx.tr(R.string.up_downloading, p)) }
                        }
                    }
                }
                // The file is checked again after download. On a mismatch it is deleted so the
                // next run downloads it again rather than reusing it.
                if (!(apk.length() == info.size && sha(apk) == info.sha256)) { apk.delete(); return ctx.tr(R.string.up_download_fail) }
            }
            // Install needs "allow install from this app" (not a runtime prompt). Open the settings page + prompt;
            // onAppOpen retries the install when the user returns.
            if (!ctx.packageManager.canRequestPackageInstalls()) {
                sp(ctx).edit().putBoolean("self_update_wait_perm", true).apply()
                runCatching {
                    ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                // The same id 2401 is used for every update notification, so each one replaces the
                // previous one.
                runCatching { channel(ctx).notify(2401, NotificationCompat.Builder(ctx, "update")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(ctx.tr(R.string.up_available, info.version))
                    .setContentText(ctx.tr(R.string.up_need_perm)).setContentIntent(openApp(ctx)).setAutoCancel(true).build()) }
                onState?.invoke(ctx.tr(R.string.up_need_perm)); return ctx.tr(R.string.up_need_perm)
            }
            // Drops the permission-wait flag so onAppOpen stops retrying, and records which code
            // is being installed.
            sp(ctx).edit().remove("self_update_wait_perm").putInt("self_update_installing", info.code).apply()
            onState?.invoke(ctx.tr(R.string.up_installing))
            install(ctx, apk)
            return ctx.tr(R.string.up_installing)
        } catch (e: Exception) {
            return ctx.tr(R.string.up_download_fail)
        } finally { busy.set(false) }
    }

    private fun sha(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { val b = ByteArray(65536); while (true) { val n = it.read(b); if (n < 0) break; md.update(b, 0, n) } }
        // Lowercase hex, 64 characters. The comparison with the meta hash is case-sensitive, so
        // the meta must use lowercase too.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // Stream the cached APK into the system package installer (same package name + signing key => upgrade in place).
    private fun install(ctx: Context, apk: File) {
        val pi = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(ctx.packageName); setSize(apk.length())
            // Android 12+: request the update without a user confirmation prompt where the system allows it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val id = pi.createSession(params)
        pi.openSession(id).use { session ->
            session.openWrite("kimchidot.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out, 65536) }; session.fsync(out)
            }
            var flags = PendingIntent.FLAG_UPDATE_CURRENT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags = flags or PendingIntent.FLAG_MUTABLE   // sender fills in EXTRA_INTENT (the confirm screen)
            // The session id is the request code, so each session gets its own PendingIntent and
            // does not reuse an older one.
            val pi2 = PendingIntent.getBroadcast(ctx, id, Intent(ACTION).setPackage(ctx.packageName).setClass(ctx, SelfUpdateReceiver::class.java), flags)
            session.commit(pi2.intentSender)
        }
    }

    private fun channel(ctx: Context): NotificationManager {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("update", ctx.tr(R.string.up_channel), NotificationManager.IMPORTANCE_DEFAULT))
        return nm
    }

    private fun openApp(ctx: Context): PendingIntent =
        (PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT).let {
            PendingIntent.getActivity(ctx, 41, Trusted.main(ctx).putExtra("self_update", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP), it)
        }

    // Notify-only: one notification per version, tap opens the app to update in the foreground.
    private fun notifyAvailable(ctx: Context, info: Info) {
        // 0 is the default, so the first real version code always notifies. Each later code
        // notifies once.
        if (sp(ctx).getInt("self_update_notified", 0) == info.code) return   // already nudged for this version
        sp(ctx).edit().putInt("self_update_notified", info.code).apply()
        runCatching {
            channel(ctx).notify(2401, NotificationCompat.Builder(ctx, "update")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(ctx.tr(R.string.up_available, info.version))
                .setContentText(ctx.tr(R.string.up_tap))
                .setContentIntent(openApp(ctx)).setAutoCancel(true).build())
        }
    }

    // Receiver callback: the user-approval confirm is started right away or kept for the next onAppOpen;
    // success clears the notification, failures are reported through onState.
    internal fun onResult(ctx: Context, i: Intent) {
        // A missing status counts as failure and falls to the else branch.
        when (val status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) else @Suppress("DEPRECATION") i.getParcelableExtra(Intent.EXTRA_INTENT)
                if (confirm == null) return
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Stored before the start attempt, so it stays pending if startActivity throws.
                pendingConfirm = confirm
                // Try to start it now; if the start is rejected, leave it pending for the next open.
                val started = runCatching { ctx.startActivity(confirm); true }.getOrElse { false }
                if (started) pendingConfirm = null
                // Tappable fallback notification in case the direct start was rejected.
                runCatching { channel(ctx).notify(2401, NotificationCompat.Builder(ctx, "update")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(ctx.tr(R.string.up_ready))
                    .setContentText(ctx.tr(R.string.up_tap)).setContentIntent(openApp(ctx)).setAutoCancel(true).build()) }
                onState?.invoke(ctx.tr(R.string.up_ready))
            }
            PackageInstaller.STATUS_SUCCESS -> { pendingConfirm = null; runCatching { channel(ctx).cancel(2401) } }
            else -> { pendingConfirm = null; Log.i("KB", "self update status $status ${i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}"); if (status == PackageInstaller.STATUS_FAILURE_BLOCKED) sp(ctx).edit().putBoolean("self_update_wait_perm", true).apply(); onState?.invoke(ctx.tr(R.string.up_install_fail)) }   // blocked: arm onAppOpen's install-on-return retry
        }
    }

    // A user-opened foreground activity: enforce check cadence, fire a pending install confirm, and continue
    // an install that was waiting on the unknown-sources toggle.
    fun onAppOpen(act: Activity) {
        if (!enabled) return
        schedule(act)
        // Cleared before starting, so a confirm intent is fired at most once.
        pendingConfirm?.let { pendingConfirm = null; runCatching { act.startActivity(it) } }
        // Resume (install-on-return) if the unknown-sources toggle was awaited and is now granted, or if the
        // app was opened from an update notification.
        val wantUpdate = (sp(act).getBoolean("self_update_wait_perm", false) && act.packageManager.canRequestPackageInstalls())
            || act.intent?.getBooleanExtra("self_update", false) == true
        act.intent?.removeExtra("self_update")   // consume so a re-entry can't force a redundant check
        // Also check on the first launch after an update (build code changed since the last check).
        val versionChanged = sp(act).getInt("self_update_checked_at_code", 0) != BuildConfig.VERSION_CODE
        if (wantUpdate || versionChanged || System.currentTimeMillis() - sp(act).getLong("self_update_checked", 0) > 12 * 3600_000L) {
            // The timestamp and code are written before the check runs, so even a failed check
            // waits another 12 hours (43,200,000 ms).
            sp(act).edit().putLong("self_update_checked", System.currentTimeMillis()).putInt("self_update_checked_at_code", BuildConfig.VERSION_CODE).apply()
            val app = act.applicationContext
            val force = wantUpdate   // only a notification tap or permission return may force a download/install; a plain check respects auto/unmetered
            // run blocks on network and disk, so it goes to a background thread and gets the
            // application context rather than the activity.
            Thread { runCatching { Log.i("KB", "self update: " + run(app, force)) } }.start()
        }
    }
}
