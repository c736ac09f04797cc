/*
 * Click handler that ignores the view and runs the send action.
 */
package com.dalvodex.kimchi

import android.view.View

class CommandRoomClick(private val send: () -> Unit) : (View) -> Unit {
    override fun invoke(view: View) = send()
}
