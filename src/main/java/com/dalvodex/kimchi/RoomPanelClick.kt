/*
 * Click handler that ignores the view and runs the go action.
 */
package com.dalvodex.kimchi

import android.view.View

class RoomPanelClick(private val go: () -> Unit) : (View) -> Unit {
    override fun invoke(view: View) = go()
}
