package com.dalvodex.kimchi.start

import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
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
 *   type:TEXT  tap:TEXT (or tap:@DRAWABLE, an icon)  back  wait:MS  png:FILE
 *   worker:CLASS[:k=v,k=v]  broadcast:CLASS[:ACTION]  service:CLASS
 *   and the phone's steps of [Handset] (grant, unlock, sms, notify, notif, work, friend, pc, ring)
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
    private var current: Activity? = null
    private val stubs = mutableListOf<Process>()

    @Test fun run() {
        val args = System.getProperty("start.args").orEmpty().lines().filter { it.isNotBlank() }
        val launch = Intent(Intent.ACTION_MAIN)
        var activity: String? = null
        val steps = mutableListOf<String>()
        // What androidx.startup's InitializationProvider does on a device before the first activity.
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
        val update = listOf("--apk", File(System.getProperty("kimchi.out", "app/target"), "kimchi.ap_").path,
            "--code", "${com.dalvodex.kimchi.BuildConfig.VERSION_CODE + 1}")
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

    private fun open(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val c = Class.forName(intent.component!!.className) as Class<out Activity>
        current = Robolectric.buildActivity(c, intent).setup().get()
    }

    /** An activity the last step started becomes the one on screen. */
    private fun follow() {
        while (true) {
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return
            if (next.component?.packageName == app.packageName) open(next)
            else phone.outside(next, File(System.getProperty("start.cwd", ".")))
        }
    }

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        ShadowLooper.idleMainLooper()
    }

    private fun step(s: String) {
        val word = s.substringBefore(":")
        val rest = s.substringAfter(":", "")
        when (word) {
            "type" -> {
                val root = screen()
                val field = root.findFocus() as? EditText ?: views(root).filterIsInstance<EditText>().firstOrNull()
                    ?: error("no input on screen")
                field.setText(rest)
            }
            "tap" -> {
                // tap:@NAME is a view whose drawable was made from R.drawable.NAME (an unlabelled icon).
                val icon = if (rest.startsWith("@")) app.resources.getIdentifier("com.dalvodex.kimchi:drawable/${rest.drop(1)}", null, null) else 0
                val v = views(screen()).lastOrNull {
                    it.isShown && ((it as? TextView)?.text?.toString()?.contains(rest) == true ||
                        it.contentDescription?.toString()?.contains(rest) == true ||
                        icon != 0 && (it as? ImageView)?.drawable?.let { d -> shadowOf(d).createdFromResId } == icon)
                } ?: error("nothing to tap: $rest")
                var target: View? = v
                while (target != null && !target.isClickable) target = target.parent as? View
                (target ?: v).performClick()
            }
            "back" -> (current as? androidx.activity.ComponentActivity)?.onBackPressedDispatcher?.onBackPressed() ?: current?.onBackPressed()
            "wait" -> idle(rest.toLong())
            "png" -> png(here(rest))
            "worker" -> {
                val name = rest.substringBefore(":")
                val data = rest.substringAfter(":", "").split(",").filter { "=" in it }
                    .map { it.substringBefore("=") to it.substringAfter("=") }.toTypedArray()
                @Suppress("UNCHECKED_CAST")
                val w = TestListenableWorkerBuilder.from(app, cls(name) as Class<out ListenableWorker>)
                    .setInputData(workDataOf(*data)).build()
                println("worker $name: ${w.startWork().get()}")
            }
            "broadcast" -> {
                val r = cls(rest.substringBefore(":")).getDeclaredConstructor().newInstance() as BroadcastReceiver
                r.onReceive(app, Intent(rest.substringAfter(":", "")).setClass(app, r.javaClass))
            }
            "service" -> {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(cls(rest) as Class<out Service>, Intent(app, cls(rest))).create().startCommand(0, 1)
            }
            "grant", "unlock", "sms", "notify", "notif", "work", "friend", "pc", "ring" -> phone.step(word, rest, current)
            else -> if (!Phone.step(word, rest, current)) error("unknown step: $s")
        }
        ShadowLooper.idleMainLooper()
    }

    private fun screen(): View =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
            ?: current!!.window.decorView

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
