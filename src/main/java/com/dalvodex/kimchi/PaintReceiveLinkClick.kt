package com.dalvodex.kimchi

import android.content.Intent
import android.view.View
import org.json.JSONObject

/** 접수 현황 전화 받기 토글 한 번 누름 — 연결 전이면 로그인(AiTelActivity)으로 보내고,
 *  연결돼 있으면 profile 의 call 을 뒤집어 저장한 뒤 서버에 공유(CallGuideSync.pushAsync)하고 다시 그림. */
internal class PaintReceiveLinkClick(
    private val linked: Boolean,
    private val activity: ShopActivity,
    private val p: JSONObject,
) : (View) -> Unit {
    override fun invoke(it: View) {
        // When not linked, this opens the login screen and changes no setting.
        if (!linked) {
            activity.startActivity(Intent(activity, AiTelActivity::class.java))
        } else {
            // A missing call counts as true, so the first tap turns it off; the flip is written
            // into a freshly read profile.
            activity.save(); Shop.saveProfile(activity, Shop.profile(activity).put("call", !p.optBoolean("call", true))); CallGuideSync.pushAsync(activity, true); activity.paint()
        }
    }
}
