/*
 * Feeds MessengerListener notifications built as if posted by an SMS app and checks where each
 * lands. A sender with an open SmsChat gets the text appended to that chat's log and unique work
 * queued under its digits-only number. An unknown sender asking to book lands in the Shop inbox
 * once the shop profile is on. Messengers.reply is checked on TestReplyReceiver once the main
 * looper is idled.
 */
package com.dalvodex.kimchi

import android.app.Notification
import android.content.Context
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Notifications the listener hands to Messengers: SMS-app ones go to SmsChat or Shop; replies go out. */
@RunWith(RobolectricTestRunner::class)
class MessengersTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * TestFlags hold shared state, so both flags are cleared after each test to keep one test's
     * settings out of the next.
     */
    @After fun reset() { TestFlags.dry = false; TestFlags.noAi = false }

    /**
     * The title plays the sender and the text the body; the title's hashCode becomes the
     * notification id, and 10001 is the uid.
     */
    private fun sms(title: String, text: String) = StatusBarNotification("com.samsung.android.messaging",
        "com.samsung.android.messaging", title.hashCode(), null, 10001, 0,
        Notification.Builder(ctx, "sms").setContentTitle(title).setContentText(text).build(),
        Process.myUserHandle(), null, System.currentTimeMillis())

    @Test fun smsNotificationReachesTheChatOrTheShop() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        TestFlags.dry = true; TestFlags.noAi = true
        SmsChat.start(ctx, JSONObject().put("number", "010-5555-6666").put("to", "김사장")
            .put("body", "내일 2시 괜찮으세요?").put("goal", "미팅 시간 잡기"), false)
        Shop.saveProfile(ctx, Shop.profile(ctx).put("on", true))
        val listener = Robolectric.buildService(MessengerListener::class.java).create().get()

        listener.onNotificationPosted(sms("010-5555-6666", "네 2시 좋아요"))
        // The chat was started with a dashed number but is found by digits only, so the listener
        // has to match the sender after dropping the dashes.
        val log = SmsChat.find(ctx, "01055556666")!!.getJSONArray("log")
        assertEquals("네 2시 좋아요", log.getJSONObject(log.length() - 1).getString("them"))
        assertTrue(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("sms-chat-01055556666").get().isNotEmpty())

        // A number with no chat goes to the shop's inbox when it asks to book.
        listener.onNotificationPosted(sms("010-7777-8888", "내일 3시 2명 예약 가능한가요?"))
        val talk = Shop.talkOf(ctx, "01077778888")
        assertEquals("내일 3시 2명 예약 가능한가요?", talk.getJSONObject(talk.length() - 1).getString("text"))
    }

    @Test fun replyGoesOutThroughTheNotificationAction() {
        Messengers.seedReply(ctx, "카톡", "가족방")
        // Both the app name and the # before the room differ from what was seeded, and the reply
        // still has to reach the seeded room.
        assertTrue(Messengers.reply(ctx, "카카오톡", "#가족방", "곧 갈게").endsWith("에 답장했어요"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("가족방" to "곧 갈게", TestReplyReceiver.last)
    }
}
