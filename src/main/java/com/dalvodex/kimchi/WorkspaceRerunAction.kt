/*
 * Shows workspace data again for the same site, query and day range it captured.
 */
package com.dalvodex.kimchi

class WorkspaceRerunAction(private val activity: MainActivity, private val site: MainActivity.Site, private val query: String, private val days: Int) : Function0<Unit> {
    override fun invoke() {
        activity.showWorkspaceData(site, query, days)
    }
}
