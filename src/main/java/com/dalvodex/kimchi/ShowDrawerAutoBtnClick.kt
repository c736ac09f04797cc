/*
 * Drawer action that simulates a click on the auto button, if it exists.
 */
package com.dalvodex.kimchi

class ShowDrawerAutoBtnClick(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.autoBtnView?.performClick()
    }

}
