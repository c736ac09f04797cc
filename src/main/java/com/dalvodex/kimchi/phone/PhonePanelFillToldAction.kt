package com.dalvodex.kimchi.phone

import androidx.appcompat.app.AppCompatActivity

/**
 * 백그라운드에서 block 을 돌리고, 실패(false)하면 PhoneActions.pickNote 로 받은 메시지를
 * UI 스레드에서 토스트로 띄운다. 메시지가 없으면 아무것도 하지 않는다.
 */
internal class PhonePanelFillToldAction(
    private val panel: PhonePanel,
    private val block: () -> Boolean,
    private val activity: AppCompatActivity,
) : () -> Unit {
    override fun invoke() {
        panel.bg {
            // block runs inside panel.bg, so its result is checked off the UI thread; only the
            // toast is posted back to the UI thread.
            if (!block()) {
                PhoneActions.pickNote(activity)?.let { reason ->
                    activity.runOnUiThread { panel.toast(reason) }
                }
            }
        }
    }
}
