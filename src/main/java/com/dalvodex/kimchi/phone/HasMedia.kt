/*
 * Runs a user-initiated PhoneActions.pickMedia for "all" with 10 passed, and reports true when
 * anything came back.
 */
package com.dalvodex.kimchi.phone

import androidx.appcompat.app.AppCompatActivity

internal class HasMedia(private val activity: AppCompatActivity) : () -> Boolean { override fun invoke() = PhoneActions.pickMedia(activity, "all", 10, byUser = true).isNotEmpty() }
