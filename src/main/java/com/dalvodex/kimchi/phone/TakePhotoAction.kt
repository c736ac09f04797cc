/*
 * Returns whatever PhoneActions.takePhoto yields, null included, without setting byUser.
 */
package com.dalvodex.kimchi.phone

import androidx.appcompat.app.AppCompatActivity

internal class TakePhotoAction(private val activity: AppCompatActivity) : () -> Att? { override fun invoke() = PhoneActions.takePhoto(activity) }
