/*
 * Checks that a lunch nudge, once posted as a notification and left untapped, is not offered again
 * later that day. The test puts a WebView on Browser and sets TestFlags.fakeAi to return one
 * message with a single output_text part, asks TasteNudge.choose for a nudge at 11:20, runs it and
 * counts notifications, then asks again. tearDown clears both globals for later tests.
 */
package com.dalvodex.kimchi

import android.app.NotificationManager
import android.content.Context
import android.webkit.WebView
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TasteNudgeTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @After fun tearDown() { TestFlags.fakeAi = null; Browser.web = null }

    @Test fun ignoredNudgeIsNotShownAgainTheSameDay() {
        Browser.web = WebView(ctx)
        TestFlags.fakeAi = { _, _ ->
            JSONArray().put(JSONObject().put("type", "message").put("content", JSONArray()
                .put(JSONObject().put("type", "output_text").put("text", "근처 국밥집 3곳이에요"))))
        }
        // Today at 11:20:00 on the device clock; the test expects this time to yield the "lunch"
        // kind, and thirty minutes later is still the same day.
        val lunch = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 11); set(Calendar.MINUTE, 20); set(Calendar.SECOND, 0) }.timeInMillis
        val n = TasteNudge.choose(ctx, lunch)!!
        assertEquals("lunch", n.kind)
        TasteNudge.run(ctx, n)
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        assertEquals(1, nm.allNotifications.size)
        // The user never tapped it: later in the same lunch hour nothing is offered again.
        assertNull(TasteNudge.choose(ctx, lunch + 30 * 60_000))
    }
}
