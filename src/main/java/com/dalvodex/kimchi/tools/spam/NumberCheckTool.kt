/*
 * Judges whether a phone number is spam by checking the contacts first and then scoring public
 * report posts from a Naver search. The agent tool's run and the companion's onIncoming both go
 * through check, which fetches the search page and hands the HTML to SpamCheck.analyze. onIncoming
 * shares the "kimchi_prefs" preferences, which hold an opt-out flag and a per-number last-checked
 * timestamp. It posts a notification from a background thread only for danger or caution verdicts.
 */
package com.dalvodex.kimchi.tools.spam

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.dalvodex.kimchi.Lang
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.SmsChat
import com.dalvodex.kimchi.WebText
import com.dalvodex.kimchi.tr
import com.dalvodex.kimchi.tools.AgentTool
import com.dalvodex.kimchi.tools.ToolEnv
import com.dalvodex.kimchi.tools.ToolKit
import com.dalvodex.kimchi.tools.ToolText
import org.json.JSONObject

/** 수신번호 스팸 조회 도구 — 네이버 검색의 공개 신고 내역으로 판정. */
class NumberCheckTool : AgentTool {
    override val name = "number_check"

    override fun schema(): JSONObject = ToolKit.fn(
        name,
        "📵 모르는 번호 확인: 연락처에 있는지 보고, 없으면 네이버 검색의 공개 신고 내역(스팸·대출 광고·보험·보이스피싱 등)으로 판단해 '대출 광고로 신고 12건'처럼. 검색에 없는 건 지어내지 않고 '정보 없음'. 결과는 show_info 카드로. 사용자 대신 전화·문자로 확인하지 않는다",
        JSONObject().put("number", ToolKit.s("전화번호")),
        listOf("number")
    )

    override fun label(a: JSONObject) = "📵 " + ToolText.t(R.string.t_lb_001) + " · " + SpamCheck.format(a.optString("number"))

    override fun run(env: ToolEnv, a: JSONObject): String {
        val number = a.optString("number")
        // The input needs at least seven digits before any lookup, so "123-45", with five digits,
        // is rejected.
        if (number.count { it.isDigit() } < 7) return "번호가 너무 짧음"
        // 연락처에 있으면 신고 검색하지 않음
        val contact = try { SmsChat.contactName(env.ctx, number) } catch (_: Throwable) { "" }
        if (contact.isNotEmpty()) return SpamCheck.format(number) + " · 연락처에 저장된 번호: $contact"
        return check(number).line() + "\n근거: 네이버 검색 '${SpamCheck.format(number)} 스팸' (공개 신고 글)"
    }

    companion object {
        /** 조회 결과의 화면 표시 문자열 — UI 언어에 따라. */
        fun shown(ctx: Context, r: SpamCheck.Result): String {
            // A Korean UI gets SpamCheck's line unchanged; other languages rebuild it from the
            // number, a translated verdict and the report count.
            if (Lang.isKo(ctx)) return r.line()
            val verdict = tr(
                ctx,
                if (r.verdict.startsWith("위험")) R.string.t_sp_danger else R.string.t_sp_caution
            )
            return r.number + " · " + verdict +
                if (r.reports > 0) " · " + tr(ctx, R.string.t_sp_reports, r.reports) else ""
        }

        /** 공개 신고 글을 긁어 SpamCheck로 판정 (네트워크 I/O — 백그라운드 스레드에서 호출) */
        fun check(number: String): SpamCheck.Result {
            // A failed fetch becomes empty HTML, so analyze still returns a result instead of
            // throwing.
            val html = try { WebText.fetch(SpamCheck.searchUrl(number), true) } catch (_: Throwable) { "" }
            return SpamCheck.analyze(number, html)
        }

        /**
         * 수신 시 자동 스팸 알림 — 연락처에 없는 모르는 번호만, 24시간에 번호당 1회.
         * (위험·주의 등급일 때만 알림)
         */
        fun onIncoming(ctx: Context, from: String) {
            val prefs = ctx.getSharedPreferences("kimchi_prefs", Context.MODE_PRIVATE)
            if (!prefs.getBoolean("spam_check", true)) return
            val digits = from.filter { it.isDigit() }
            // Incoming alerts need eight digits, one more than run requires.
            if (digits.length < 8) return
            if (SmsChat.contactName(ctx, from).isNotEmpty()) return   // 아는 사람 — 검사 생략
            val seenKey = "spam_seen_$digits"
            val now = System.currentTimeMillis()
            // 24 × 60 × 60,000 = 86,400,000 ms. A missing key reads as 0, so a number's first call
            // passes. The timestamp is stored before the lookup, so a failed check still blocks
            // retries for a day.
            if (now - prefs.getLong(seenKey, 0L) < 24 * 60 * 60_000L) return
            prefs.edit().putLong(seenKey, now).apply()
            Thread {   // 네트워크가 있으니 수신 처리 스레드는 막지 않는다
                val r = try { check(from) } catch (_: Throwable) { return@Thread }
                if (!r.verdict.startsWith("위험") && !r.verdict.startsWith("주의")) return@Thread
                val nm = ctx.getSystemService(NotificationManager::class.java)
                nm.createNotificationChannel(
                    NotificationChannel("spam", tr(ctx, R.string.t_ch_spam), NotificationManager.IMPORTANCE_DEFAULT)
                )
                try {
                    // The id is 30000 plus the last six digits, so 01012345678 gives 375678, and
                    // repeat alerts for one number replace each other.
                    nm.notify(
                        30000 + digits.takeLast(6).toInt(),
                        NotificationCompat.Builder(ctx, "spam")
                            .setSmallIcon(android.R.drawable.ic_dialog_alert)
                            .setContentTitle("📵 " + tr(ctx, R.string.t_sp_title))
                            .setContentText(shown(ctx, r))
                            .setAutoCancel(true)
                            .build()
                    )
                } catch (_: Throwable) {}
            }.start()
        }
    }
}
