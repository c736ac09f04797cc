/*
 * Runs a user-initiated PhoneActions.takePhoto and reports true only when it returns a non-null
 * attachment.
 */
package com.dalvodex.kimchi.phone

import androidx.appcompat.app.AppCompatActivity

internal class TakePhotoCheck(private val activity: AppCompatActivity) : () -> Boolean { override fun invoke() = PhoneActions.takePhoto(activity, byUser = true) != null }
