/*
 * Builds the single attach button beside the text input and keeps its look in step with the
 * persisted attachment list. make() paints it once, then puts a repaint into the single
 * Attachments.onChange slot, which the list posts on the main looper after each saved change. A
 * tap opens the onLong handler when attachments exist, otherwise it picks media on a background
 * thread.
 */
package com.dalvodex.kimchi.phone

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.Ui
import com.dalvodex.kimchi.tr

/**
 * Yazı kutusunun yanındaki tek ek butonu: ek yokken “+”, ek varken “📎3”.
 * Dokununca ek varsa [onLong] çağrılır, yoksa medya seçici açılır;
 * uzun basış her zaman [onLong] çağırır.
 */
object AttachButton {

    fun make(a: AppCompatActivity, onLong: () -> Unit): View {
        val btn = Ui.text(a, "", 14f, Color.WHITE, true)
        btn.gravity = Gravity.CENTER
        paint(a, btn)
        // Liste değişince buton yeniden boyansın.
        Attachments.onChange = { paint(a, btn) }
        btn.setOnClickListener {
            // list() first prunes entries from before today, so an attachment added yesterday no
            // longer counts here.
            if (Attachments.list(a).isNotEmpty()) onLong()
            else Thread {
                // Medya seçilmediyse bir not göstermeyi dener.
                if (PhoneActions.pickMedia(a, "all", 10, true).isEmpty()) {
                    val note = PhoneActions.pickNote(a)
                    // This block runs on the worker thread, so the toast is posted to the UI
                    // thread.
                    if (note != null) a.runOnUiThread { Toast.makeText(a, note, Toast.LENGTH_LONG).show() }
                }
            }.start()
        }
        btn.setOnLongClickListener { onLong(); true }
        return btn
    }

    private fun paint(a: AppCompatActivity, btn: TextView) {
        val n = Attachments.list(a).size
        // With three attachments the text reads "📎3", the plus drawable is dropped and a rounded
        // background appears; with none only the plus icon shows.
        btn.text = if (n == 0) "" else "📎$n"
        btn.textSize = if (n == 0) 13f else 13f
        btn.setCompoundDrawablesWithIntrinsicBounds(
            if (n == 0) R.drawable.ic5_plus_bold else 0, 0, 0, 0
        )
        btn.compoundDrawableTintList =
            ColorStateList.valueOf(Ui.c(a, R.color.iconInk))
        btn.setPadding(if (n == 0) Ui.dp(a, 10) else 0, 0, 0, 0)
        btn.background = if (n == 0) null
        else Ui.round(Ui.c(a, R.color.me), Ui.dp(a, 22))
        btn.contentDescription =
            if (n == 0) tr(a, R.string.p_attach_cd) else tr(a, R.string.p_attach_n_cd, n)
    }
}
