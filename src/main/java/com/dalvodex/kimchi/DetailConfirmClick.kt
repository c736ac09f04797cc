package com.dalvodex.kimchi

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONObject

/** 예약 상세 시트 확정 버튼 한 번 누름 — 시트를 닫고 확정 흐름 위임. */
internal class DetailConfirmClick(
    private val dlg: BottomSheetDialog,
    private val activity: ShopActivity,
    private val b: JSONObject,
) : (View) -> Unit {
    /**
     * The sheet closes first, then confirm receives the same booking object it showed.
     */
    override fun invoke(it: View) { dlg.dismiss(); activity.confirm(b) }
}
