/*
 * Shows workspace data for a new search term, using the captured site and day range.
 */
package com.dalvodex.kimchi

class WorkspaceTermSearch(private val activity: MainActivity, private val site: MainActivity.Site, private val days: Int) : Function1<String, Unit> {
    override fun invoke(term: String) {
        activity.showWorkspaceData(site, term, days)
    }
}
