/*
 * Checks scheduled SMS end to end under Robolectric with WorkManager's test support and a
 * synchronous executor. Two sms_later cards go through Actions.run, each creating an entry in
 * SmsLater and unique work named smsl- plus the entry id. The second entry is cancelled, which
 * must leave its work CANCELLED. The test driver then releases the first entry's delay, and the
 * shadow SmsManager must show exactly that message sent, after which SmsLater holds no entries.
 */
package com.dalvodex.kimchi

import android.Manifest
import android.app.Application
import android.content.Context
import android.telephony.SmsManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** A later-SMS is sent at its time; a cancelled one is never sent. */
@RunWith(RobolectricTestRunner::class)
class SmsLaterTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test fun laterSmsIsSentAtItsTimeAndACancelledOneIsNot() {
        // The synchronous executor runs enqueue, cancel and the released work on the calling
        // thread, so their effects are visible on the next line.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.SEND_SMS)
        // 40 minutes ahead, so the work waits on an initial delay and does not run until the test
        // driver releases it.
        val at = LocalDateTime.now().plusMinutes(40).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        // The user confirms two sms_later cards; the second is cancelled from the list.
        fun card(number: String, body: String) = JSONObject().put("type", "sms_later")
            .put("number", number).put("to", "엄마").put("body", body).put("at", at)
        Actions.run(ctx, card("010-1111-2222", "곧 도착해요"), Store(ctx))
        Actions.run(ctx, card("010-3333-4444", "취소할 문자"), Store(ctx))
        // Destructuring needs at least two entries and takes them in SmsLater.all's order, here
        // the kept card first.
        val (keep, drop) = SmsLater.all(ctx).map { it.getString("id") }
        SmsLater.cancel(ctx, drop)

        val wm = WorkManager.getInstance(ctx)
        // Robolectric has no SMS service to ask for the default subscription: give the manager one.
        ReflectionHelpers.setField(ctx.getSystemService(SmsManager::class.java), "mSubId", 1)
        val sms = shadowOf(ctx.getSystemService(SmsManager::class.java))
        // Nothing may be sent yet: the delay has not been met, and the other card is cancelled.
        assertNull(sms.lastSentTextMessageParams)
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosForUniqueWork("smsl-$drop").get().single().state)

        // Marks only the kept work's delay as met, so the synchronous executor runs it right here.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!
            .setInitialDelayMet(wm.getWorkInfosForUniqueWork("smsl-$keep").get().single().id)
        // The dashes of 010-1111-2222 are gone in the address actually sent.
        assertEquals("01011112222", sms.lastSentTextMessageParams.destinationAddress)
        assertEquals("곧 도착해요", sms.lastSentTextMessageParams.text)
        // Once sent, the entry is removed, and the cancelled one is gone too.
        assertTrue(SmsLater.all(ctx).isEmpty())
    }
}
