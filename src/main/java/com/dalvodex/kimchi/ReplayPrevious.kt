/*
 * Moves a shared replay position back one step and shows it through MainActivity.showReplayStep.
 */
package com.dalvodex.kimchi

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray

internal class ReplayPrevious(
  private val index: Ref.IntRef,
  private val steps: JSONArray,
  private val head: TextView,
  private val sub: TextView,
  private val icon: ImageView,
  private val activity: MainActivity,
) : (View) -> Unit {
  override fun invoke(view: View) {
    // The index never goes below 0, so at the first step a tap changes nothing. The IntRef is
    // updated in place, so later taps see the new position.
    if (index.element > 0) {
      index.element--
      MainActivity.showReplayStep(steps, index, head, sub, icon, activity)
    }
  }
}
