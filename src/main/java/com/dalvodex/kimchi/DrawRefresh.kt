/*
 * Redraws only the command room panel by pointing activity.box at it while roomPanel runs, then
 * fades it in.
 */
package com.dalvodex.kimchi

import android.widget.LinearLayout

/**
 * 커맨드방 패널만 새로 그린다 — 나머지 화면은 그대로 두고.
 */
class DrawRefresh(
    private val p: LinearLayout,
    private val activity: ChongmuActivity,
    private val b: Chongmu.Board,
    private val working: Boolean, private val aiOk: Boolean, private val notifOk: Boolean,
    private val showOnTime: Boolean, private val onTime: Boolean, private val smsOk: Boolean,
    private val listenOk: Boolean, private val host: LinearLayout
) : () -> Unit {
    override fun invoke() {
        p.removeAllViews(); activity.box = p
        // The finally sets box back to host, so later drawing targets the main layout even if
        // roomPanel throws.
        try { activity.roomPanel(b, working, aiOk, notifOk, showOnTime, onTime, smsOk, listenOk) } finally { activity.box = host }
        // It starts invisible and 14dp lower, so the 200ms animation slides it up into view.
        p.alpha = 0f; p.translationY = Ui.dp(activity, 14).toFloat()
        p.animate().alpha(1f).translationY(0f).setDuration(200).start()
    }
}
