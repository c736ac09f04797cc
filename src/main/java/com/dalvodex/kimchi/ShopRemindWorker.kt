package com.dalvodex.kimchi

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import java.util.Calendar

/**
 * 내일 예약 알림 워커. 10~20시에만 동작.
 * 자동 발송이 켜져 있으면 안내 문자를 보내고, 꺼져 있으면 알림만 띄움.
 */
class ShopRemindWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        if (!Shop.on(ctx)) return Result.success()
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The range is inclusive, so runs until 20:59 still send.
        if (h !in 10..20) return Result.success() // 밤에는 보내지 않음
        val bookings = Shop.bookings(ctx)
        val items = Shop.list(bookings)
        val due = Shop.dueReminders(items, Shop.dayPlus(1))
        if (due.isEmpty()) return Result.success()
        val profile = Shop.profile(ctx)
        if (Shop.auto(ctx)) {
            for (b in due) {
                val text = Shop.remindText(profile, b)
                Sms.send(ctx, b.optString("number"), text)
                Shop.say(ctx, b.optString("number"), "me", text)
                b.put("reminded", true)
            }
        } else {
            // The flag is set even when nothing is sent, so both branches mark due bookings the
            // same way.
            for (b in due) b.put("reminded", true)
            // 자동 발송이 꺼져 있으면 사용자가 직접 보내도록 알림만.
            SmsChat.notify(ctx, "🏪 내일 예약 ${due.size}건", "가게 화면에서 안내 문자를 보낼 수 있어요")
        }
        // One save after the loop writes every flag set in this run.
        Shop.saveBookings(ctx, bookings)
        return Result.success()
    }
}
