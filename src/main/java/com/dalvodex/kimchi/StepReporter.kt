/*
 * Records each step as a checkpoint, sends it via PcLink, then paints it on the UI thread unless
 * the activity is destroyed.
 */
package com.dalvodex.kimchi

import com.dalvodex.kimchi.pc.PcLink

class StepReporter(
    private val activity: MainActivity,
    private val item: WaitingAsk,
    private val request: Msg,
) : (String) -> Unit {
  override fun invoke(step: String) {
    activity.waiting.checkpoint(item.id, step)
    PcLink.step(activity, request.ts, step)
    activity.runOnUiThread { if (!activity.isDestroyed) activity.paintStatus(step) }
  }
}
