/*
 * Advances a shared replay position by one and shows that step through
 * MainActivity.showReplayStep.
 */
package com.dalvodex.kimchi

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray

internal class ReplayNext(
  private val index: Ref.IntRef,
  private val steps: JSONArray,
  private val head: TextView,
  private val sub: TextView,
  private val icon: ImageView,
  private val activity: MainActivity,
) : (View) -> Unit {
  override fun invoke(view: View) {
    // The index stops at the last step; for example, with 3 steps it stops at 2. With an empty
    // array, taps change nothing.
    if (index.element < steps.length() - 1) {
      index.element++
      MainActivity.showReplayStep(steps, index, head, sub, icon, activity)
    }
  }
}
