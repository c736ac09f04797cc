/*
 * Fetches files as a Result. A null list fails with a connect-first message, and any exception is
 * captured as a failure.
 */
package com.dalvodex.kimchi

internal fun loadGoogleFiles(
  service: GoogleWorkspace,
  activity: MainActivity,
  query: String,
  grantedToken: String,
  view: GoogleWorkspace.FileView,
): Result<List<GoogleWorkspace.DriveFile>> =
  runCatching {
    service.files(activity, query, grantedToken, view)
      ?: error(activity.getString(R.string.workspace_connect_first, service.label))
  }
