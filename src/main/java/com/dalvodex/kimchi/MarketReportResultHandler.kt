/*
 * Runs after a report, with or without an error: closes the sheet, removes this exact object (by
 * identity) from activity.market, then redraws.
 */
package com.dalvodex.kimchi

import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONObject

class MarketReportResultHandler(private val dlg: BottomSheetDialog, private val activity: DoListActivity, private val o: JSONObject) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?): Unit {
        dlg.dismiss()
        activity.market = activity.market?.filter { it !== o }
        activity.draw()
    }
}
