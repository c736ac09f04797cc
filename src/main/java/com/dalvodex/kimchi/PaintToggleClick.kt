package com.dalvodex.kimchi

import android.view.View
import androidx.appcompat.app.AlertDialog

/** 응대 설정 토글 한 번 누름 — 자동 응대("auto")를 켤 때만 확인 창을 거치고, 나머지는 바로 뒤집어 저장. */
internal class PaintToggleClick(
    private val key: String,
    private val on: Boolean,
    private val activity: ShopActivity,
) : (View) -> Unit {
    override fun invoke(v: View) {
        // 자동 답장(key "auto")은 손님에게 바로 나가는 만큼 켤 때 확인 창을 거친다.
        if (key == "auto" && !on) {
            // Only the positive button saves; cancelling leaves auto off and the profile
            // untouched.
            AlertDialog.Builder(activity).setTitle("자동 응대를 켤까요?").setMessage("손님 문자에 김치닷이 가게 이름으로 바로 답장을 보냅니다. 꺼 두면 답장 초안만 만들고 사장님이 눌러야 나갑니다.")
                .setPositiveButton("켜기") { _, _ -> activity.save(); Shop.saveProfile(activity, Shop.profile(activity).put(key, true)); activity.paint() }
                .setNegativeButton("취소", null).show()
        } else {
            // The stored value is the negation of on, so on must match the current setting or the
            // tap writes it unchanged.
            activity.save(); Shop.saveProfile(activity, Shop.profile(activity).put(key, !on)); activity.paint()
        }
    }
}
