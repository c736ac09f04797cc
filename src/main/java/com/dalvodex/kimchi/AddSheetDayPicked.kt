package com.dalvodex.kimchi

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/** + 예약 시트 날짜 pill `onPick` — 고른 라벨을 원본 날짜 토큰으로 되돌려 두고 날짜 그리드를 다시 그림. */
internal class AddSheetDayPicked(
    private val date: Ref.ObjectRef<String>,
    private val days: List<String>,
    private val dayBox: LinearLayout,
    private val activity: ShopActivity,
) : (String) -> Unit {
    override fun invoke(lab: String) {
        // Throws if no day produces this label; if two days share one, the earlier wins.
        date.element = days.first { d -> ShopActivity.addSheetLabel(d) == lab }
        ShopActivity.addSheetDrawDays(dayBox, activity, days, date)
    }
}
