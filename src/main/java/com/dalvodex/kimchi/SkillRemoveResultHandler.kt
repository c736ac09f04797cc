/*
 * After a removal, closes the sheet and toasts the error message if there is one. Then, on success
 * or failure alike, it sets activity.market to null and redraws.
 */
package com.dalvodex.kimchi

import com.google.android.material.bottomsheet.BottomSheetDialog

class SkillRemoveResultHandler(private val dlg: BottomSheetDialog, private val activity: DoListActivity) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?): Unit {
        dlg.dismiss()
        if (e != null) {
            val s = e.message
            if (s != null) activity.toast(s)
        }
        activity.market = null
        activity.draw()
    }
}
