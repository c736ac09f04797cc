/*
 * Closes any open sheet dialog, then starts the activity's login queue.
 */
package com.dalvodex.kimchi

import android.view.View

class ShowConnectionsLoginClick(private val activity: MainActivity) : (View) -> Unit {

    override fun invoke(it: View) {
        activity.sheetDialog?.dismiss(); activity.startLoginQueue()
    }

}
