package com.dalvodex.kimchi

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONObject

/** 예약 상세 시트 취소 버튼 한 번 누름 — 시트를 닫고 취소 흐름 위임(ShopActivity.cancel 재사용). */
internal class DetailCancelClick(
    private val dlg: BottomSheetDialog,
    private val activity: ShopActivity,
    private val b: JSONObject,
) : (View) -> Unit {
    /**
     * The sheet closes first, then cancel receives the same booking object the sheet showed.
     */
    override fun invoke(it: View) { dlg.dismiss(); activity.cancel(b) }
}
