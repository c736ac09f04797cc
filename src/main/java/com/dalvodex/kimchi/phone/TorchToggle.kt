/*
 * Requests the opposite of PhoneInfo.torchOn, toasts the outcome, then redraws the panel.
 */
package com.dalvodex.kimchi.phone

import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.kimchi.Lang
import com.dalvodex.kimchi.R
import com.dalvodex.kimchi.tr

internal class TorchToggle(private val activity: AppCompatActivity, private val panel: PhonePanel) : () -> Unit {
    override fun invoke() {
        val want = !PhoneInfo.torchOn
        val res = PhoneInfo.torch(activity, want)
        // In Korean the toast shows torch's returned text. In other languages, torchOn still
        // differing from the request means failure; otherwise the lit or dark message is shown.
        panel.toast(if (Lang.isKo(activity)) res else tr(activity, when { PhoneInfo.torchOn != want -> R.string.p_torch_fail; want -> R.string.p_torch_lit; else -> R.string.p_torch_dark }))
        panel.redraw()
    }
}
