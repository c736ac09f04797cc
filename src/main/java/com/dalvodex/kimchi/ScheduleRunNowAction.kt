/*
 * Click handler that asks Goals to run the goal with this id right away and shows a short toast;
 * it does not redraw.
 */
package com.dalvodex.kimchi

import android.view.View
import android.widget.Toast
import org.json.JSONObject

internal class ScheduleRunNowAction(
  private val activity: MainActivity,
  private val goal: JSONObject,
) : (View) -> Unit {
  override fun invoke(view: View) {
    Goals.runNow(activity, goal.optString("id"))
    Toast.makeText(activity, activity.getString(R.string.m_goal_now_toast), Toast.LENGTH_SHORT).show()
  }
}
