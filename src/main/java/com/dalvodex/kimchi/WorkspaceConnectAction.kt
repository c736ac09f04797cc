package com.dalvodex.kimchi

/**
 * Connect chip of an unlinked service: closes the sheet and asks for the service's Google
 * authorization, then reads it with the same query and days. A null service does nothing.
 */
class WorkspaceConnectAction(private val activity: MainActivity, private val service: GoogleWorkspace?, private val query: String, private val days: Int) : Function0<Unit> {
    override fun invoke() {
        val s = service ?: return
        activity.sheetDialog?.dismiss()
        activity.readWorkspace(s, query, days)
    }
}
