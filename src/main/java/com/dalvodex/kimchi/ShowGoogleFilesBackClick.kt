/*
 * Closes the sheet and reopens the Google file list for the same service and view, with an empty
 * search term.
 */
package com.dalvodex.kimchi

import android.view.View

class ShowGoogleFilesBackClick(
    private val activity: MainActivity,
    private val service: GoogleWorkspace,
    private val fileView: GoogleWorkspace.FileView
) : (View) -> Unit {

    override fun invoke(it: View) {
        activity.sheetDialog?.dismiss(); activity.showGoogleFiles(service, "", null, fileView)
    }

}
