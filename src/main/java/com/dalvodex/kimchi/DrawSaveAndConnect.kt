/*
 * A click handler saves the entered fields right away, then loads numbers and agents on a
 * background thread. It fills blank fields on the UI thread and saves again. When no agent exists
 * it creates one. Finally it shows a toast with the summary or the failure and redraws the screen.
 */
package com.dalvodex.kimchi

import android.view.View
import android.widget.EditText
import android.widget.Toast

// 입력값을 저장한 뒤 번호와 에이전트를 불러와 빈 칸을 채운다.
internal class DrawSaveAndConnect(
    private val key: EditText,
    private val acct: EditText,
    private val activity: AiTelActivity,
    private val from: EditText,
    private val agent: EditText,
) : Function1<View, Unit> {
    override fun invoke(it: View) {
        activity.drawSave(key, acct, activity, from, agent)
        Thread {
            val r = runCatching {
                val nums = AiTel.numbers(activity)
                var ags = AiTel.agents(activity)
                // Only blank fields are filled, so values the user typed are kept; the second
                // drawSave stores the filled-in values.
                activity.runOnUiThread {
                    if (from.text.isBlank() && nums.isNotEmpty()) from.setText(nums[0])
                    if (agent.text.isBlank() && ags.isNotEmpty()) agent.setText(ags[0].first)
                    activity.drawSave(key, acct, activity, from, agent)
                }
                Thread.sleep(300)
                // 에이전트가 하나도 없으면 '김치닷' 에이전트를 새로 만든다.
                val agMade = if (ags.isEmpty()) runCatching { AiTel.createAgent(activity, "김치닷") }.getOrDefault("") else ""
                "연결됐어요 · 번호 ${nums.size}개, 에이전트 ${if (agMade.isNotEmpty()) "새로 만듦" else "${ags.size}개"}" +
                    if (nums.isEmpty()) " · 아래에서 070 번호를 받아 주세요" else ""
            }
            // A failure in numbers or agents becomes "연결 실패" plus the exception message, or
            // nothing after it when the message is null; a failed createAgent was already turned
            // into "".
            val msg = r.fold({ it }, { "연결 실패: ${it.message ?: ""}" })
            activity.runOnUiThread {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                // The activity is redrawn only if it is not finishing, since the thread can
                // outlive it.
                if (!activity.isFinishing) activity.draw()
            }
        }.start()
    }
}
