/*
 * Closes the sheet after a take, then either toasts the error message or, on success, redraws.
 */
package com.dalvodex.kimchi

import com.google.android.material.bottomsheet.BottomSheetDialog

class MarketTakeResultHandler(private val dlg: BottomSheetDialog, private val activity: DoListActivity) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?): Unit {
        dlg.dismiss()
        if (e != null) {
            activity.toast(e.message ?: "")
        } else activity.draw()
    }
}
