/*
 * Retries the read by calling readWorkspace again with the same service, query and day range.
 */
package com.dalvodex.kimchi

class WorkspaceRetryAction(private val activity: MainActivity, private val service: GoogleWorkspace, private val query: String, private val days: Int) : Function0<Unit> {
    override fun invoke() {
        activity.readWorkspace(service, query, days)
    }
}
