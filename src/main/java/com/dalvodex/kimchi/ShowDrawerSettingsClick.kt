/*
 * Drawer action that launches SettingsActivity with an explicit intent.
 */
package com.dalvodex.kimchi

import android.content.Intent

class ShowDrawerSettingsClick(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.startActivity(Intent(activity, SettingsActivity::class.java))
    }

}
