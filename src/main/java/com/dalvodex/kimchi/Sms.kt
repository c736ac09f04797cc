/*
 * Sends SMS through SmsManager and reads the SMS content provider. Results come back as short
 * status strings instead of exceptions. Because allowed() always returns true, canSend and canRead
 * gate every operation on runtime permissions alone. send hands delivery results to
 * SmsResultReceiver. inboxSince returns raw bodies, while recent returns formatted, filtered
 * lines.
 */
package com.dalvodex.kimchi

import android.Manifest
import android.app.PendingIntent
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.provider.Telephony
import android.telephony.SmsManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 문자 보내기 + 읽기.
object Sms {
    /**
     * On Q and later, this returns true if RoleManager reports the assistant role. Otherwise it
     * checks whether the secure "assistant" setting starts with this package name plus "/". Any
     * exception gives false.
     */
    fun isAssistant(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                val rm = ctx.getSystemService(RoleManager::class.java)
                if (rm != null && rm.isRoleHeld(RoleManager.ROLE_ASSISTANT)) return true
            }
        }
        return runCatching {
            Settings.Secure.getString(ctx.contentResolver, "assistant").orEmpty().startsWith(ctx.packageName + "/")
        }.getOrDefault(false)
    }
    // 항상 허용.
    fun allowed(ctx: Context) = true
    fun canSend(ctx: Context) = allowed(ctx) && ctx.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
    fun canRead(ctx: Context) = allowed(ctx) && ctx.checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED

    // 보내기. 결과는 PendingIntent 로 SmsResultReceiver 에 들어옴.
    fun send(ctx: Context, number: String, body: String): String {
        if (TestFlags.dry) return "시험: 보내지 않음"
        if (!canSend(ctx)) return "문자는 문자 앱에서 보내요(문자 권한 없음)"
        // Only digits and '+' are kept, so "010-1234-5678" becomes "01012345678". Anything shorter
        // than 3 characters is rejected.
        val to = number.filter { it.isDigit() || it == '+' }
        if (to.length < 3) return "번호가 이상해요"
        if (body.isBlank()) return "보낼 글이 없어요"
        val sm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ctx.getSystemService(SmsManager::class.java) else SmsManager.getDefault()
        val parts = sm.divideMessage(body)
        // The request code comes from the last five digits of the clock, so codes repeat every
        // 100000 ms. With FLAG_UPDATE_CURRENT, a matching code updates the existing
        // PendingIntent's "to" extra.
        val code = (System.currentTimeMillis() % 100000).toInt()
        val pi = PendingIntent.getBroadcast(ctx, code,
            Intent(ctx, SmsResultReceiver::class.java).putExtra("to", to),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The same PendingIntent is attached to every part, so the receiver can get one broadcast
        // per part.
        if (parts.size > 1) sm.sendMultipartTextMessage(to, null, parts, ArrayList<PendingIntent>().apply { repeat(parts.size) { add(pi) } }, null)
        else sm.sendTextMessage(to, null, body, pi, null)
        return "$to 로 보내는 중"
    }

    // 읽기. since 이후 받은 문자 본문(최대 10개, 최신순).
    fun inboxSince(ctx: Context, since: Long): List<String> {
        if (!canRead(ctx)) return emptyList()
        val out = mutableListOf<String>()
        runCatching {
            // since is compared with the date column in epoch millis. A failed query yields an
            // empty or partial list instead of an error.
            ctx.contentResolver.query(Uri.parse("content://sms/inbox"), arrayOf("body"),
                "date >= ?", arrayOf(since.toString()), "date DESC")?.use {
                // Reading stops at 10 rows, and null bodies become empty strings.
                while (it.moveToNext() && out.size < 10) out.add(it.getString(0).orEmpty())
            }
        }
        return out
    }

    fun recent(ctx: Context, n: Int, query: String): String {
        if (!canRead(ctx)) return "문자 읽기 권한이 없음. 사용자에게 설정 화면에서 허용해 달라고 말할 것"
        val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.KOREA)
        val sb = StringBuilder()
        // This reads both received and sent messages, newest first, and filters in code. n counts
        // only the lines that match. Unlike inboxSince, query errors are not caught here.
        ctx.contentResolver.query(Uri.parse("content://sms"), arrayOf("address", "body", "date", "type"),
            null, null, "date DESC")?.use { c ->
            var shown = 0
            while (c.moveToNext() && shown < n) {
                val who = c.getString(0).orEmpty(); val body = c.getString(1).orEmpty()
                // A case-sensitive substring match against either the body or the address.
                if (query.isNotBlank() && !body.contains(query) && !who.contains(query)) continue
                val dir = if (c.getInt(3) == Telephony.Sms.MESSAGE_TYPE_SENT) "보냄→" else "받음←"   // type 2=발신
                // Each line shows month-day hour:minute, the direction, the address and at most
                // 300 characters of the body.
                sb.appendLine("${fmt.format(Date(c.getLong(2)))} $dir $who: ${body.take(300)}")
                shown++
            }
        }
        return sb.toString().ifEmpty { "(해당 문자 없음)" }
    }
}
