package com.dalvodex.kimchi.start

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricPrompt
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import android.telephony.SubscriptionManager
import android.widget.Toast
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import com.dalvodex.kimchi.AiTel
import com.dalvodex.kimchi.MessengerListener
import com.dalvodex.kimchi.friends.FriendHub
import com.dalvodex.kimchi.friends.Friends
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * The phone around the app under `./start` (the host's part, not the app's): the KT SIM's
 * subscription, a fingerprint, WorkManager's queue, and what reaches a phone from outside. Its steps:
 *   grant:PERM,PERM      the user allows these permissions (SEND_SMS = android.permission.SEND_SMS)
 *                        and answers the permission request on screen (the oldest one asked)
 *   unlock  unlock:fail  the fingerprint prompt passes, or fails (too many tries)
 *   sms:FROM:TEXT        an SMS arrives: SMS_RECEIVED with its PDUs, to the manifest's receivers
 *   notify:PKG:TITLE:TEXT  another app's notification (with a reply action) reaches MessengerListener
 *   notif:LABEL[=TEXT]   taps that action of the app's notifications, answering an inline reply
 *   work                 runs the work WorkManager holds enqueued now, its delays skipped
 *   alarms               sends every alarm set now, in time order, as if its time had come
 *   friend:NAME          NAME's phone, another phone of the app, becomes a friend; it answers calls
 *   pc:NAME              NAME's PC, the PC side of PC 연결, shows its invite QR before the camera
 *   ring:FROM:TEXT       FROM calls this phone's 070 number (the AI phone's) and says TEXT
 *   playing:PKG:TITLE:ARTIST  another app's player plays TITLE by ARTIST (its controls are [PhonePlayer])
 * and `--clock=HH:MM` sets the phone's clock ([clock]). During `wait:` the alarms whose time has come go
 * off ([alarms]). After each step [report] prints what the phone shows besides the screen and what
 * friends' phones and PCs got.
 */
class Handset(private val app: Application) {
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private val seen = Collections.newSetFromMap(IdentityHashMap<Notification, Boolean>())
    private var toasts = 0
    private var sms = 0
    /** The system's permission dialogs (the permission controller's screen) the app opened, in order, with the asking activity. */
    private val asking = mutableListOf<Pair<Activity, Intent>>()
    private var listener: MessengerListener? = null
    private var posted = 0
    private var friends = 0
    private val heard = mutableListOf<String>()
    private val pcs = mutableMapOf<String, OtherPhone>()
    private val prefs get() = app.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)

    fun setUp() {
        // A Korean phone keeps Korea's time.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Seoul"))
        ShadowSubscriptionManager.setDefaultSubscriptionId(SIM)
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(SIM)
        // What another app does with a reply sent through its notification's action.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) =
                println("reply sent in ${i.getStringExtra("to")}: ${RemoteInput.getResultsFromIntent(i)?.getCharSequence("reply")}")
        }, IntentFilter(REPLY), Context.RECEIVER_NOT_EXPORTED)
    }

    /** The phone's clock reads HH:MM: its zone is the offset from UTC (within 12 h) that makes it so. */
    fun clock(hm: String) {
        val utc = ZonedDateTime.now(ZoneOffset.UTC)
        val (h, m) = hm.split(":").map { it.trim().toInt() }
        val mins = (h * 60 + m - utc.hour * 60 - utc.minute).mod(1440).let { if (it > 720) it - 1440 else it }
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(mins * 60)))
    }

    fun step(word: String, rest: String, current: Activity?) {
        when (word) {
            "grant" -> grant(rest.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                .map { if ('.' in it) it else "android.permission.$it" }, current)
            "unlock" -> {
                ShadowBiometricPrompt.getCurrentPrompt() ?: error("no fingerprint prompt showing")
                if (rest == "fail") ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                    BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "시도 횟수가 너무 많습니다. 나중에 다시 시도하세요.")
                else ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            }
            "sms" -> incoming(rest.substringBefore(":"), rest.substringAfter(":", ""))
            "notify" -> rest.split(":", limit = 3).let { notify(it[0], it.getOrElse(1) { "" }, it.getOrElse(2) { "" }) }
            "notif" -> tap(rest.substringBefore("="), if ('=' in rest) rest.substringAfter("=") else null)
            "work" -> work()
            "alarms" -> alarms(all = true)
            "friend" -> friend(rest)
            "pc" -> pc(rest)
            "ring" -> ring(rest.substringBefore(":"), rest.substringAfter(":", ""))
            "playing" -> rest.split(":", limit = 3).let { playing(it[0], it.getOrElse(1) { "" }, it.getOrElse(2) { "" }) }
            else -> error("unknown step: $word")
        }
    }

    private fun grant(perms: List<String>, current: Activity?) {
        shadowOf(app).grantPermissions(*perms.toTypedArray())
        // "Install unknown apps" is a setting the user turns on for the app, not a runtime permission.
        if (Manifest.permission.REQUEST_INSTALL_PACKAGES in perms) shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The system's dialog for the request the screen made first (Android turned down those asked while it showed):
        // 허용 for those granted, its result handed back as the dialog's activity result.
        asking.removeAll { it.first.isDestroyed }
        val (a, req) = asking.firstOrNull { it.first === current } ?: return
        asking.remove(a to req)
        val names = req.getStringArrayExtra(PERMISSION_NAMES).orEmpty()
        val results = names.map { app.checkSelfPermission(it) }.toIntArray()
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results))
        println("permission request ${names.joinToString { it.substringAfterLast('.') }}: " +
            results.joinToString { if (it == PackageManager.PERMISSION_GRANTED) "allowed" else "denied" })
    }

    /**
     * The phone's alarm clock: each alarm the app set whose time has come ([all]: every one set now, in time order, as if
     * its time had come) is sent as the system sends it (its PendingIntent, with EXTRA_ALARM_COUNT) and is then gone.
     */
    fun alarms(all: Boolean = false) {
        val am = app.getSystemService(AlarmManager::class.java)
        fun set() = shadowOf(am).scheduledAlarms
        val due = set().filter { all || it.triggerAtTime <= if (it.type <= AlarmManager.RTC) System.currentTimeMillis() else SystemClock.elapsedRealtime() }
            .sortedBy { it.triggerAtTime }
        if (all && due.isEmpty()) return println("alarms: none set")
        for (a in due) {
            // An alarm an earlier one cancelled (or set anew) does not go off.
            if (set().none { it === a }) continue
            val pi = a.operation ?: run { shadowOf(am).fireAlarm(a); continue }
            am.cancel(pi)
            val s = shadowOf(pi)
            val i = Intent(s.savedIntent).putExtra(Intent.EXTRA_ALARM_COUNT, 1)
            val at = if (a.type <= AlarmManager.RTC) SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA).format(a.triggerAtTime) else "+${a.triggerAtTime} ms"
            println("alarm $at: ${i.component?.shortClassName ?: i.action}" + s.savedIntent.extras?.let { b -> " " + b.keySet().associateWith { b.get(it) } }.orEmpty())
            // As Start's broadcast: step, through the system: the receiver gets RESULT_OK and a goAsync() result. The next
            // alarm goes once it has finished, and `alarms` shows what each one posted (alarms days apart may share an id).
            if (s.isBroadcast) {
                var done = false
                app.sendOrderedBroadcast(i, null, object : BroadcastReceiver() {
                    override fun onReceive(c: Context, x: Intent) { done = true }
                }, null, Activity.RESULT_OK, null, null)
                idle(10_000) { done }
            } else pi.send(app, 0, Intent().putExtra(Intent.EXTRA_ALARM_COUNT, 1))
            ShadowLooper.idleMainLooper()
            if (all) report()
        }
    }

    /**
     * As the radio's SMS handler does: the phone's SMS app keeps the message in the SMS store (inbox), and
     * SMS_RECEIVED with 3GPP PDUs goes to each receiver the manifest lists.
     */
    private fun incoming(from: String, text: String) {
        app.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, ContentValues().apply { put("address", from); put("body", text) })
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus(from, text))
            .putExtra("format", "3gpp").putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, SIM).putExtra("subscription", SIM)
        val receivers = app.packageManager.queryBroadcastReceivers(Intent(intent.action).setPackage(app.packageName), 0)
        if (app.checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)
            return println("(SMS from $from not delivered: RECEIVE_SMS not granted)")
        if (receivers.isEmpty()) return println("(SMS from $from not delivered: no receiver for SMS_RECEIVED)")
        for (r in receivers) app.sendOrderedBroadcast(Intent(intent).setClassName(app, r.activityInfo.name), null)
    }

    /** SMS-DELIVER PDUs (3GPP TS 23.040): UCS-2 text, split with a concatenation header past 70 characters. */
    private fun pdus(from: String, text: String): Array<ByteArray> {
        val digits = from.filter { it.isDigit() }
        val address = byteArrayOf(digits.length.toByte(), (if (from.startsWith("+")) 0x91 else 0x81).toByte()) + semiOctets(digits)
        val t = ZonedDateTime.now(ZoneId.of("Asia/Seoul"))
        val stamp = semiOctets("%02d%02d%02d%02d%02d%02d36".format(t.year % 100, t.monthValue, t.dayOfMonth, t.hour, t.minute, t.second))
        val parts = if (text.length <= 70) listOf(text) else text.chunked(67)
        val ref = (System.nanoTime() and 0xff).toByte()
        return parts.mapIndexed { i, p ->
            val head = if (parts.size > 1) byteArrayOf(5, 0, 3, ref, parts.size.toByte(), (i + 1).toByte()) else ByteArray(0)
            val data = head + p.toByteArray(Charsets.UTF_16BE)
            ByteArrayOutputStream().apply {
                write(0); write(if (head.isEmpty()) 0x04 else 0x44); write(address); write(0); write(8)
                write(stamp); write(data.size); write(data)
            }.toByteArray()
        }.toTypedArray()
    }

    private fun semiOctets(s: String) =
        (if (s.length % 2 == 1) s + "F" else s).chunked(2).map { "${it[1]}${it[0]}".toInt(16).toByte() }.toByteArray()

    /** The app's notification listener, connected: the user turned on notification access for the app. */
    private fun listener(): MessengerListener = listener ?: run {
        val me = ComponentName(app, MessengerListener::class.java)
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", me.flattenToString())
        shadowOf(nm).setNotificationListenerAccessGranted(me, true)
        Robolectric.buildService(MessengerListener::class.java).create().get().also { it.onListenerConnected(); listener = it }
    }

    private fun notify(pkg: String, title: String, text: String) {
        val l = listener()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        val reply = PendingIntent.getBroadcast(app, ++posted, Intent(REPLY).setPackage(app.packageName).putExtra("to", "$pkg/$title"),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = Notification.Builder(app, "messages").setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(title).setContentText(text)
            .addAction(Notification.Action.Builder(null, "답장", reply).addRemoteInput(RemoteInput.Builder("reply").build()).build())
            .build()
        val sbn = StatusBarNotification(pkg, pkg, posted, null, Process.myUid() + 1000, 0, n, Process.myUserHandle(), null,
            System.currentTimeMillis())
        shadowOf(l).addActiveNotification(sbn)
        l.onNotificationPosted(sbn)
    }

    /** Taps the newest of the app's notification actions labelled [label]; [answer] fills its inline reply. */
    private fun tap(label: String, answer: String?) {
        val action = nm.activeNotifications.sortedByDescending { it.postTime }.flatMap { it.notification.actions.orEmpty().toList() }
            .filter { it.title?.toString()?.contains(label) == true }.minByOrNull { it.title.toString() != label }
            ?: error("no notification action: $label")
        val fill = Intent()
        if (answer != null) {
            val inputs = action.remoteInputs ?: error("$label takes no reply")
            RemoteInput.addResultsToIntent(inputs, fill, Bundle().apply { inputs.forEach { putCharSequence(it.resultKey, answer) } })
        }
        action.actionIntent.send(app, 0, fill)
    }

    /** Each enqueued WorkSpec becomes due now (WorkManager's own scheduling then starts it); waits for it to run. */
    private fun work() {
        val wm = WorkManagerImpl.getInstance(app)
        val dao = wm.workDatabase.workSpecDao()
        fun <T> db(f: () -> T): T = CompletableFuture.supplyAsync(f).get()
        val before = db {
            dao.getAllUnfinishedWork().mapNotNull { dao.getWorkSpec(it) }.filter { it.state == WorkInfo.State.ENQUEUED }
                .onEach { dao.setLastEnqueueTime(it.id, 0) }.also { wm.rescheduleEligibleWork() }
        }
        if (before.isEmpty()) return println("work: nothing enqueued")
        // A started run counts its attempt at once: it has run when it is no longer RUNNING.
        fun ran(b: WorkSpec, now: WorkSpec?) = now == null || now.state.isFinished || now.state != WorkInfo.State.RUNNING &&
            (now.periodCount > b.periodCount || now.runAttemptCount > b.runAttemptCount)
        // Work that has not started within 10 s waits for its constraints; started work gets 2 min.
        val t0 = System.currentTimeMillis()
        val started = BooleanArray(before.size)
        var now = before.map { db { dao.getWorkSpec(it.id) } }
        while (before.indices.any { !ran(before[it], now[it]) && (started[it] || System.currentTimeMillis() - t0 < 10_000) } &&
            System.currentTimeMillis() - t0 < 120_000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
            now = before.map { db { dao.getWorkSpec(it.id) } }
            now.forEachIndexed { i, s -> if (s?.state == WorkInfo.State.RUNNING) started[i] = true }
        }
        for (i in before.indices) {
            val s = now[i]
            println("work ${before[i].workerClassName.substringAfterLast('.')}: " + when {
                s == null -> "ran, pruned"
                !ran(before[i], s) -> if (started[i]) "still ${s.state}" else "not run, ${s.state} (constraints: ${s.constraints})"
                s.isPeriodic && !s.state.isFinished -> "ran (periodic, next in ${s.intervalDuration / 60000} min)"
                else -> "${s.state}" + if (s.output.keyValueMap.isEmpty()) "" else " ${s.output.keyValueMap}"
            })
        }
    }

    /**
     * NAME's phone ([OtherPhone], at the relay the start runs) accepts this phone's invite, and the app
     * sees it its own way (the friends screen's poll, or its socket's inbox push; failing those within
     * 10 s the start polls as that push does). That phone keeps its signalling socket open, as its call
     * screen does, and answers an offer in the active role (the call then connects) as RelayTest does.
     */
    private fun friend(name: String) {
        val p = OtherPhone(app, prefs.getString("relay_base_url", "").orEmpty(), "friend${++friends}", name)
        p.call("friends.Friends", "accept", p.ctx, Friends.invite(app).first)
        fun seen() = Friends.list(app).any { it.id == p.id }
        idle(10_000, ::seen)
        // That poll still acknowledges and tells of the new friend.
        if (seen()) idle(1000) { false } else { FriendHub.poll(app); FriendHub.onUpdate?.invoke() }
        p.call("friends.RtcSignal", "setOnSignal", { from: String, s: JSONObject ->
            val t = s.optString("t")
            heard += "friend $name received: " + when (t) {
                "offer" -> "offer (${if (s.optBoolean("video", true)) "video" else "voice"} call)"
                "ice" -> "ice ${s.optString("c")}"
                "bye" -> "bye (the call ended)"
                else -> t
            }
            if (t == "offer") {
                p.call("friends.RtcSignal", "send", p.ctx, from, JSONObject().put("t", "answer")
                    .put("sdp", s.getString("sdp").replace("a=setup:actpass", "a=setup:active")), false)
                heard += "friend $name answered"
            }
        })
        p.call("friends.RtcSignal", "connect", p.ctx)
        println("friend $name: phone ${p.id} accepted this phone's invite")
    }

    /**
     * NAME's PC, the PC side of PC 연결 ([OtherPhone]: its own keys at the relay stand-in): it publishes its
     * signed key (which linking checks), makes an invite, and its QR code `kimchidot://pc?c=CODE&p=ID` is
     * before the camera from now on. What the phone sends it is printed after each step ([report]).
     */
    private fun pc(name: String) {
        val p = OtherPhone(app, prefs.getString("relay_base_url", "").orEmpty(), "pc${pcs.size + 1}", name)
        p.call("friends.Friends", "ensureRegistered", p.ctx)
        p.call("friends.Friends", "rotateIfDue", p.ctx)
        Phone.seen = "kimchidot://pc?c=${(p.call("friends.Friends", "invite", p.ctx) as Pair<*, *>).first}&p=${p.id}"
        pcs[name] = p
        println("pc $name: ${p.id} shows its invite QR ${Phone.seen}")
    }

    /**
     * Another app's player plays TITLE by ARTIST: its media session is among the phone's active sessions, which
     * the app's notification listener may see (notification access is turned on, as for notify:).
     */
    private fun playing(pkg: String, title: String, artist: String) {
        listener()
        val c = MediaController(app, MediaSession(app, pkg).sessionToken)
        shadowOf(c).setPackageName(pkg)
        shadowOf(c).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artist).build())
        shadowOf(c).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(c)
    }

    /** FROM calls this phone's 070 number (AiTel's) at the AI-phone stand-in and says TEXT. */
    private fun ring(from: String, text: String) {
        val to = AiTel.fromNumber(app).ifEmpty { return println("(no call: the AI phone has no 070 number yet)") }
        val c = URL(prefs.getString("aitel_base_url", "") + "/_stub/ring").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(JSONObject().put("to", to).put("from", from).put("text", text).toString().toByteArray()) }
        println("ring $from -> $to: ${(if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()}")
    }

    private fun idle(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
    }

    /**
     * An activity of another app: the system's permission dialog, asked by [current], shows until `grant:` answers it;
     * a viewer given a file of the app saves it in [dir].
     */
    fun outside(i: Intent, dir: File, current: Activity?) {
        if (i.action == REQUEST_PERMISSIONS && current != null) {
            asking += current to i
            return println("(permission request on screen: ${i.getStringArrayExtra(PERMISSION_NAMES).orEmpty().joinToString { it.substringAfterLast('.') }})")
        }
        println("(started outside the app: $i)")
        val uri = i.data?.takeIf { it.scheme == "content" } ?: return
        // Only data that opens as a file is saved (a calendar app's insert intent names a table).
        val bytes = runCatching { app.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return
        val f = File(dir, uri.lastPathSegment ?: "file")
        f.writeBytes(bytes)
        println("saved ${f.absolutePath}")
    }

    /** What friends' phones received, sent SMS, new notifications and toasts since the last report. */
    fun report() {
        heard.forEach { println(it) }
        heard.clear()
        for ((name, p) in pcs) for (m in p.call("friends.Friends", "fetch", p.ctx) as List<*>) println("pc $name received: ${(m as Pair<*, *>).second}")
        while (sms < HostSmsManager.sent.size) HostSmsManager.sent[sms++].let { (to, text) -> println("sms sent to $to: $text") }
        for (s in nm.activeNotifications.sortedBy { it.postTime }) {
            val n = s.notification
            if (!seen.add(n)) continue
            val x = n.extras
            val text = (x.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: x.getCharSequence(Notification.EXTRA_TEXT))?.let { " — $it" }.orEmpty()
            val acts = n.actions.orEmpty().joinToString(" | ") { it.title }.let { if (it.isEmpty()) "" else " [$it]" }
            println("notification: ${x.getCharSequence(Notification.EXTRA_TITLE) ?: ""}$text$acts")
        }
        val shown = shadowOf(app).shownToasts
        while (toasts < shown.size) println("toast: " + ReflectionHelpers.getField<String>(Shadow.extract<Any>(shown[toasts++] as Toast), "text"))
    }

    private companion object {
        const val SIM = 1
        const val REPLY = "com.dalvodex.kimchi.start.REPLY"
        // The permission controller's screen and what it hands back (PackageManager's ACTION_REQUEST_PERMISSIONS,
        // EXTRA_REQUEST_PERMISSIONS_NAMES and _RESULTS).
        const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}
