/*
 * Closes any open sheet dialog, then shows the friends view.
 */
package com.dalvodex.kimchi

import android.view.View

class ShowConnectionsFriendsClick(private val activity: MainActivity) : (View) -> Unit {

    override fun invoke(it: View) {
        activity.sheetDialog?.dismiss(); activity.showFriends()
    }

}
