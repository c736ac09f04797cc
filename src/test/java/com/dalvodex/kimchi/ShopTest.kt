/*
 * Exercises the shop's booking mode under Robolectric: each test drives Shop's functions,
 * ShopActivity, ShopWorker, ShopRemindWorker or Agent, then reads results back. Booking results
 * come from the ledger through Shop.list(Shop.bookings(ctx)), and sent messages from the
 * per-number conversation through Shop.talkOf. The shop profile is seeded by writing JSON straight
 * into the kimchi_prefs settings, so each profile call must come before the activity is built or
 * the worker is run. UI tests tap views found by their visible text or hint, then idle the paused
 * main looper so that posted dialogs, toasts and results arrive before the asserts. TestFlags.dry
 * is on for every test and off afterwards. One test points llm_base_url at a local Python stub
 * server.
 */
package com.dalvodex.kimchi

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar
import java.util.TimeZone

/** Booking mode: the ledger screen, the SMS worker, the slot rules, the chat switch and the day-before reminders. */
@RunWith(RobolectricTestRunner::class)
class ShopTest {
    /**
     * The Robolectric application shared by the test, the activity and the workers, so settings
     * written here are the ones they read.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Turned on before every test and cleared in tearDown, so a later test class does not start
     * with it set.
     */
    @Before fun setUp() { TestFlags.dry = true }

    @After fun tearDown() { TestFlags.dry = false }

    // Written straight to the settings: Shop.saveProfile would also queue the hourly reminder worker,
    // which would then run beside the test and rewrite the ledger under it.
    private fun profile(o: JSONObject) = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit()
        .putString("shop_profile", o.toString()).commit()

    /**
     * Robolectric's main looper is paused: clicks only post their work, and this runs everything
     * queued so that dialogs, toasts and UI updates exist before the next lookup or assert.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first search from v that returns the first TextView, EditText or Button whose text (or
     * hint, when hint is true) equals text exactly; it throws IllegalStateException naming the
     * text when nothing matches.
     */
    private fun find(v: View, text: String, hint: Boolean = false): TextView {
        fun walk(x: View): TextView? = when {
            // A view with no hint yields null here, which never equals text, so it is skipped
            // rather than failing.
            x is TextView && (if (hint) x.hint?.toString() else x.text.toString()) == text -> x
            // Children are tried in index order, and the search stops at the first subtree that
            // has a match, so an earlier sibling wins over a later one with the same text.
            x is ViewGroup -> (0 until x.childCount).firstNotNullOfOrNull { walk(x.getChildAt(it)) }
            else -> null
        }
        return walk(v) ?: error("no view '$text'")
    }

    /**
     * The same booking is entered twice through the add sheet: the first pass must land in the
     * ledger, and the second must be refused with a toast, leaving one entry.
     */
    @Test fun handEnteredBookingLandsInLedgerOnceAtATime() {
        // Two chairs: the slot still has room, so only the ledger's duplicate rule can refuse the second entry.
        profile(JSONObject().put("name", "홍대 헤어").put("on", true).put("cap", 2))
        val a = Robolectric.buildActivity(ShopActivity::class.java).setup().get()
        // Each pass opens a fresh sheet, and getLatestDialog returns the one just opened, so the
        // fields are looked up again every time.
        repeat(2) {
            find(a.window.decorView, "＋ 예약 직접 추가").performClick(); idle()
            val sheet = ShadowDialog.getLatestDialog().window!!.decorView
            (find(sheet, "예: 김민지", hint = true) as EditText).setText("김민지")
            // Picking 내일 is why the expected date below is Shop.dayPlus(1).
            find(sheet, "내일").performClick()
            (find(sheet, "예: 14:00", hint = true) as EditText).setText("14:00")
            find(sheet, "장부에 적기").performClick(); idle()
        }
        // Only the second pass shows this toast, since the first was accepted.
        assertEquals("이미 그 시간에 예약이 있어요", ShadowToast.getTextOfLatestToast())
        // single() fails when the ledger holds zero entries or more than one, which covers both a
        // lost first entry and an accepted duplicate.
        val b = Shop.list(Shop.bookings(ctx)).single()
        // A hand-entered booking carries the note 직접 and goes straight to status ok.
        assertEquals(listOf(Shop.dayPlus(1), "14:00", "김민지", "직접", "ok"),
            listOf("date", "time", "name", "note", "status").map { b.optString(it) })
    }

    /**
     * Turning on auto reply must go through a confirmation dialog: the tap alone leaves Shop.auto
     * false, and only the positive button sets it.
     */
    @Test fun autoReplyAsksBeforeItTurnsOn() {
        profile(JSONObject().put("name", "홍대 헤어"))
        val a = Robolectric.buildActivity(ShopActivity::class.java).setup().get()
        find(a.window.decorView, "받기 설정").performClick(); idle()
        // The pill at the end of the 자동 응대 row.
        val row = find(a.window.decorView, "자동 응대").parent.parent as ViewGroup
        row.getChildAt(row.childCount - 1).performClick(); idle()
        // Checked while the dialog is still open, so the setting must not be written before the
        // user confirms.
        assertFalse(Shop.auto(ctx))
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(Shop.auto(ctx))
    }

    /**
     * The preview must show what the ledger would do with a message, without writing anything to
     * it.
     */
    @Test fun replyPreviewShowsWhatTheLedgerWouldDo() {
        profile(JSONObject().put("name", "홍대 헤어").put("on", true).put("menu", "커트 60분 20000원"))
        val a = Robolectric.buildActivity(ShopActivity::class.java).setup().get()
        find(a.window.decorView, "받기 설정").performClick(); idle()
        (find(a.window.decorView, "예: 내일 오후 2시 커트 예약 되나요?", hint = true) as EditText).setText("내일 오후 2시 커트 예약 되나요?")
        find(a.window.decorView, "답장 미리 보기").performClick()
        // Read off the main thread; the panel says so until the answer comes.
        val out = find(a.window.decorView, "읽는 중…")
        val end = System.currentTimeMillis() + 20_000
        // Polls for up to 20 seconds. Each idle lets a result posted back to the main thread land,
        // and the sleep gives the background read time to finish.
        while (out.text.toString() == "읽는 중…" && System.currentTimeMillis() < end) { idle(); Thread.sleep(50) }
        // 오후 2시 on 내일 must come out as 14:00 on Shop.dayPlus(1).
        assertTrue(out.text.toString(), out.text.endsWith("→ 장부: ${Shop.dayPlus(1)} 14:00 예약"))
        // The preview leaves the ledger empty.
        assertEquals(0, Shop.bookings(ctx).length())
    }

    /**
     * A booking SMS passes through ShopWorker against a local stub in place of the configured
     * model endpoint, and must end booked in the ledger and answered in the conversation.
     */
    @Test fun bookingSmsRunThroughWorkerIsBookedAndAnswered() {
        // Looked up relative to both the module directory and the project root, so the test runs
        // from either working directory; first() throws if neither file exists.
        val script = listOf(File("stubs/llm_stub.py"), File("../stubs/llm_stub.py")).first { it.exists() }
        // The stub's stderr goes to the test output, so its failures show up there.
        val stub = ProcessBuilder("python3", script.path).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        try {
            // readLine blocks until the stub prints its first line, which has the form LISTENING
            // followed by the port, so the URL below is only set once the server is up.
            val port = stub.inputStream.bufferedReader().readLine().removePrefix("LISTENING ").trim()
            ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit()
                .putString("llm_base_url", "http://127.0.0.1:$port").commit()
            // A key is stored so the worker has one to send with the request.
            Prefs.setGptKey(ctx, "sk-local")
            profile(JSONObject().put("name", "홍대 헤어").put("on", true).put("auto", true)
                .put("menu", "커트 30분 20000원\n펌 120분 80000원"))
            val n = "01012345678"
            val body = "내일 오후 3시 커트 예약 되나요?"
            Shop.say(ctx, n, "them", body)   // as Shop.onIncoming logs it before queuing the worker
            val w = TestListenableWorkerBuilder<ShopWorker>(ctx)
                .setInputData(workDataOf("number" to n, "body" to body, "key" to "k1")).build()
            // get() blocks until the worker has finished, so the ledger and conversation are final
            // before they are read.
            assertEquals(ListenableWorker.Result.success(), w.startWork().get())
            val b = Shop.list(Shop.bookings(ctx)).single()
            // 오후 3시 on 내일 becomes 15:00 on Shop.dayPlus(1), and 커트 is matched from the two-item
            // menu.
            assertEquals(listOf(Shop.dayPlus(1), "15:00", "커트", "ok"),
                listOf("date", "time", "menu", "status").map { b.optString(it) })
            // The last conversation entry is the worker's reply, logged as me after the customer's
            // message added above.
            val last = Shop.talkOf(ctx, n).let { it.getJSONObject(it.length() - 1) }
            assertEquals("me", last.optString("who"))
            // The reply must restate the booked time and menu.
            assertTrue(last.optString("text"), last.optString("text").contains("오후 3시 커트 예약되었습니다"))
        } finally { stub.destroy() }
    }

    /**
     * For 오후 4시 30분에 2명, the time must be 16:30 and the party size 2, not the 30 from the minutes.
     */
    @Test fun partySizeIsNotTakenFromTheMinutesOfTheTime() {
        // Reset in the finally below, so a failing assert does not leave it set for later tests.
        TestFlags.noAi = true
        try {
            profile(JSONObject().put("name", "홍대 헤어").put("on", true).put("auto", true).put("menu", "커트 30분 20000원"))
            Shop.handle(ctx, "01012345678", "내일 오후 4시 30분에 2명 커트 예약할게요", dry = false)
            val b = Shop.list(Shop.bookings(ctx)).single()
            assertEquals(listOf("16:30", "2"), listOf(b.optString("time"), b.optString("people")))
        } finally { TestFlags.noAi = false }
    }

    /**
     * With cap 1 and a 60-minute 커트 at 14:00, a 14:30 request overlaps and is refused, while 15:00
     * is free and gets no reason (null).
     */
    @Test fun fullSlotIsRefusedByWhy() {
        val p = JSONObject().put("cap", 1).put("menu", "커트 60분 20000원")
        val day = Shop.dayPlus(1)
        val all = listOf(JSONObject().put("id", "b1").put("date", day).put("time", "14:00")
            .put("menu", "커트").put("status", "ok"))
        assertEquals("예약이 찼음", Shop.why(p, all, day, "14:30", "커트", 1, Shop.today(), 0))
        assertNull(Shop.why(p, all, day, "15:00", "커트", 1, Shop.today(), 0))
        // decide on the overlapping 14:30 request must take no action, carry the same reason as
        // why, and offer the next free time in its reply.
        val d = Shop.decide(p, all, "01099998888", Shop.Ask("book", day, "14:30", 1, "커트", "", "", ""), Shop.today(), 0)
        assertEquals("none" to "예약이 찼음", d.act to d.why)
        // 오후 3시 is the 15:00 slot that why accepted above.
        assertTrue(d.reply, d.reply.contains("오후 3시"))
    }

    /**
     * A chat request alone must switch booking mode on and answer in a fixed phrasing.
     */
    @Test fun chatTurnsBookingModeOnWithoutTheAi() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)   // saveProfile queues the reminder work
        // The progress callback is left empty because only the final result is checked.
        val r = Agent(ctx, Store(ctx)).run(listOf(Msg("user", "예약 모드 해 줘")), {})
        assertTrue(r.say, r.say.startsWith("예약 모드를 켰어요"))
        assertTrue(Shop.on(ctx))
    }

    /**
     * The board lists 오늘 even with no bookings, saying so, before 내일's section with its one
     * booking.
     */
    @Test fun chatBoardSaysWhenADayHasNoBookings() {
        profile(JSONObject().put("name", "홍대 헤어").put("on", true))
        Shop.add(ctx, "01011112222", "김", Shop.dayPlus(1), "14:00", 1, "커트", "", "ok")
        val r = Agent(ctx, Store(ctx)).run(listOf(Msg("user", "예약 현황 보여줘")), {})
        // The exact text checks the section order, the empty-day line and the blank line between
        // days.
        assertTrue(r.say, r.say.contains("오늘\n· 예약 없음\n\n내일\n· "))
    }

    /**
     * In the transcript, true marks the shop's AI and false the caller; lines are joined by
     * newlines, and endsWith leaves room for anything printed before them.
     */
    @Test fun callTranscriptNamesTheShopAiAndTheCaller() {
        // As AiTel reads a transcript: speaker_0, the shop's AI, is true.
        val t = Shop.callText("", listOf(true to "안녕하세요, 홍대 헤어입니다.", false to "내일 3시 커트 되나요?"))
        assertTrue(t, t.endsWith("가게 AI: 안녕하세요, 홍대 헤어입니다.\n손님: 내일 3시 커트 되나요?"))
    }

    /**
     * The reminder worker must do nothing at 03 local time; at 12 it must remind only the booking
     * for tomorrow, not the one two days out.
     */
    @Test fun reminderWorkerPicksTomorrowOnlyInsideItsHours() {
        // The default zone is restored in finally, because runAt changes it for the whole JVM.
        val tz = TimeZone.getDefault()
        try {
            profile(JSONObject().put("name", "홍대 헤어").put("on", true).put("auto", true))
            Shop.add(ctx, "01011112222", "김", Shop.dayPlus(1), "14:00", 1, "커트", "", "ok")
            Shop.add(ctx, "01033334444", "이", Shop.dayPlus(2), "14:00", 1, "커트", "", "ok")
            fun runAt(hour: Int) {
                val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
                // Finds the whole-hour offset that makes local time read hour, kept between -11
                // and +12. For example, at UTC 20 and hour 12: (12-20) % 24 is -8, then +24 and %
                // 24 give 16, which is over 12, so -8 and GMT-08:00 give local 12.
                val off = (((hour - utc) % 24 + 24) % 24).let { if (it > 12) it - 24 else it }
                // Builds an id such as GMT+07:00 or GMT-08:00, zero-padding the hours to two
                // digits.
                TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (if (off < 0) "-" else "+") + "%02d:00".format(Math.abs(off))))
                val w = TestListenableWorkerBuilder<ShopRemindWorker>(ctx).build()
                assertEquals(ListenableWorker.Result.success(), w.startWork().get())
            }
            // One flag per ledger entry, in Shop.list's order, which the asserts take as
            // tomorrow's booking first, then the day after's.
            fun reminded() = Shop.list(Shop.bookings(ctx)).map { it.optBoolean("reminded") }
            runAt(3)
            // At 03 local time the worker is outside its hours and marks nothing.
            assertEquals(listOf(false, false), reminded())
            runAt(12)
            assertEquals(listOf(true, false), reminded())
            // The reminder is logged as the first conversation entry for tomorrow's customer,
            // since nothing else was said to that number.
            val said = Shop.talkOf(ctx, "01011112222").getJSONObject(0)
            assertEquals("me", said.optString("who"))
            assertTrue(said.optString("text").contains("내일 오후 2시"))
            // The booking two days out is neither reminded nor messaged.
            assertFalse(Shop.talkOf(ctx, "01033334444").length() > 0)
        } finally { TimeZone.setDefault(tz) }
    }
}
