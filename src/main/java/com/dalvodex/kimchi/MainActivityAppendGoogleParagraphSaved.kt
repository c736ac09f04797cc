package com.dalvodex.kimchi

/**
 * Appends a paragraph to a Google document; any failure counts as false.
 */
internal fun MainActivity.appendGoogleParagraphSaved(file: GoogleWorkspace.DriveFile, paragraph: String): Boolean {
    // Any exception becomes false, so callers never see a throw.
    return runCatching { GoogleWorkspace.DOCS.appendParagraph(this, file, paragraph) }.getOrDefault(false)
}
