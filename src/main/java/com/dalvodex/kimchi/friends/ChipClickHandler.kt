/*
 * Wraps a no-argument action as a view callback, ignoring the view.
 */
package com.dalvodex.kimchi.friends

import android.view.View

internal class ChipClickHandler(
    private val click: () -> Unit,
) : (View) -> Unit {
    override fun invoke(it: View) = click()
}
