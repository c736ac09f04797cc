/*
 * Prompt callback that reopens the Google file list for the stored service and view, filtered by
 * the entered term.
 */
package com.dalvodex.kimchi

class ShowGoogleFilesSearchResult(
    private val activity: MainActivity,
    private val service: GoogleWorkspace,
    private val fileView: GoogleWorkspace.FileView
) : (String) -> Unit {

    override fun invoke(term: String) {
        activity.showGoogleFiles(service, term, null, fileView)
    }

}
