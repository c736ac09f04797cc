package com.dalvodex.kimchi

import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Wraps the web view and swallows user input while the agent controls the browser.
 */
internal class MainActivityBuildWebWrap(private val activity: MainActivity) : FrameLayout(activity) {
    /**
     * Returning true consumes the event, so the web view never receives it while the agent
     * controls the browser.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        if (activity.agentControlsBrowser) true else super.dispatchTouchEvent(ev)

    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean =
        if (activity.agentControlsBrowser) true else super.dispatchGenericMotionEvent(ev)

    /**
     * Key events are consumed too, so typing does not reach the page.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        if (activity.agentControlsBrowser) true else super.dispatchKeyEvent(event)
}
