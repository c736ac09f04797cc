/*
 * Each invocation opens the settings screen chosen by the stored key through
 * PhoneInfo.openSettings.
 */
package com.dalvodex.kimchi.phone

import androidx.appcompat.app.AppCompatActivity

internal class OpenSettingsAction(private val activity: AppCompatActivity, private val key: String) : () -> Unit { override fun invoke() { PhoneInfo.openSettings(activity, key) } }
