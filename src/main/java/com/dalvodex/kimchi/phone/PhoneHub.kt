package com.dalvodex.kimchi.phone

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.kimchi.Perms
import com.dalvodex.kimchi.TestFlags
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Routes activity-bound work (activity results, permission requests, starting
 * activities, toasts) from any thread through the currently bound activity.
 */
object PhoneHub {

    private var ref: WeakReference<AppCompatActivity>? = null
    private val main = Handler(Looper.getMainLooper())
    private val seq  = AtomicInteger()

    fun bind(a: AppCompatActivity) { ref = WeakReference(a) }

    val activity: AppCompatActivity?
        get() {
            val a = ref?.get()
            return if (a == null || a.isFinishing || a.isDestroyed) null else a
        }

    /** Runs [block] on the main thread and waits for it; null on failure or timeout. */
    fun <T> onUi(timeoutSec: Long = 10, block: () -> T): T? {
        // Already on the main thread: posting and waiting here would block the looper that must
        // run the post.
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        var result: T? = null
        val latch = CountDownLatch(1)
        main.post {
            try { result = block() } catch (_: Throwable) {}
            latch.countDown()
        }
        latch.await(timeoutSec, TimeUnit.SECONDS)
        return result
    }

    /** Launches [contract] via the bound activity and blocks for its result; null without activity, in dry mode or on timeout. */
    fun <I, O> await(contract: ActivityResultContract<I, O>, input: I, timeoutSec: Long = 300): O? {
        // Call this off the main thread: there the posted launch cannot run until the wait ends,
        // so it times out and returns null.
        val a = activity ?: return null
        if (TestFlags.dry) return null

        var result: O? = null
        val latch = CountDownLatch(1)
        main.post {
            try {
                // A fresh key for each request keeps concurrent requests from sharing one registry
                // entry and callback.
                val tag = "kimchi_phone_" + seq.incrementAndGet()
                // lateinit lets the callback unregister its own launcher once the result arrives.
                lateinit var l: ActivityResultLauncher<I>
                l = a.activityResultRegistry.register(tag, contract) { o ->
                    result = o
                    l.unregister()
                    latch.countDown()
                }
                l.launch(input)
            } catch (_: Throwable) {
                // Counting down on failure releases the caller at once instead of after the
                // timeout.
                latch.countDown()
            }
        }
        latch.await(timeoutSec, TimeUnit.SECONDS)
        return result
    }

    /** Launches [contract] via the bound activity and delivers the result to [cb]. */
    fun <I, O> launch(contract: ActivityResultContract<I, O>, input: I, cb: (O) -> Unit) {
        val a = activity ?: return
        main.post {
            val tag = "kimchi_phone_" + seq.incrementAndGet()
            lateinit var l: ActivityResultLauncher<I>
            l = a.activityResultRegistry.register(tag, contract) { o ->
                l.unregister()
                cb(o)
            }
            try { l.launch(input) } catch (_: Throwable) { l.unregister() }
        }
    }

    /** Requests the missing [perms]; false if any is undeclared in the manifest or not granted. */
    fun ensure(ctx: Context, perms: List<String>): Boolean {
        val missing = perms.filter { ctx.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) return true

        // Only permissions declared in the manifest can be requested
        if (!missing.all { Perms.declared(ctx, it) }) return false

        val ok = await(
            contract = ActivityResultContracts.RequestMultiplePermissions(),
            input = missing.toTypedArray(),
            timeoutSec = 120
        ) ?: return false

        // A permission can be missing from the result map, so the current grant state is checked
        // again.
        return missing.all { p -> ok[p] == true || ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED }
    }

    fun start(ctx: Context, i: Intent): Boolean = try {
        val a = activity
        // startActivity yields Unit, so null from onUi means it failed or timed out.
        if (a != null) onUi { a.startActivity(i) } ?: throw IllegalStateException("x")
        else ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: Throwable) { false }

    fun toast(msg: String) { main.post { activity?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() } } }
}
