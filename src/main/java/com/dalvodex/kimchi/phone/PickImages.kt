/*
 * Returns the attachments from PhoneActions.pickMedia for "images" with 1 passed, without setting
 * byUser.
 */
package com.dalvodex.kimchi.phone

import androidx.appcompat.app.AppCompatActivity

internal class PickImages(private val activity: AppCompatActivity) : () -> List<Att> { override fun invoke() = PhoneActions.pickMedia(activity, "images", 1) }
