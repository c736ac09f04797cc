/*
 * Closes any open sheet dialog, then runs the captured action. If no dialog is open, it just runs
 * the action.
 */
package com.dalvodex.kimchi

import android.view.View

class WorkspaceChipClick(private val activity: MainActivity, private val go: () -> Unit) : Function1<View, Unit> {
    override fun invoke(it: View) {
        activity.sheetDialog?.dismiss()
        go()
    }
}
