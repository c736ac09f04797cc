/*
 * Closes the sheet, then asks for a document title. A blank or whitespace-only answer is dropped;
 * any other answer creates a Google document with that title.
 */
package com.dalvodex.kimchi

import android.view.View

class ShowGoogleFilesNewDocClick(private val activity: MainActivity) : (View) -> Unit {

    override fun invoke(it: View) {
        activity.sheetDialog?.dismiss()
        activity.askLine(activity.getString(R.string.workspace_new_doc), activity.getString(R.string.workspace_doc_title)) { title ->
            if (title.isNotBlank()) activity.createGoogleDocument(title)
        }
    }

}
