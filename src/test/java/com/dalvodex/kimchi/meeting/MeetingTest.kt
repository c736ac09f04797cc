/*
 * Runs the meeting screen's import flow end to end, and the recording service's stop action. The
 * import test starts the LLM stub once for the class, writes a recording, clicks the import
 * control, answers the file picker with that file, and waits until a meeting with minutes exists
 * and MeetingWork is idle, then checks title, speakers and first line. The service test starts
 * MeetingRecService, fires its notification's stop action and hands the resulting start request
 * back to onStartCommand.
 */
package com.dalvodex.kimchi.meeting

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalvodex.kimchi.AiProviders
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A recording imported on the meeting screen, transcribed by the LLM stand-in (stubs/llm_stub.py, on 127.0.0.1). */
@RunWith(RobolectricTestRunner::class)
class MeetingTest {
    companion object {
        private var stub: Process? = null
        private var base = ""

        /**
         * Searches upward from the working directory for the stub, starts it on port 0 and reads
         * the chosen port from its first output line.
         */
        @BeforeClass @JvmStatic fun startStub() {
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null && !File(dir, "stubs/llm_stub.py").exists()) dir = dir.parentFile
            stub = ProcessBuilder("python3", File(dir, "stubs/llm_stub.py").path, "--port", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start()
            base = "http://127.0.0.1:" + stub!!.inputStream.bufferedReader().readLine().removePrefix("LISTENING ").trim()
        }

        @AfterClass @JvmStatic fun stopStub() { stub?.destroy() }
    }

    @Test fun importedRecordingBecomesAMeetingOfTwoSpeakers() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("kimchi_prefs", 0).edit().putString("llm_base_url", base).commit()
        AiProviders.setKey(app, "openai", "sk-test-key")
        // Bytes the stand-in splits into four parts: the first of one speaker, the rest of the other.
        val rec = File(app.cacheDir, "주간회의.m4a").apply { writeBytes(ByteArray(4024) { (it * 7).toByte() }) }
        val screen = Robolectric.buildActivity(MeetingActivity::class.java).setup().get()
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        views(screen.window.decorView).first { (it as? TextView)?.text?.contains(screen.getString(R.string.mt_import)) == true }.performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(rec)))
        val end = System.currentTimeMillis() + 30_000
        // Loops while the first meeting has no minutes or MeetingWork is still busy; on timeout
        // MeetingWork.status becomes the failure message.
        while (MeetingNotes.list(app).firstOrNull()?.minutes.isNullOrBlank() || MeetingWork.busy != null) {
            assertTrue(MeetingWork.status, System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        val m = MeetingNotes.list(app).single()
        // The title is the file name without its .m4a extension.
        assertEquals("주간회의", m.title)
        assertEquals(listOf("A", "B"), MeetingNotes.speakers(m))
        // 4024 bytes split into four parts gives 1006 bytes each, so the first part covers bytes 0
        // to 1005.
        assertTrue(m.lines.first().text, m.lines.first().text.startsWith("meeting.m4a 0~1005바이트"))
    }

    @Test fun recordingShowsItsNoticeWhoseStopActionEndsIt() {
        val app = RuntimeEnvironment.getApplication()
        var stopped: String? = null
        // onStopped receives the recording id first; capturing it shows the stop path reported the
        // same id the service assigned.
        MeetingRecService.onStopped = { rid, _ -> stopped = rid }
        val svc = Robolectric.buildService(MeetingRecService::class.java).create().startCommand(0, 1).get()
        val rid = MeetingRecService.id!!
        val note = shadowOf(svc).lastForegroundNotification!!
        assertEquals(app.tr(R.string.mt_recording), note.extras.getCharSequence("android.title").toString())
        // send only fires the PendingIntent; the shadow records the resulting service start, which
        // the next line delivers to the running instance by hand.
        note.actions.single { it.title.toString() == app.tr(R.string.mt_stop) }.actionIntent.send()
        svc.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertEquals(rid, stopped)
        assertTrue(!MeetingRecService.running && shadowOf(svc).isStoppedBySelf)
        // Cleared so the callback does not reach later tests.
        MeetingRecService.onStopped = null
    }
}
