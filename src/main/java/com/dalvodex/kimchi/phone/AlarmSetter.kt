/*
 * Invoking it hands an alarm-setting intent to PhoneHub.start for the held activity.
 */
package com.dalvodex.kimchi.phone

import android.content.Intent
import android.provider.AlarmClock
import androidx.appcompat.app.AppCompatActivity

internal class AlarmSetter(private val activity: AppCompatActivity) : () -> Unit { override fun invoke() { PhoneHub.start(activity, Intent(AlarmClock.ACTION_SET_ALARM)) } }
