/*
 * Produces the text for a site. The site named 캘린더 reads device events with a fixed 7 and ignores
 * query and days. Any other site reads through the GoogleWorkspace service of the same name, using
 * the query, the days and the granted token.
 */
package com.dalvodex.kimchi

class WorkspaceReadAction(private val site: MainActivity.Site, private val activity: MainActivity, private val query: String, private val days: Int, private val grantedToken: String) : Function0<String> {
    override fun invoke(): String {
        // named must return a service for every site name other than 캘린더, or !! throws.
        return if (site.name == "캘린더") Device.events(activity, 7) else GoogleWorkspace.named(site.name)!!.read(activity, query, days, grantedToken)
    }
}
