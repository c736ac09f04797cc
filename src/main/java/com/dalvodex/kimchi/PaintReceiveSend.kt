/*
 * Runs a typed test message through Shop.handle on a background thread and shows the reply, plus
 * any ledger action, in the out view. The send button stays disabled from the tap until the result
 * is posted back on the UI thread.
 */
package com.dalvodex.kimchi

import android.view.View
import android.widget.EditText
import android.widget.TextView

/** 접수 현황 시험 패널 전송 한 번 누름 — 입력 문자를 Shop.handle 로 처리하고 결과를 그 자리에 보여준다.
 *  보내는 번호는 가상 번호("01000000000"). */
internal class PaintReceiveSend(
    private val input: EditText,
    private val activity: ShopActivity,
    private val out: TextView,
) : (View) -> Unit {
    override fun invoke(v: View) {
        val s = input.text.toString().trim(); if (s.isEmpty()) return
        // Disabling the tapped view blocks a second send while the first one is still running.
        activity.save(); v.isEnabled = false; out.visibility = View.VISIBLE
        out.setTextColor(Ui.c(activity, R.color.sub)); out.text = "읽는 중…"
        Thread {
            // Any exception from Shop.handle becomes null, which shows the retry message instead
            // of ending the thread with an error.
            val d = runCatching { Shop.handle(activity.applicationContext, "01000000000", s, true) }.getOrNull()
            activity.runOnUiThread {
                // If the activity is finishing by the time the result arrives, the views are left
                // as they are.
                if (activity.isFinishing) return@runOnUiThread
                v.isEnabled = true; out.setTextColor(Ui.c(activity, R.color.ink))
                out.text = if (d == null) "읽지 못했어요. 다시 시도해 주세요" else buildString {
                    append(d.reply.ifBlank { "(예약과 상관없는 문자로 보고 답하지 않아요)" })
                    // For example, a "book" result adds a line with its date, its time and "예약".
                    // Other actions show their note only when it is not blank.
                    when (d.act) {
                        "book" -> append("\n→ 장부: ").append(d.date).append(" ").append(d.time).append(" 예약")
                        "change" -> append("\n→ 장부: ").append(d.date).append(" ").append(d.time).append(" 로 변경")
                        "cancel" -> append("\n→ 장부: 취소")
                        else -> if (!d.note.isNullOrBlank()) append("\n→ ").append(d.note)
                    }
                }
            }
        }.start()
    }
}
