/*
 * Calls askLine with the site's short name and the query. The line entered back reruns the
 * workspace view for the same site and day range.
 */
package com.dalvodex.kimchi

class WorkspaceAskAction(private val activity: MainActivity, private val site: MainActivity.Site, private val query: String, private val days: Int) : Function0<Unit> {
    override fun invoke() {
        val siteShort = activity.siteShort(site)
        activity.askLine(siteShort, null, query, WorkspaceTermSearch(activity, site, days))
    }
}
