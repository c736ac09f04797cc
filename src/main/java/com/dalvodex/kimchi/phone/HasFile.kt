/*
 * Runs a user-initiated PhoneActions.pickFile and reports whether it returned any file.
 */
package com.dalvodex.kimchi.phone

import androidx.appcompat.app.AppCompatActivity

internal class HasFile(private val activity: AppCompatActivity) : () -> Boolean { override fun invoke() = PhoneActions.pickFile(activity, byUser = true).isNotEmpty() }
