/*
 * Starts a timer through PhoneInfo.setTimer with 300 seconds, which is five minutes, and labels it
 * with the localized p_timer_label string.
 */
package com.dalvodex.kimchi.phone

import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr

internal class Timer5Min(private val activity: AppCompatActivity) : () -> Unit { override fun invoke() { PhoneInfo.setTimer(activity, 300, tr(activity, R.string.p_timer_label)) } }
