/*
 * Handles the stop broadcast by calling Agent.stopRunning, then removing the work notice and
 * clearing its step.
 */
package com.dalvodex.kimchi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// 알림의 '중지' — 돌고있는 부탁을 즉시 끊어요.
class WorkStopReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        Agent.stopRunning()
        WorkNotice.done(ctx)
    }
}
