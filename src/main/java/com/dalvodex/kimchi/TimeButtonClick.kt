/*
 * A click handler that does nothing when invoked.
 */
package com.dalvodex.kimchi

import android.view.View

object TimeButtonClick : Function1<View, Unit> {
    override fun invoke(it: View) {}
}
