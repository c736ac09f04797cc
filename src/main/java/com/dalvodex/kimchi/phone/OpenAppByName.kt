/*
 * Looks up apps matching the query with PhoneInfo.findApps. With no hits it toasts a not-found
 * message naming the query. Otherwise it opens the first hit's package and dismisses the panel's
 * dialog if one is open.
 */
package com.dalvodex.kimchi.phone

import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr

internal class OpenAppByName(private val activity: AppCompatActivity, private val panel: PhonePanel) : (String) -> Unit {
    override fun invoke(q: String) { val hits = PhoneInfo.findApps(activity, q); if (hits.isEmpty()) panel.toast(tr(activity, R.string.p_app_not_found, q)) else { PhoneInfo.openApp(activity, hits.first().pkg); panel.dlg?.dismiss() } }
}
