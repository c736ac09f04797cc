/*
 * Click handler that deletes the goal by its id through Goals.remove, then calls redraw so the
 * list shows the removal.
 */
package com.dalvodex.kimchi

import android.view.View
import org.json.JSONObject

internal class ScheduleRemoveAction(
  private val activity: MainActivity,
  private val goal: JSONObject,
  private val redraw: () -> Unit,
) : (View) -> Unit {
  override fun invoke(view: View) {
    Goals.remove(activity, goal.optString("id"))
    redraw()
  }
}
