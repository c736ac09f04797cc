/*
 * Asks the user a yes/cancel question on the UI thread and blocks the calling thread until it is
 * answered.
 */
package com.dalvodex.kimchi

import android.app.AlertDialog
import java.util.concurrent.CountDownLatch

class ExaoneLoginPrompt(private val activity: MainActivity) : () -> Boolean {
  override fun invoke(): Boolean {
    val latch = CountDownLatch(1)
    var yes = false
    activity.runOnUiThread {
      AlertDialog.Builder(activity)
        .setMessage(activity.getString(R.string.ex_replace_q))
        .setPositiveButton(activity.getString(R.string.ex_replace_yes)) { _, _ -> yes = true; latch.countDown() }
        .setNegativeButton(activity.getString(R.string.b_cancel)) { _, _ -> latch.countDown() }
        // 화면 밖을 탭해 닫으면 '취소'로 — 그대로 두면 await()가 영영 풀리지 않는다.
        .setOnCancelListener { latch.countDown() }
        .show()
    }
    // This must run off the UI thread, because waiting here would block the button callbacks that
    // count down.
    latch.await()
    return yes
  }
}
