/*
 * The host supplies card renderers with the activity, persistence, redraw, message sending, link
 * opening, and workspace and order actions.
 */
package com.dalvodex.kimchi.cards

import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.kimchi.GoogleWorkspace
import org.json.JSONObject

interface CardHost {
    val act: AppCompatActivity
    fun refresh()
    fun save()
    fun send(text: String)
    fun openUrl(u: String)
    fun watchDialog(p: JSONObject)
    fun openInBrowser(url: String)
    fun img(res: Int): ImageView
    fun readWorkspace(service: GoogleWorkspace, query: String, days: Int)
    /**
     * onAccepted defaults to a no-op, so callers may omit it.
     */
    fun prepareProductOrder(offer: JSONObject, onAccepted: () -> Unit = {})
}
