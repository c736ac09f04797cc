package com.dalvodex.kimchi

import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

// 테스트 탭 "전화 검증".
private class TestCallClick(
    private val toInput: EditText,
    private val activity: AiTelActivity,
    private val outLine: TextView,
) : Function1<View, Unit> {
    override fun invoke(v: View) {
        val dest = AiTel.digits(toInput.text.toString())
        // Fewer than 9 digits after stripping is rejected before any call is placed.
        if (dest.length < 9) {
            Toast.makeText(activity, "휴대폰 번호를 넣어 주세요", Toast.LENGTH_SHORT).show(); return
        }
        activity.sp.edit().putString("aitel_test_to", dest).apply()
        // The button stays disabled until the background check finishes, blocking a second call.
        v.isEnabled = false; v.alpha = 0.5f; outLine.text = "거는 중…"
        Thread {
            val res = runCatching {
                val id = AiTel.call(activity, dest, AiTel.TEST_CALL).optString("callId")
                check(id.isNotEmpty()) { "통화 번호를 받지 못했어요" }
                var status = "queued"; var dur = 0; var cause = ""
                // 5초 간격으로 최대 30회 통화 상태를 확인한다.
                for (i in 0 until 30) {
                    // Sleeps before each check, so the first read is at 5 s, and polling gives up
                    // after 150 s.
                    Thread.sleep(5_000)
                    val snap = AiTel.getCall(activity, id)
                    status = snap.optString("status")
                    dur = snap.optInt("duration")
                    // optString yields the text "null" for a JSON null, so it is cleared here.
                    cause = snap.optString("hangupCause").let { if (it == "null") "" else it }
                    activity.runOnUiThread {
                        outLine.text = AiCallRecord.status(status) +
                            if (dur > 0) " · ${dur}초" else ""
                    }
                    // Any status outside the pending set ends polling early.
                    if (status !in setOf("initiated", "queued", "ringing", "in-progress")) break
                }
                // Completed with zero seconds is still reported as a failure.
                if (status == "completed" && dur > 0)
                    "✔ 걸기 성공 · ${dur}초 통화 · ${activity.stamp()}"
                else "✘ ${AiCallRecord.status(status)}" +
                    (if (cause.isNotEmpty()) " ($cause)" else "") + " · ${activity.stamp()}"
            }
            val line = res.fold({ it }, { "✘ 걸지 못했어요: ${(it.message ?: "").take(80)} · ${activity.stamp()}" })
            // 판정 결과를 prefs 에 남긴다.
            activity.sp.edit().putString("aitel_test_out", line).apply()
            activity.runOnUiThread {
                if (activity.isFinishing) return@runOnUiThread
                outLine.text = line
                v.isEnabled = true; v.alpha = 1f
            }
        }.start()
    }
}
