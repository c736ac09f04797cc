/*
 * Click handler that ignores the view and runs the memo put action.
 */
package com.dalvodex.kimchi

import android.view.View

class MemoBoardClick(private val put: () -> Unit) : (View) -> Unit {
    override fun invoke(view: View) = put()
}
