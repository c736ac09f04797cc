package com.dalvodex.kimchi.pc

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CallLog
import android.provider.Telephony
import androidx.core.app.NotificationCompat
import com.dalvodex.kimchi.AiTel
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Sms
import com.dalvodex.kimchi.tr
import org.json.JSONArray
import org.json.JSONObject

/**
 * 연결된 PC 가 이 폰의 문자·전화를 쓰는 허용(PC마다 따로, 기본 꺼짐)과,
 * 허용된 PC 가 시키는 문자·전화, PC 화면에 보여 줄 최근 문자·통화.
 */
object PcComms {
    private const val CH = "pc_comms"

    private fun sp(ctx: Context) = ctx.getSharedPreferences("pc_comms", Context.MODE_PRIVATE)

    fun allowed(ctx: Context, pcId: String): Boolean = sp(ctx).getBoolean(pcId, false)
    fun setAllowed(ctx: Context, pcId: String, on: Boolean) = sp(ctx).edit().putBoolean(pcId, on).apply()
    fun forget(ctx: Context, pcId: String) = sp(ctx).edit().remove(pcId).apply()

    private fun granted(ctx: Context, p: String) = ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    /** 전화 걸기·통화 목록에 필요한데 아직 받지 못한 권한. */
    fun missingCallPerms(ctx: Context): Array<String> =
        arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG).filterNot { granted(ctx, it) }.toTypedArray()

    /** PC 가 허용을 청하면 알림으로 알리고, 누르면 PC 연결 화면에서 켜게 한다. */
    fun requestAllow(ctx: Context, pcId: String, pcName: String) {
        if (allowed(ctx, pcId)) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CH, tr(ctx, R.string.pcc_switch), NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(ctx, 7400, Intent(ctx, PcLinkActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        nm.notify(7400, NotificationCompat.Builder(ctx, CH)
            .setSmallIcon(android.R.drawable.stat_notify_more)
            .setContentTitle(tr(ctx, R.string.pcc_switch))
            .setContentText(tr(ctx, R.string.pcc_ask, pcName))
            .setContentIntent(open).setAutoCancel(true).build())
    }

    /** 허용된 PC 의 문자·전화 요청을 실행하고 결과를 글로 돌려준다. 허용 전이면 아무것도 하지 않는다. */
    fun act(ctx: Context, pcId: String, pcName: String, op: String, to: String, who: String, text: String): Any? {
        if (!allowed(ctx, pcId)) return "not_allowed"
        val number = to.filter { it.isDigit() || it == '+' }
        if (number.isEmpty()) return "no_number"
        return when (op) {
            "sms" -> Sms.send(ctx, number, text)
            "aicall" -> AiTel.call(ctx, number, text.ifBlank { who })
            "call", "dial" -> {
                // A direct call needs CALL_PHONE; without it the dialer opens with the number.
                val direct = op == "call" && granted(ctx, Manifest.permission.CALL_PHONE)
                ctx.startActivity(Intent(if (direct) Intent.ACTION_CALL else Intent.ACTION_DIAL, Uri.parse("tel:$number"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                if (direct) "calling" else "dialing"
            }
            else -> null
        }
    }

    /** PC 화면의 통신 자료: 최근 문자 대화방, 고른 대화방의 문자, 최근 통화. 허용 전이면 {allowed:false}. */
    fun data(ctx: Context, pcId: String, thread: String): JSONObject {
        if (!allowed(ctx, pcId)) return JSONObject().put("allowed", false)
        val threads = JSONObject()
        val messages = JSONArray()
        if (granted(ctx, Manifest.permission.READ_SMS)) runCatching {
            ctx.contentResolver.query(Telephony.Sms.CONTENT_URI,
                arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE),
                null, null, Telephony.Sms.DATE + " DESC")?.use { c ->
                var n = 0
                while (c.moveToNext() && n++ < 300) {
                    val addr = c.getString(0).orEmpty()
                    val m = JSONObject().put("who", addr).put("text", c.getString(1).orEmpty())
                        .put("at", c.getLong(2)).put("mine", c.getInt(3) == Telephony.Sms.MESSAGE_TYPE_SENT)
                    if (!threads.has(addr) && threads.length() < 30) threads.put(addr, m)
                    if (thread.isNotEmpty() && addr == thread && messages.length() < 50) messages.put(m)
                }
            }
        }
        val calls = JSONArray()
        if (granted(ctx, Manifest.permission.READ_CALL_LOG)) runCatching {
            ctx.contentResolver.query(CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION),
                null, null, CallLog.Calls.DATE + " DESC")?.use { c ->
                while (c.moveToNext() && calls.length() < 20) calls.put(JSONObject().put("number", c.getString(0).orEmpty())
                    .put("name", c.getString(1).orEmpty()).put("type", c.getInt(2)).put("at", c.getLong(3)).put("sec", c.getLong(4)))
            }
        }
        val list = JSONArray()
        threads.keys().forEach { list.put(threads.getJSONObject(it)) }
        return JSONObject().put("allowed", true).put("threads", list).put("thread", thread)
            .put("messages", messages).put("calls", calls)
    }
}
