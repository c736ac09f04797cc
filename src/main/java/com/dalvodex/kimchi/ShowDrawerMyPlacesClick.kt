/*
 * Drawer action that opens the MyPlaces dialog over this activity.
 */
package com.dalvodex.kimchi

import com.dalvodex.kimchi.tools.transit.MyPlaces

class ShowDrawerMyPlacesClick(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        MyPlaces.dialog(activity)
    }

}
