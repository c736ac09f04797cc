/*
 * Closes any open sheet dialog, then opens the Drive file picker through the activity.
 */
package com.dalvodex.kimchi

import android.view.View

class ShowConnectionsDriveClick(private val activity: MainActivity) : (View) -> Unit {

    override fun invoke(it: View) {
        activity.sheetDialog?.dismiss(); activity.openDriveFilePicker()
    }

}
