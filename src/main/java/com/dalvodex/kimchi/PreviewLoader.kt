/*
 * Passes a path to the activity's loadPreview, packaged as a callback.
 */
package com.dalvodex.kimchi

class PreviewLoader(private val activity: MainActivity) : (String) -> Unit {
  override fun invoke(path: String) = activity.loadPreview(path)
}
