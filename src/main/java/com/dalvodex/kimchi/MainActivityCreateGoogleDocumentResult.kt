package com.dalvodex.kimchi

/**
 * Creates a Google document with the given title, wrapping any failure in the result.
 */
internal fun MainActivity.createGoogleDocumentResult(title: String): Result<String> {
    // Exceptions stay inside the Result; callers must check for failure.
    return runCatching {
        GoogleWorkspace.DOCS.createDocument(this, title)
            ?: error(getString(R.string.workspace_connect_first, GoogleWorkspace.DOCS.label))
    }
}
