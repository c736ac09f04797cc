package com.dalvodex.kimchi

import android.view.View
import android.widget.Toast

// 계정 카드: 내 070 으로 온 전화를 AI 에이전트가 받도록 연결한다.
private class AccountCardAgentRoute(private val activity: AiTelActivity) : Function1<View, Unit> {
    override fun invoke(it: View) {
        // The call runs off the main thread; the result is shown back on the UI thread.
        Thread {
            val r = runCatching { AiTel.routeToAgent(activity) }
            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    if (r.isSuccess) "이제 내 070 으로 온 전화를 AI가 받아요"
                    else "실패: ${(r.exceptionOrNull()?.message ?: "").take(80)}",
                    Toast.LENGTH_LONG,
                ).show()
                // The result may arrive after the screen has closed.
                if (!activity.isFinishing) activity.draw()
            }
        }.start()
    }
}
