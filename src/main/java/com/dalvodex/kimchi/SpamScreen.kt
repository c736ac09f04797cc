package com.dalvodex.kimchi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telecom.Call
import android.telecom.CallScreeningService
import androidx.core.app.NotificationCompat
import com.dalvodex.kimchi.tools.spam.NumberCheckTool

/**
 * 통화 스크리닝 역할: 들어오는 모든 통화를 시스템 차단 없이 그대로 연결합니다.
 * 끊는 대신 번호를 백그라운드로 검사해, 위험 신호가 강할 때(위험·주의)만
 * 알림으로 띄웁니다. 검사는 통화를 막지 않습니다.
 */
class SpamScreen : CallScreeningService() {

    override fun onScreenCall(d: Call.Details) {
        // 차단하지 않습니다 — 통화는 영향 없이 연결됩니다.
        respondToCall(d, CallResponse.Builder().build())
        // On Q and later, only incoming calls go on to the check after the empty response. Below Q
        // the direction is not read, so every screened call is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            d.callDirection != Call.Details.DIRECTION_INCOMING) return
        // A call with no handle gives an empty number, which check drops for having fewer than 8
        // digits.
        val num = d.handle?.schemeSpecificPart ?: ""
        // The thread can still be running after onScreenCall returns, so it holds the application
        // context rather than the service.
        val ctx = applicationContext
        // 조회는 별도 스레드에서 하고, 실패는 무시합니다
        Thread { runCatching { check(ctx, num) } }.start()
    }

    companion object {

        /** 통화 스크리닝 역할을 현재 들고 있는지 — 없으면 화면 통화가 동작하지 않습니다. */
        fun roleHeld(ctx: Context): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
            val rm = ctx.getSystemService(RoleManager::class.java) ?: return false
            return rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
        }

        /** 통화 스크리닝 역할을 요청하는 시스템 화면의 인텐트. Android 10 미만엔 null. */
        fun roleIntent(ctx: Context): Intent? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
            val rm = ctx.getSystemService(RoleManager::class.java) ?: return null
            return rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
        }

        /**
         * 알림을 띄울 가치가 있는가:
         *  · 번호가 8자리 이상일 때만
         *  · 저장된 연락처는 제외
         *  · 위험·주의일 때만 — 단순 '조회 실패'로는 알리지 않음
         */
        fun worth(digits: Int, inContacts: Boolean, verdict: String): Boolean =
            digits >= 8 && !inContacts &&
                (verdict.startsWith("위험") || verdict.startsWith("주의"))

        fun check(ctx: Context, number: String) {
            val digits = number.filter { it.isDigit() }
            // A failed contact lookup counts as unknown, so the number is still checked.
            val known = runCatching { SmsChat.contactName(ctx, number).isNotEmpty() }
                .getOrDefault(false)
            // 짧은 번호와 연락처에 있는 번호는 조회하지 않음
            if (digits.length < 8 || known) return
            val check = NumberCheckTool.check(number)
            // The length and contact tests have already passed here, so only the verdict decides.
            if (!worth(digits.length, known, check.verdict)) return

            val nm = ctx.getSystemService(NotificationManager::class.java)
            // Creating a channel that already exists leaves its importance as the user set it, so
            // this runs on every alert.
            nm.createNotificationChannel(NotificationChannel(
                "spam_call", "스팸 의심 전화",
                NotificationManager.IMPORTANCE_HIGH))   // 헤드업으로 즉시 보임
            runCatching {
                // The id is the last six digits plus 40000. For example, ...12345678 gives 345678
                // + 40000 = 385678. A repeat call from the same number replaces its earlier alert.
                nm.notify(digits.takeLast(6).toInt() + 40000, NotificationCompat.Builder(ctx, "spam_call")
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle("📵 " + ctx.tr(R.string.t_sp_title))
                    .setContentText(NumberCheckTool.shown(ctx, check))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setTimeoutAfter(120_000)   // 안 보는 사이 조용히 사라짐
                    .setAutoCancel(true)
                    .build())
            }
        }
    }
}
