/*
 * Each time it is invoked, it delegates to PhoneInfo.showAlarms with the held activity.
 */
package com.dalvodex.kimchi.phone

import androidx.appcompat.app.AppCompatActivity

internal class ShowAlarms(private val activity: AppCompatActivity) : () -> Unit { override fun invoke() { PhoneInfo.showAlarms(activity) } }
