package com.dalvodex.kimchi

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONObject

/** 예약 상세 시트 대화 버튼 한 번 누름 — 시트를 닫고 손님과의 대화 흐름으로 보냄(`ShopActivity.talk` 재사용). */
internal class DetailTalkClick(
    private val dlg: BottomSheetDialog,
    private val activity: ShopActivity,
    private val b: JSONObject,
) : (View) -> Unit {
    /**
     * The sheet closes first, then talk receives the same booking object the sheet showed.
     */
    override fun invoke(it: View) { dlg.dismiss(); activity.talk(b) }
}
