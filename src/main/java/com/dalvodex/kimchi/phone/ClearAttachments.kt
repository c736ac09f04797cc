/*
 * Click handler that clears the activity's attachments, then redraws the panel so the cleared
 * state shows.
 */
package com.dalvodex.kimchi.phone

import android.view.View
import androidx.appcompat.app.AppCompatActivity

internal class ClearAttachments(private val activity: AppCompatActivity, private val panel: PhonePanel) : (View) -> Unit { override fun invoke(v: View) { Attachments.clear(activity); panel.redraw() } }
