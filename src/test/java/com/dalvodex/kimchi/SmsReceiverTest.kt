/*
 * Feeds an SMS into the app the way the system does: a raw PDU goes in an SMS_RECEIVED broadcast,
 * which the manifest's receiver picks up. The outcome is then read from the notification manager
 * or the booking ledger. Since that outcome can arrive on another thread, each test polls with
 * waitFor before asserting. A test WorkManager is set up for every test, and both TestFlags
 * switches are cleared after each one.
 */
package com.dalvodex.kimchi

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A plain SMS as the system broadcasts it: the manifest's receiver hands it to the shop or to the quick reply. */
@RunWith(RobolectricTestRunner::class)
class SmsReceiverTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Gives work queued while handling the message a test WorkManager to land in.
     */
    @Before fun setUp() { WorkManagerTestInitHelper.initializeTestWorkManager(ctx) }

    /**
     * One test turns both flags on, and they are cleared here, so they do not carry into other
     * tests.
     */
    @After fun tearDown() { TestFlags.dry = false; TestFlags.noAi = false }

    /** SMS_RECEIVED with one SMS-DELIVER PDU (11-digit national number, UCS-2 text), as the radio gives it. */
    private fun receive(from: String, text: String) {
        // Each character becomes two big-endian bytes, and the 13 characters of the first test's
        // text make 26 bytes.
        val ud = text.toByteArray(Charsets.UTF_16BE)
        // The address length byte is the digit count of from, 11 for the numbers used here.
        val pdu = byteArrayOf(0, 4, from.length.toByte(), 0x81.toByte()) +
            (from + "F").chunked(2).map { "${it[1]}${it[0]}".toInt(16).toByte() } +
            byteArrayOf(0, 8, 0x52, 0x10, 0x10, 0, 0, 0, 0, ud.size.toByte()) + ud
        // The pdus array and the format extra are what the platform's
        // Telephony.Sms.Intents.getMessagesFromIntent reads.
        ctx.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp"))
        // Delivers the broadcast, which Robolectric only queues on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls every 20 ms for up to 20 seconds and returns silently on timeout, leaving the
     * following assert to fail.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    /**
     * A message from a mobile number outside shop mode must post one quick-reply notice titled
     * with the number.
     */
    @Test fun messageFromAMobileGetsTheQuickReplyNotice() {
        receive("01023456789", "오늘 저녁 같이 먹을래?")
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // Only this SMS's notice counts: the other test's booking thread may still post its own.
        val titles = { nm.allNotifications.map { it.extras.getString("android.title") } }
        waitFor { "💬 01023456789" in titles() }
        // Exactly one 💬 notice, which also rules out a duplicate post for the same message.
        assertEquals(listOf("💬 01023456789"), titles().filter { it!!.startsWith("💬") })
    }

    /**
     * In shop mode, with auto reply not set, a booking text is stored as a req entry rather than
     * confirmed.
     */
    @Test fun bookingTextInShopModeIsAPendingBooking() {
        TestFlags.dry = true; TestFlags.noAi = true
        ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE).edit()
            .putString("shop_profile", JSONObject().put("name", "홍대 헤어").put("on", true).put("menu", "커트 30분 20000원").toString()).commit()
        receive("01077778888", "내일 오후 3시 커트 예약 되나요?")
        // Waits until the booking appears, since it is written off the receiving thread.
        waitFor { Shop.list(Shop.bookings(ctx)).isNotEmpty() }
        val b = Shop.list(Shop.bookings(ctx)).single()
        assertEquals(listOf(Shop.dayPlus(1), "15:00", "커트", "req"), listOf("date", "time", "menu", "status").map { b.optString(it) })
    }
}
