/*
 * Scans the SMS inbox newest first and keeps messages whose body matches the regex, stopping after
 * max matches. Without read permission, as reported by Sms.canRead, it returns an empty list.
 */
package com.dalvodex.kimchi.tools.life

import android.content.Context
import android.net.Uri
import com.dalvodex.kimchi.Sms

/** 최근 문자함(inbox)에서 키워드 패턴이 담긴 문자를 모음. 이 디바이스 안에서만 매칭. */
object SmsScan {
    fun find(ctx: Context, re: Regex, days: Int = 400, max: Int = 300): List<SmsItem> {
        if (!canRead(ctx)) return emptyList()
        // Long arithmetic avoids Int overflow: 400 days × 86,400,000 ms reaches back
        // 34,560,000,000 ms.
        val since = System.currentTimeMillis() - days * 86400000L
        val out = mutableListOf<SmsItem>()
        ctx.contentResolver.query(
            Uri.parse("content://sms/inbox"),
            arrayOf("address", "body", "date"),
            "date > ?", arrayOf(since.toString()), "date DESC"
        )?.use { c ->
            while (c.moveToNext() && out.size < max) {
                // Rows with a null body are skipped.
                val body = c.getString(1) ?: continue
                if (re.containsMatchIn(body))
                    out += SmsItem(c.getLong(2), c.getString(0) ?: "", body)
            }
        }
        return out
    }

    fun canRead(ctx: Context) = Sms.canRead(ctx)
}
