/*
 * A click handler shows a pending label, then reads the ten most recent calls on a background
 * thread. It takes the first inbound entry in array order and turns its status into a result line.
 * The line is saved under aitel_test_in and shown on the UI thread.
 */
package com.dalvodex.kimchi

import android.view.View
import android.widget.TextView

// 테스트 탭 "수신 검증" — 최근 기록의 수신 통화가 실제로 AI 가 받은 completed 인지 본다.
private class InboundCheckClick(
    private val inLine: TextView,
    private val activity: AiTelActivity,
) : Function1<View, Unit> {
    override fun invoke(it: View) {
        inLine.text = "확인 중…"
        Thread {
            val res = runCatching {
                val list = AiTel.recentCalls(activity, 10)
                val calls = (0 until list.length()).map { list.getJSONObject(it) }
                val recent = calls.firstOrNull { it.optString("direction") == "inbound" }
                when {
                    recent == null -> "✘ 받은 전화 기록이 없어요 · ${activity.stamp()}"
                    recent.optString("status") == "completed" ->
                        "✔ AI가 받았어요 · ${recent.optInt("duration")}초 통화 · 최근 기록 기준"
                    else -> "… ${AiCallRecord.status(recent.optString("status"))} (조금 뒤 다시 확인)"
                }
            }
            // Error text is cut to 80 characters so the line stays short.
            val msg = res.fold({ it }, { "✘ 확인하지 못했어요: ${(it.message ?: "").take(80)}" })
            activity.sp.edit().putString("aitel_test_in", msg).apply()
            activity.runOnUiThread { if (!activity.isFinishing) inLine.text = msg }
        }.start()
    }
}
