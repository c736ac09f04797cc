/*
 * Runs a user-initiated PhoneActions.takeVideo and reports true only when it returns a non-null
 * attachment.
 */
package com.dalvodex.kimchi.phone

import androidx.appcompat.app.AppCompatActivity

internal class TakeVideoCheck(private val activity: AppCompatActivity) : () -> Boolean { override fun invoke() = PhoneActions.takeVideo(activity, byUser = true) != null }
