/*
 * Closes the sheet and opens a one-line prompt titled with the service label and prefilled with
 * the current query. The answer reruns the file listing through ShowGoogleFilesSearchResult with
 * the same service and view.
 */
package com.dalvodex.kimchi

import android.view.View

class ShowGoogleFilesSearchClick(
    private val activity: MainActivity,
    private val service: GoogleWorkspace,
    private val query: String,
    private val fileView: GoogleWorkspace.FileView
) : (View) -> Unit {

    override fun invoke(it: View) {
        activity.sheetDialog?.dismiss()
        // the hint keeps its default value
        activity.askLine(
            service.label,
            initial = query
        ) { term -> ShowGoogleFilesSearchResult(activity, service, fileView)(term) }
    }

}
