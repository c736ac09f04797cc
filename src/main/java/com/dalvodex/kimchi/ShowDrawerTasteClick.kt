/*
 * Drawer action that launches TasteActivity with an explicit intent.
 */
package com.dalvodex.kimchi

import android.content.Intent

class ShowDrawerTasteClick(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.startActivity(Intent(activity, TasteActivity::class.java))
    }

}
