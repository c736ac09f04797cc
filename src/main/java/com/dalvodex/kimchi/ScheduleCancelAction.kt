/*
 * Cancels the schedule identified by the goal's "id" field, then redraws the list.
 */
package com.dalvodex.kimchi

import org.json.JSONObject

internal class ScheduleCancelAction(
  private val activity: MainActivity,
  private val goal: JSONObject,
  private val redraw: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    Schedules.cancel(activity, goal.optString("id"))
    redraw()
  }
}
