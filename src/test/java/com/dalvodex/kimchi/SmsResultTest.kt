/*
 * Checks the result broadcast that Sms.send attaches to each sent part. The test fires the
 * captured sentIntent once with RESULT_OK, which must show no toast, then once with a generic
 * failure, which must show one toast naming the number. Only one toast is counted across both
 * results.
 */
package com.dalvodex.kimchi

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import android.telephony.SmsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Sms.send's per-part result broadcast: a failed part is told to the user, a sent one is not. */
@RunWith(RobolectricTestRunner::class)
class SmsResultTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test fun failedPartReachesTheNotice() {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.SEND_SMS)
        // Robolectric has no SMS service for the default subscription, so the manager is given
        // one, as in SmsLaterTest.
        ReflectionHelpers.setField(ctx.getSystemService(SmsManager::class.java), "mSubId", 1)
        Sms.send(ctx, "010-2222-3333", "내일 봬요")
        // The PendingIntent Sms.send attached for the sent result, fired by hand below in place of
        // the radio.
        val sent = shadowOf(ctx.getSystemService(SmsManager::class.java)).lastSentTextMessageParams.sentIntent

        sent.send(ctx, android.app.Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getTextOfLatestToast())

        // A generic failure must produce the notice, with the dashes of 010-2222-3333 removed from
        // the number shown.
        sent.send(ctx, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null)
        shadowOf(Looper.getMainLooper()).idle()
        val notice = ShadowToast.getTextOfLatestToast()
        assertTrue(notice, notice.startsWith("01022223333 로 문자를 보내지 못했어요"))
        // Counts every toast in the test, so the RESULT_OK send above must have shown none.
        assertEquals(1, ShadowToast.shownToastCount())
    }
}
