package com.dalvodex.kimchi

import android.widget.Toast

/**
 * Sends the typed SMS text to the thread's number and closes the sheet.
 */
internal class MainActivitySendManual(private val input: android.widget.EditText, private val activity: MainActivity, private val number: String, private val dlg: com.google.android.material.bottomsheet.BottomSheetDialog) : (android.view.View) -> kotlin.Unit {
    override fun invoke(it: android.view.View) {
        // Blank input returns early and leaves the sheet open.
        val t = input.text.toString().trim(); if (t.isEmpty()) return
        // The toast shows the text returned by sendManual; the sheet then closes.
        Toast.makeText(activity, SmsChat.sendManual(activity, number, t), Toast.LENGTH_SHORT).show(); dlg.dismiss()
    }
}
