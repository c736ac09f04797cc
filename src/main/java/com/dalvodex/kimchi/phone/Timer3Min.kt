/*
 * Starts a timer through PhoneInfo.setTimer with 180 seconds, which is three minutes, and labels
 * it with the localized p_timer_label string.
 */
package com.dalvodex.kimchi.phone

import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr

internal class Timer3Min(private val activity: AppCompatActivity) : () -> Unit { override fun invoke() { PhoneInfo.setTimer(activity, 180, tr(activity, R.string.p_timer_label)) } }
