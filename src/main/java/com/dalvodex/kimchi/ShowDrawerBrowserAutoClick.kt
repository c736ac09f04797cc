/*
 * Drawer action that flips the browser auto-show flag and shows a short toast with the new state.
 */
package com.dalvodex.kimchi

import android.view.View
import android.widget.Toast

class ShowDrawerBrowserAutoClick(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.browserAutoShow = !activity.browserAutoShow
        Toast.makeText(activity, activity.getString(if (activity.browserAutoShow) R.string.m_watch_on else R.string.m_watch_off), Toast.LENGTH_SHORT).show()
        // Turning the flag on shows the browser only while busy. Turning it off hides the pane at
        // once.
        if (activity.browserAutoShow && activity.busy) activity.showBrowser()
        else if (!activity.browserAutoShow) activity.browserPane.visibility = View.GONE
    }

}
