package com.dalvodex.kimchi

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/** + 예약 시트 메뉴 pill `onPick` — 선택한 메뉴명을 보관하고 메뉴 그리드를 다시 그림(선택 강조 갱신). */
internal class AddSheetItemPicked(
    private val item: Ref.ObjectRef<String>,
    private val itemBox: LinearLayout,
    private val activity: ShopActivity,
    private val items: List<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        item.element = it
        // Set the item before redrawing, because the redraw reads it to highlight the pick.
        ShopActivity.addSheetDrawItems(itemBox, activity, items, item)
    }
}
