/*
 * Before each test, starts a local Python update server that serves a random 3000-byte APK as
 * version code one above this build's, and points SelfUpdate at it through the base-URL
 * preference. One test expects latest to report that code and the file's SHA-256, and a non-forced
 * run with auto-update off only to announce the update. The other rewrites the file after the
 * server has started and expects a forced run to refuse it and leave no cached APK.
 */
package com.dalvodex.kimchi

import android.content.Context
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The update check against the local update-server stand-in (stubs/update_stub.py). */
@RunWith(RobolectricTestRunner::class)
class SelfUpdateTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val apk = File.createTempFile("kimchi-update", ".apk")
    private lateinit var stub: Process

    @Before fun startStub() {
        apk.writeBytes(Random.nextBytes(3000))
        // Climbs from the working directory through its parents until stubs/update_stub.py exists;
        // first() throws if no ancestor has it.
        val script = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .map { File(it, "stubs/update_stub.py") }.first { it.exists() }
        stub = ProcessBuilder("python3", script.path, "--apk", apk.path, "--code", "${BuildConfig.VERSION_CODE + 1}",
            "--version", "9.9.9").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // The server's first stdout line is LISTENING plus its port; reading it blocks until the
        // server is up, so the preference is set only after it listens.
        val port = stub.inputStream.bufferedReader().readLine().removePrefix("LISTENING ").trim()
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit()
            .putString(SelfUpdate.BASE_PREF, "http://127.0.0.1:$port").commit()
    }

    @After fun stopStub() { stub.destroy(); apk.delete() }

    @Test fun checkFindsTheNewerBuild() {
        val info = SelfUpdate.latest(ctx)!!
        assertEquals(BuildConfig.VERSION_CODE + 1, info.code)
        assertEquals(MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }, info.sha256)
        // The periodic check with auto-update off only tells of it.
        SelfUpdate.setAuto(ctx, false)
        assertEquals(ctx.tr(R.string.up_available, "9.9.9"), SelfUpdate.run(ctx, force = false))
    }

    @Test fun downloadWhoseSha256DoesNotMatchIsRefused() {
        // The served file changes after it was published: same size, other bytes.
        apk.writeBytes(Random.nextBytes(3000))
        assertEquals(ctx.tr(R.string.up_download_fail), SelfUpdate.run(ctx, force = true))
        assertFalse(File(ctx.cacheDir, "update-${BuildConfig.VERSION_CODE + 1}.apk").exists())
    }
}
