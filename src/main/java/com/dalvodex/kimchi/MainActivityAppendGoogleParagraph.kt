/*
 * Moves the append off the main thread, then shows whether it was confirmed, with a button to open
 * the file.
 */
package com.dalvodex.kimchi

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Appends a paragraph on the IO dispatcher and reports the outcome in a dialog.
 */
internal suspend fun MainActivity.appendGoogleParagraph(file: GoogleWorkspace.DriveFile, paragraph: String) {
    val saved = withContext(Dispatchers.IO) { appendGoogleParagraphSaved(file, paragraph) }
    // The activity may close during the IO call, so no dialog is shown in that case.
    if (isFinishing || isDestroyed) return
    // A false result, including any caught exception, shows the unconfirmed message.
    AlertDialog.Builder(this)
        .setTitle(file.name)
        .setMessage(if (saved) R.string.workspace_appended else R.string.workspace_edit_unconfirmed)
        .setPositiveButton(android.R.string.ok, null)
        .setNeutralButton(R.string.workspace_open_file) { _, _ -> openGoogleFile(file.link) }
        .show()
}
