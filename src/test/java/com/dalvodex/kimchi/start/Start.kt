package com.dalvodex.kimchi.start

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AbsSpinner
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.dalvodex.kimchi.ShadowPdfDocument
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration

/** A class as the steps name it: a leading "." stands for com.dalvodex.kimchi. */
internal fun cls(name: String): Class<*> =
    Class.forName(if (name.startsWith(".")) "com.dalvodex.kimchi$name" else name)

/** A file a step names: a relative name is in the folder ./start was run from. */
internal fun here(name: String): File =
    File(name).let { if (it.isAbsolute) it else File(System.getProperty("start.cwd", "."), name) }

/**
 * The start: the host's part of running the app here, under Robolectric. Not a test (its name is
 * not *Test); `./start` runs it with its words in the system property `start.args`, one a line:
 *   --activity=CLASS   the activity to launch (default: the manifest's launcher)
 *   --extra=KEY=VALUE  an extra for that launch intent (repeatable)
 *   --key=PROVIDER=KEY an AI key, stored as the app's model screen stores it (AiProviders.setKey)
 *   --clock=HH:MM      the phone's clock reads that local time (Handset.clock)
 *   type:TEXT  tap:TEXT (or tap:@DRAWABLE, an icon)  hold:TEXT (a long press)  enter  back  wait:MS  png:FILE
 *   worker:CLASS[:k=v,k=v]  broadcast:CLASS[:ACTION]  service:CLASS
 *   launch:CLASS[:action=A,text=T,stream=FILE,k=v]  (another app opens that activity)
 *   and the phone's steps of [Handset] (grant, unlock, sms, notify, notif, work, alarms, friend, pc, ring, playing)
 * and prints the texts on screen after each step, with what else the phone shows. The phone is a
 * Korean one (ko-KR) with a KT SIM. The stand-ins of stubs/ (LLM, data server, AI phone, relay, update) start first
 * on 127.0.0.1 and the app's base-URL settings point at them.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The phone's parts (HostShadows.kt; the start package's robolectric.properties names Shadows.kt's),
// Android's PDF engine and WebRTC's native engine (ShadowWebRtc.kt), which the device has.
@Config(qualifiers = "ko-rKR", shadows = [
    ShadowPdfDocument::class, HostSmsManager::class, HostTelephonyManager::class, HostInstallSession::class,
    com.dalvodex.kimchi.ShadowPeerConnectionFactory::class,
    com.dalvodex.kimchi.ShadowPeerConnectionFactoryBuilder::class,
    com.dalvodex.kimchi.ShadowPeerConnection::class,
    com.dalvodex.kimchi.ShadowMediaStreamTrack::class,
    com.dalvodex.kimchi.ShadowVideoTrack::class,
    com.dalvodex.kimchi.ShadowCamera2Enumerator::class,
    com.dalvodex.kimchi.ShadowCameraCapturer::class,
    com.dalvodex.kimchi.ShadowDefaultVideoEncoderFactory::class,
    com.dalvodex.kimchi.ShadowDefaultVideoDecoderFactory::class,
])
class Start {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val phone by lazy { Handset(RuntimeEnvironment.getApplication()) }
    /** The open activities, as the phone's back stack holds them: the one on screen last. */
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private val current: Activity? get() = stack.lastOrNull()?.get()
    private val services = mutableMapOf<String, Service>()
    private var starts = 0
    private val stubs = mutableListOf<Process>()

    @Test fun run() {
        val args = System.getProperty("start.args").orEmpty().lines().filter { it.isNotBlank() }
        val launch = Intent(Intent.ACTION_MAIN)
        var activity: String? = null
        val steps = mutableListOf<String>()
        // What androidx.startup's InitializationProvider does on a device before the first activity.
        // A phone names the app's process after its package; Robolectric leaves the name unset once the application
        // has meta-data, and WorkManager would then take this for a secondary process and run no work.
        app.applicationInfo.processName = app.applicationInfo.processName ?: app.packageName
        androidx.work.WorkManager.initialize(app, androidx.work.Configuration.Builder().build())
        phone.setUp()
        for (a in args) when {
            a.startsWith("--activity=") -> activity = a.substringAfter("=")
            a.startsWith("--extra=") -> a.substringAfter("=").let {
                launch.putExtra(it.substringBefore("="), it.substringAfter("="))
            }
            a.startsWith("--key=") -> a.substringAfter("=").let {
                com.dalvodex.kimchi.AiProviders.setKey(app, it.substringBefore("="), it.substringAfter("="))
            }
            a.startsWith("--location=") -> Phone.location = a.substringAfter("=")
            a.startsWith("--clock=") -> phone.clock(a.substringAfter("="))
            else -> steps += a
        }
        Phone.setUp()
        startStubs()
        try { go(launch, activity, steps) } finally { stubs.forEach { it.destroy() } }
    }

    /**
     * Each stand-in prints "LISTENING <port>" first; its base-URL setting is "<name>_base_url". The update
     * server publishes the resource apk scripts/link.py writes as the next build.
     */
    private fun startStubs() {
        val repo = File(System.getProperty("start.repo", ".."))
        val prefs = app.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit()
        // Its version name is the one after the app's own (0.3.40 -> 0.3.41).
        val version = com.dalvodex.kimchi.BuildConfig.VERSION_NAME
        val update = listOf("--apk", File(System.getProperty("kimchi.out", "app/target"), "kimchi.ap_").path,
            "--code", "${com.dalvodex.kimchi.BuildConfig.VERSION_CODE + 1}",
            "--version", version.substringBeforeLast('.') + "." + (version.substringAfterLast('.').toInt() + 1))
        for (name in listOf("llm", "data", "aitel", "relay", "update")) {
            val script = File(repo, "stubs/${name}_stub.py").takeIf { it.exists() } ?: continue
            val args = listOf("python3", script.path, "--port", "0") + if (name == "update") update else emptyList()
            val p = ProcessBuilder(args).redirectErrorStream(true).start()
            stubs += p
            val out = p.inputStream.bufferedReader()
            val port = out.readLine()?.substringAfter("LISTENING ", "")?.trim().orEmpty()
            Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
            if (port.isNotEmpty()) prefs.putString("${name}_base_url", "http://127.0.0.1:$port")
        }
        prefs.commit()
    }

    private fun go(launch: Intent, name: String?, steps: List<String>) {
        var activity = name
        if (activity == null) {
            launch.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            activity = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo.name
        }
        // The services the app starts or stops run as the main looper turns, right after the caller's message.
        android.os.Looper.getMainLooper().queue.addIdleHandler { services(); true }
        @Suppress("UNCHECKED_CAST")
        open(launch.setClass(app, cls(activity) as Class<out Activity>))
        follow()
        show("start $activity")
        phone.report()
        for (s in steps) {
            step(s)
            follow()
            show(s)
            phone.report()
        }
    }

    /**
     * As the phone starts an activity: the one on screen pauses, and stops once the new one shows. One
     * already open comes forward instead (onNewIntent, resumed) when the manifest makes it singleTask
     * (those above it close) or the intent asks REORDER_TO_FRONT, or SINGLE_TOP while it is on screen.
     */
    private fun open(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val c = Class.forName(intent.component!!.className) as Class<out Activity>
        val top = stack.lastOrNull()
        val singleTask = app.packageManager.getActivityInfo(intent.component!!, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
        val old = stack.lastOrNull { it.get().javaClass == c && !it.get().isFinishing }?.takeIf {
            singleTask || intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0 ||
                intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 && it === top
        }
        top?.pause()
        if (old == null) stack += Robolectric.buildActivity(c, intent).setup()
        else {
            if (singleTask) stack.drop(stack.indexOf(old) + 1).forEach { it.get().finish() }
            stack.remove(old); stack += old
            if (old !== top) old.restart()
            old.newIntent(intent).resume()
        }
        if (top !== stack.last()) top?.stop()
    }

    /**
     * The app's own language (AppCompatDelegate.setApplicationLocales), else the phone's: when it changes, the
     * configuration takes it and the open screens are recreated, as on a phone.
     */
    private fun appLanguage() {
        val l = androidx.appcompat.app.AppCompatDelegate.getApplicationLocales()[0] ?: java.util.Locale.KOREA
        val q = l.language + if (l.country.isEmpty()) "" else "-r${l.country}"
        if (RuntimeEnvironment.getQualifiers().startsWith("$q-")) return
        RuntimeEnvironment.setQualifiers("+$q")
        stack.filter { !it.get().isFinishing }.forEach { it.recreate() }
    }

    /**
     * Finished activities leave the stack (the last one left stays, shown closed); when the one on screen
     * went, the one beneath is restarted and resumed. False when none had finished.
     */
    private fun close(): Boolean {
        val top = stack.last()
        val gone = stack.filter { it.get().isFinishing }.let { if (it.size == stack.size) it - top else it }
        if (gone.isEmpty()) return false
        stack.removeAll(gone)
        if (top in gone) { top.pause(); stack.last().restart().resume() }
        gone.forEach { (if (it === top) it.stop() else it).destroy() }
        return true
    }

    /** An activity the last step started becomes the one on screen; one that finished uncovers the one beneath. */
    private fun follow() {
        appLanguage()
        services()
        while (true) {
            // Robolectric hands the newest start first; the phone opens them in the order they were started.
            val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList().asReversed()
            if (started.isEmpty()) if (close()) continue else return
            for (next in started) if (next.component?.packageName == app.packageName) open(next)
            else phone.outside(next, File(System.getProperty("start.cwd", ".")), current)
        }
    }

    private var running = false

    /**
     * The services the app started or stopped run as on a phone: each is created once, gets every start's own intent
     * in onStartCommand, and is destroyed by stopService or its stopSelf. Not again from within (creating one turns the looper).
     */
    private fun services() {
        if (running) return
        running = true
        try { runServices() } finally { running = false }
    }

    private fun runServices() {
        val sa = shadowOf(RuntimeEnvironment.getApplication())
        for (i in generateSequence { sa.nextStartedService }) {
            val name = i.component?.takeIf { it.packageName == app.packageName }?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val s = services.getOrPut(name) { Robolectric.buildService(cls(name) as Class<out Service>, i).create().get() }
            println("service ${name.substringAfterLast('.')} started" + i.extras?.let { b -> " " + b.keySet().associateWith { b.get(it) } }.orEmpty())
            s.onStartCommand(i, 0, ++starts)
        }
        val stopped = generateSequence { sa.nextStoppedService }.mapNotNull { it.component?.className }.toSet()
        services.entries.removeIf { (name, s) ->
            (name in stopped || shadowOf(s).isStoppedBySelf).also { if (it) { s.onDestroy(); println("service ${name.substringAfterLast('.')} stopped") } }
        }
    }

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
            // What background threads started, and the alarms whose time has come.
            services()
            phone.alarms()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        ShadowLooper.idleMainLooper()
    }

    private fun step(s: String) {
        val word = s.substringBefore(":")
        val rest = s.substringAfter(":", "")
        when (word) {
            "type" -> field().setText(rest)
            // The keyboard's action key, as the keyboard reads it from the input's EditorInfo.
            "enter" -> field().let { f ->
                EditorInfo().let { f.onCreateInputConnection(it)?.performEditorAction(it.imeOptions and EditorInfo.IME_MASK_ACTION) }
            }
            "tap" -> tap(rest)
            "hold" -> hold(rest)
            // The back key goes to the dialog on screen, else to the activity.
            "back" -> dialog()?.onBackPressed() ?: current?.onBackPressed()
            "launch" -> launch(rest.substringBefore(":"), rest.substringAfter(":", ""))
            "wait" -> idle(rest.toLong())
            "png" -> png(here(rest))
            "worker" -> {
                val name = rest.substringBefore(":")
                val data = rest.substringAfter(":", "").split(",").filter { "=" in it }
                    .map { it.substringBefore("=") to it.substringAfter("=") }.toTypedArray()
                @Suppress("UNCHECKED_CAST")
                val w = TestListenableWorkerBuilder.from(app, cls(name) as Class<out ListenableWorker>)
                    .setInputData(workDataOf(*data)).build()
                val f = w.startWork()
                // A worker may wait for the main looper (as Schedules.ensureBrowser does): it keeps turning.
                while (!f.isDone) idle(50)
                println("worker $name: ${f.get()}")
            }
            // Through the system, which hands a plain broadcast's receiver RESULT_OK and a goAsync() result.
            "broadcast" -> app.sendOrderedBroadcast(Intent(rest.substringAfter(":", "")).setClass(app, cls(rest.substringBefore(":"))),
                null, null, null, Activity.RESULT_OK, null, null)
            "service" -> app.startService(Intent(app, cls(rest)))
            "grant", "unlock", "sms", "notify", "notif", "work", "alarms", "friend", "pc", "ring", "playing" -> phone.step(word, rest, current)
            else -> if (!Phone.step(word, rest, current)) error("unknown step: $s")
        }
        ShadowLooper.idleMainLooper()
    }

    /** The input the keyboard types into: the focused one, else the first on screen. */
    private fun field(): EditText = screen().let { root ->
        root.findFocus() as? EditText ?: views(root).filterIsInstance<EditText>().firstOrNull() ?: error("no input on screen")
    }

    private fun tap(rest: String) {
        val shown = views(screen()).filter { it.isShown }
        // An item of a spinner on screen is chosen as in its dropdown (a popup, not on screen here).
        for (s in shown.filterIsInstance<AbsSpinner>())
            (0 until s.count).firstOrNull { s.getItemAtPosition(it)?.toString() == rest }?.let { s.setSelection(it); return }
        val v = find(shown, rest) ?: error("nothing to tap: $rest")
        var target: View? = v
        while (target != null && !target.isClickable && target.parent !is AdapterView<*>) target = target.parent as? View
        val t = target ?: v
        val list = t.parent as? AdapterView<*>
        when {
            // A row of a list (a dialog's items) is that item clicked.
            list != null && !t.isClickable -> list.getPositionForView(t).let { list.performItemClick(t, it, list.getItemIdAtPosition(it)) }
            // As a finger's touch: an input takes the focus first.
            t.isFocusableInTouchMode && !t.isFocused && t.requestFocus() -> {}
            else -> t.performClick()
        }
    }

    /** The shown view tap:TEXT names: by its text, an empty input's hint or content description; @NAME by its drawable. */
    private fun find(shown: List<View>, rest: String): View? {
        // tap:@NAME is a view whose drawable was made from R.drawable.NAME (an unlabelled icon).
        val icon = if (rest.startsWith("@")) app.resources.getIdentifier("com.dalvodex.kimchi:drawable/${rest.drop(1)}", null, null) else 0
        return shown.lastOrNull {
            (it as? TextView)?.run { text.ifEmpty { hint ?: "" } }?.toString()?.contains(rest) == true ||
                it.contentDescription?.toString()?.contains(rest) == true ||
                icon != 0 && (it as? ImageView)?.drawable?.let { d -> shadowOf(d).createdFromResId } == icon
        }
    }

    /** A long press on the view tap:TEXT would find: the nearest view that takes one, or a list row's item long-clicked. */
    private fun hold(rest: String) {
        val v = find(views(screen()).filter { it.isShown }, rest) ?: error("nothing to hold: $rest")
        var t: View? = v
        while (t != null && !t.isLongClickable && t.parent !is AdapterView<*>) t = t.parent as? View
        val list = t?.parent as? AdapterView<*>
        when {
            t == null -> error("nothing takes a long press at $rest")
            list != null && !t.isLongClickable -> list.getPositionForView(t).let {
                list.onItemLongClickListener?.onItemLongClick(list, t, it, list.getItemIdAtPosition(it))
            }
            else -> t.performLongClick()
        }
    }

    /** As another app opens an activity of this one: action=, text= (EXTRA_TEXT), stream=FILE (put in the media store). */
    private fun launch(name: String, args: String) {
        val i = Intent().setClass(app, cls(name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        for (a in args.split(",").filter { "=" in it }) {
            val (k, v) = a.substringBefore("=") to a.substringAfter("=")
            when (k) {
                "action" -> i.action = v
                "text" -> i.putExtra(Intent.EXTRA_TEXT, v).type = i.type ?: "text/plain"
                "stream" -> Phone.Media.put(app, here(v)).let { i.putExtra(Intent.EXTRA_STREAM, it).type = app.contentResolver.getType(it) }
                else -> i.putExtra(k, v)
            }
        }
        app.startActivity(i)
    }

    /** The newest showing dialog of the activity on screen. */
    private fun dialog(): android.app.Dialog? = ShadowDialog.getShownDialogs().lastOrNull { d ->
        d.isShowing && generateSequence(d.context) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Activity } === current
    }

    private fun screen(): View = dialog()?.window?.decorView ?: current!!.window.decorView

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun show(title: String) {
        println("== $title (${current?.javaClass?.simpleName}${if (current?.isFinishing == true) ", closed" else ""})")
        for (v in views(screen())) if (v.isShown && v is TextView) {
            val t = v.text?.toString().orEmpty().ifBlank { v.hint?.toString()?.let { "[$it]" }.orEmpty() }
            if (t.isNotBlank()) println(t)
        }
    }

    private fun png(f: File) {
        val root = screen()
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        f.absoluteFile.parentFile?.mkdirs()
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${f.absolutePath}")
    }
}
